/*
 * Keeps topic (#...#) and mention bookkeeping on an REditText in step with edits and enforces its
 * maxLength. beforeTextChanged stores the old text in prefix, and onTextChanged records the edit
 * position, the inserted text in suffix and any deleted text. afterTextChanged then acts on these
 * values: it opens or closes a topic, trims over-long input, reparses mentions and sends the
 * current topic search text to objectListener. All state lives in fields of the shared REditText,
 * so the three callbacks depend on their before, on, after order.
 */
package app.mention;

import android.text.Editable;
import android.text.TextWatcher;

import app.util.Logger;
import app.util2.CommonHelper;

import com.wt.vote.R;
import com.wt.vote.attitle.REditText;
import com.wt.vote.attitle.RPerson;

public class MentionTextWatcher implements TextWatcher {
    public final REditText editText;

    @Override
    public void afterTextChanged(Editable editable) {
        Logger.info("REditText", CommonHelper.newBuilder("afterTextChanged  Editable==").append(editable.toString()).toString());
        Logger.debug("REditText", "afterTextChanged  iISAddByAPI==" + editText.dirty);
        Logger.debug("REditText", "afterTextChanged s.length()==" + editable.length() + "; MAX_LENGTH====" + editText.maxLength);
        // When dirty is set the text is taken as it is: topic mode ends and mentions are reparsed.
        // If the length has reached maxLength, a toast is shown and the limit drops to the current
        // length.
        if (editText.dirty) {
            editText.dirty = false;
            editText.newTopic = false;
            REditText.parseMentions(editText, editable.toString());
            int iDataLength = editable.length();
            if (iDataLength >= editText.maxLength) {
                editText.toast.showToast("已经达到最大输入字数！");
                editText.maxLength = editable.length();
            }
            //话题  标签
        } else {
            Logger.debug("REditText", "afterTextChanged  mNewAddText==" + editText.suffix + ";  iIsNewTopic==" + editText.newTopic);
            Logger.debug("REditText", "mNewAddText.equals(\"＃\") || mNewAddText.equals(\"#\")==" + (editText.suffix.equals("#") || editText.suffix.equals("＃")));
            //打开标签   #
            boolean isParamId = editText.suffix.equals("#") || editText.suffix.equals("＃");
            if (isParamId) {
                //监听 #后面的文本 响应不同的回调
                if (editText.newTopic) {
                    editText.newTopic = false;
                    //改变话题 模式
                    if (editText.objectListener != null) {
                        editText.objectListener.onSelected("");
                    }
                    //当前话题字数提示，话题两侧各补一个空格
                    if ((editable.length() + 2) > editText.maxLength) {
                        Logger.info("REditText", CommonHelper.newBuilder("afterTextChanged  iNewTopicStart==").append(editText.newTopicStart).append(";  iNewTopicEnd==").append(editText.newTopicEnd).toString());
                        editText.toast.showToast("已经达到最大输入字数！");
                        editText.newTopic = false;
                        if (editText.newTopicEnd > editText.newTopicStart) {
                            editable.delete(editText.newTopicStart, editText.newTopicEnd);
                        }
                    } else if (editText.newTopicEnd >= editText.newTopicStart) {
                        String newTopic = editable.toString().substring(editText.newTopicStart, editText.newTopicEnd);
                        CommonHelper.logMessage("afterTextChanged newTopic====", newTopic, "REditText");
                        // Trace: in "hi #cat" with a closing '#' typed at 7, newTopicStart is 3
                        // and newTopicEnd 8, so "#cat#" becomes " #cat# ". newTopic is already
                        // false, so the callbacks raised by this replace take the plain-text
                        // branch.
                        editable.replace(editText.newTopicStart, editText.newTopicEnd, CommonHelper.concatThree(" ", newTopic, " "));
                    }
                    editText.newTopicStart = -1;
                    editText.newTopicEnd = -1;
                    return;
                }
                // At most three topics: a '#' typed when objects already holds three or more is
                // removed again as the character just before the cursor.
                if (editText.objects.size() >= 3) {
                    editText.toast.showToast(editText.context.getString(R.string.topic_count_limit));
                    editText.newTopic = false;
                    editable.delete(editText.getSelectionStart() - 1, editText.getSelectionStart());
                    return;
                } else {
                    int iDataLength = editable.length();
                    // At exactly maxLength the '#' stays and only a toast is shown; past it the
                    // '#' is removed.
                    if (iDataLength == editText.maxLength) {
                        editText.toast.showToast("已经达到最大输入字数！");
                    } else {
                        iDataLength = editable.length();
                        if (iDataLength > editText.maxLength) {
                            editText.toast.showToast("已经达到最大输入字数！");
                            editText.newTopic = false;
                            editable.delete(editText.getSelectionStart() - 1, editText.getSelectionStart());

                            return;
                        }
                    }
                    //开启话题  新模式
                    editText.newTopic = true;
                    //获取话题开始的游标
                    editText.newTopicStart = editText.cursorPosition;
                }
            } else {
                //监听 非#后面的文本 响应不同的回调
                int iDataLength = editable.length();
                if (iDataLength == editText.maxLength) {
                    editText.toast.showToast("已经达到最大输入字数！");
                } else {
                    iDataLength = editable.length();
                    // Over-long plain input is cut to its first maxLength characters through
                    // setText, which replaces the whole text.
                    if (iDataLength > editText.maxLength) {
                        editText.toast.showToast("已经达到最大输入字数！");
                        CharSequence sequence = editable.subSequence(0, editText.maxLength);
                        editText.setText(sequence);
                        return;
                    }
                }
            }
            REditText.parseMentions(editText, editable.toString());
        }
        if (editText.objectListener != null) {
            // While a topic is open the listener gets the text typed after the '#': for "hi #ca"
            // with newTopicStart 3 and newTopicEnd 6 it gets "ca". Otherwise it gets an empty
            // string.
            if (editText.newTopic && editText.newTopicEnd > editText.newTopicStart) {
                String searTips = editable.toString().substring(editText.newTopicStart, editText.newTopicEnd).replace("#", "").replace("＃", "");
                CommonHelper.logMessage("searTips  ==", searTips, "REditText");
                editText.objectListener.onSelected(searTips);
            } else {
                editText.objectListener.onSelected("");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Old text, kept so onTextChanged can recover the deleted characters.
        editText.prefix = s.toString();
        Logger.info("REditText", CommonHelper.newBuilder("beforeTextChanged  mBeforeText==").append(editText.prefix).toString());
        Logger.debug("REditText", "beforeTextChanged  start==" + start + ", count==" + count + ", after==" + after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        editText.cursorPosition = start;
        // suffix holds the inserted characters; it is empty for pure deletions and also when the
        // whole text is blank.
        if (count > 0 && s.toString().trim().length() > 0) {
            editText.suffix = s.toString().substring(editText.cursorPosition, editText.cursorPosition + count);
            // In topic mode the end follows each insertion: typing 'c' at index 4 sets newTopicEnd
            // to 5.
            if (editText.newTopic) {
                editText.newTopicEnd = editText.cursorPosition + count;
            }
        } else {
            editText.suffix = "";
        }
        if (before > 0) {
            String delStr = editText.prefix.substring(start, start + before);
            CommonHelper.logMessage("onTextChanged  delStr==", delStr, "REditText");
            editText.highlightStart = -1;
            editText.highlightEnd = -1;
            // Deleting a '#' ends topic mode; any other deletion pulls newTopicEnd back by the
            // deleted length.
            if (delStr.equals("#") || delStr.equals("＃")) {
                editText.newTopic = false;
            } else {
                editText.newTopicEnd = editText.newTopicEnd - before;
                int size = editText.atUsers.size();

                // A mention is dropped only when the deleted text equals its name and starts at
                // its start index, and at most one per edit.
                for (int i = 0; i < size; ++i) {
                    RPerson user = editText.atUsers.get(i);
                    if (delStr.equals(user.getName()) && start == user.getStartIndex()) {
                        editText.atUsers.remove(user);
                        break;
                    }
                }
            }
        }
        Logger.info("REditText", CommonHelper.newBuilder("onTextChanged  mNewAddText==").append(editText.suffix).toString());
        Logger.debug("REditText", "onTextChanged  CharSequence==" + s.toString());
        Logger.debug("REditText", "onTextChanged  start==" + start + ", before==" + before + ", count==" + count);
    }

    public MentionTextWatcher(REditText text) {
        this.editText = text;
    }
}
