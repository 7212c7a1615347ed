/*
 * Serializable record of one topic found in editor text: its matched text, its id or "-1", and its
 * start and end offsets, with the end exclusive, as parseMentions sets them.
 */
package com.wt.vote.attitle;

import java.io.Serializable;

public class RObject implements Serializable {
    /**
     * Offsets into the text the topic was parsed from. onSelectionChanged skips an entry whose
     * start is -1.
     */
    private int startPosition, endPosition;
    private String iObjectId, iObjectText;

    /**
     * 终点
     */
    public int getEndPosition() {
        return endPosition;
    }

    /**
     * 获取objectId
     */
    public String getObjectId() {
        return iObjectId;
    }

    /**
     * 获取ObjectText
     */
    public String getObjectText() {
        return iObjectText;
    }

    /**
     * 起始位置
     */
    public int getStartPosition() {
        return startPosition;
    }

    /**
     * 终点
     */
    public void setEndPosition(int position) {
        this.endPosition = position;
    }

    /**
     * 设置objectId
     */
    public void setObjectId(String objectId) {
        this.iObjectId = objectId;
    }

    /**
     * 设置ObjectText
     */
    public void setObjectText(String objectText) {
        this.iObjectText = objectText;
    }

    /**
     * 起始位置
     */
    public void setStartPosition(int position) {
        this.startPosition = position;
    }

}
