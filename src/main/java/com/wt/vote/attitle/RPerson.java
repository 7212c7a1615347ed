/*
 * Serializable record of one mentioned user: the id, the display name as matched in the text, and
 * start and end offsets with the end exclusive.
 */
package com.wt.vote.attitle;

import java.io.Serializable;

public class RPerson implements Serializable {
    /**
     * Offsets set by parseMentions. onSelectionChanged skips an entry whose start is -1.
     */
    private int iStartIndex, iEndIndex;
    private String iUid, iUName; //uid 用户id; name 用户昵称

    /**
     * 终点
     */
    public int getEndIndex() {
        return iEndIndex;
    }
    /**
     * 获取用户名称
     */
    public String getName() {
        return iUName;
    }
    /**
     * 始点
     */
    public int getStartIndex() {
        return iStartIndex;
    }
    /**
     * 获取uid
     */
    public String getUId() {
        return iUid;
    }
    /**
     * 终点
     */
    public void setEndIndex(int index) {
        this.iEndIndex = index;
    }
    /**
     * 设置用户名称
     */
    public void setName(String name) {
        this.iUName = name;
    }
    /**
     * 始点
     */
    public void setStartIndex(int index) {
        this.iStartIndex = index;
    }
    /**
     * 设置uid
     */
    public void setUId(String uid) {
        this.iUid = uid;
    }
}
