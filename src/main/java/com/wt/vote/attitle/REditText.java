/*
 * Edit box that marks hash-wrapped topics and @ mentions in its own text, colors them, and keeps
 * the cursor out of their middle. insertObject puts a padded topic at the cursor and records its
 * id, keyed by its text, in objectIdMap. parseMentions is a static pass given this view and its
 * current text: it rebuilds objects from the topic pattern and rebuilds atUsers by pairing each @
 * match with a user already in atUsers. onSelectionChanged reads those two lists to push the
 * cursor to a token's end, and the paste hook strips marker characters before pasted text arrives.
 */
package com.wt.vote.attitle;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import app.mention.MentionKeyListener;
import app.mention.MentionTextWatcher;
import app.util.Logger;
import app.util.ViewUtil;

import com.wt.vote.R;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REditText extends AppCompatEditText {
    /**
     * Fallback colors, used when the styled attributes give none.
     */
    public static final int defaultSpanColor = Color.parseColor("#2780A8");  //默认文字颜色
    public static final int defaultHighlightColor = Color.parseColor("#FFDEAD");  //高亮颜色
    /**
     * Foreground color that parseMentions gives each matched topic and mention. It is read from
     * styled attribute index 2.
     */
    public int spanColor;  //文字颜色
    /**
     * Read from styled attribute index 0 in the constructor.
     */
    public int highlightColor;  //高亮颜色
    public int maxLength = 300;
    public String prefix = "";
    public String suffix = "";
    /**
     * insertObject reads these when newTopic is set and then resets both to -1. newTopicStart is
     * the start of the typed text that the topic replaces.
     */
    public int newTopicStart = -1;                 //添加话题的起始位置
    public int newTopicEnd = -1;                   //添加话题的末位置
    /**
     * onSelectionChanged treats this range as highlighted while highlightEnd > 0. Once the cursor
     * leaves the range, a white background span covers it and both values reset to -1.
     */
    public int highlightStart = -1;        //当前被高亮文字的起始位置
    public int highlightEnd = -1;          //当前被高亮文字的末位置
    /**
     * Maps topic text, without the leading pad space but with the trailing one, to its id.
     * parseMentions looks ids up here and uses "-1" on a miss. The map is cleared only when
     * parseMentions sees blank text.
     */
    public HashMap<String, String> objectIdMap = new HashMap<>();
    /**
     * Topics found by the latest parseMentions pass, in text order. insertObject refuses a new
     * topic once this list holds three.
     */
    public List<RObject> objects = new ArrayList<>();    //object 数据
    public boolean newTopic;
    public boolean dirty = false;
    public int inputCount;
    public int cursorPosition;
    /**
     * Mentions backed by a known user, rebuilt by parseMentions. Entries whose text no longer
     * matches are dropped.
     */
    public List<RPerson> atUsers = new ArrayList<>();
    public Context context;
    public ObjectListener objectListener;
    public REditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Indexes 0 and 2 are the highlight and span colors. recycle releases the TypedArray, so
        // both reads must happen before it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HEditText);
        highlightColor = a.getColor(0, defaultHighlightColor);
        spanColor = a.getColor(2, defaultSpanColor);
        a.recycle();

        toast = new ViewUtil(this.context);

        // The text watcher and the key listener are both bound to this view.
        addTextChangedListener(new MentionTextWatcher(REditText.this));
        setOnKeyListener(new MentionKeyListener(REditText.this));
    }

    public interface ObjectListener {
        void onSelected(String objectId);
    }

    public ViewUtil toast;

    public void setHObjectInterface(ObjectListener listener) {
        this.objectListener = listener;
    }

    /**
     * Puts a topic at the cursor. If objects already counts three from the last parse, a toast is
     * shown and nothing changes. The entry in objects is only made when parseMentions next runs
     * over the text.
     */
    public void insertObject(String objectId, String objectText) {
        if (objects.size() >= 3) {
            if (toast == null) {
                toast = new ViewUtil(context);
            }
            toast.showToast(context.getString(R.string.content_add_pic_number_hint));
            return;
        }
        Logger.debug("REditText", "setObject objectText====" + objectText);
        // The padding gives the object the trailing whitespace the object pattern needs. The
        // text as parseMentions finds it is the map key, and the first id stored for it is kept.
        objectText = " " + objectText + " ";
        // Example: "#news#" becomes " #news# ", and the key is "#news# ", which is exactly the
        // text the topic pattern matches.
        if (!objectIdMap.containsKey(objectText.substring(1))) {
            objectIdMap.put(objectText.substring(1), objectId);
        }
        dirty = true;
        Editable editable = getText();
        if (newTopic) {
            newTopic = false;
            Logger.debug("REditText", "iNewTopicStart====" + newTopicStart + "; iNewTopicEnd====" + newTopicEnd);
            // Replaces the typed text from newTopicStart up to the cursor. A cursor moved before
            // newTopicStart gets the topic inserted where it stands.
            int end = getSelectionStart();
            if (newTopicStart <= end) editable.replace(newTopicStart, end, objectText);
            else if (end >= 0) editable.insert(end, objectText);
            newTopicStart = -1;
            newTopicEnd = -1;
        } else {
            // A negative selection start means there is no cursor, so nothing is inserted.
            int at = getSelectionStart();
            if (at >= 0) {
                editable.insert(at, objectText);
            }
        }
    }

    /**
     * Offsets come from text, but spans go onto the view's editable, so text must be the view's
     * current content. Blank or null text clears objects, atUsers and objectIdMap and colors
     * nothing.
     */
    public static void parseMentions(REditText editText, String text) {
        editText.objects.clear();
        if (text == null || text.trim().isEmpty()) {
            editText.atUsers.clear();
            editText.objectIdMap.clear();
            return;
        }
        Editable editable = editText.getText();
        //根据特殊字符查询
        String patternString = "(#|\uff03)([^#\uff03@\\n\\r\\s]{1,40})(#|\uff03)(\\s)";//全角＃，半角＃，换行，@
        Pattern objectPattern = Pattern.compile(patternString);
        Matcher objectMatcher = objectPattern.matcher(text);
        while (objectMatcher.find()) {
            String group = objectMatcher.group();
            int start = objectMatcher.start();
            int end = start + group.length();
            String source = text.substring(start, end);
            Logger.debug("REditText", "Object source value==" + source + "; start==" + start + ";end==" + end);

            RObject rObject = new RObject();
            rObject.setObjectText(source);
            // Topic text that is not in the map, such as one typed by hand, gets id "-1".
            rObject.setObjectId(editText.objectIdMap.containsKey(source) ? editText.objectIdMap.get(source) : "-1");
            rObject.setStartPosition(start);
            rObject.setEndPosition(end);
            editText.objects.add(rObject);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(editText.spanColor);
            editable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //根据特殊字符查询
        String patternString2 = "@([^#\uff03\\n\\r]\\S+)\\s";   //@符号空格截止
        Pattern userPattern = Pattern.compile(patternString2);
        Matcher userMatcher = userPattern.matcher(text);

        // The old list is copied, and each user in it can back at most one match. A second "@ann "
        // pairs only with a second ann entry, in order.
        List<RPerson> temp = new ArrayList<>();
        temp.addAll(editText.atUsers);
        editText.atUsers.clear();
        while (userMatcher.find()) {
            String group = userMatcher.group();
            int start = userMatcher.start();
            int end = start + group.length();
            String source = text.substring(start, end);
            Logger.info("REditText", "User source value==" + source);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(editText.spanColor);
            editable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            RPerson rPerson = new RPerson();
            // The stored name carries the matched trailing whitespace plus one more space.
            // Comparisons trim it, so matching is unaffected.
            rPerson.setName(source + " ");
            rPerson.setStartIndex(start);
            rPerson.setEndIndex(end);

            // A mention with no known user gets no RPerson, though it is still colored.
            for (int i = 0; i < temp.size(); i++) {
                String itemName = temp.get(i).getName().trim();
                Logger.debug("REditText", "itemName==" + itemName);
                if (itemName.equals(source.trim())) {
                    Logger.debug("REditText", "mRUserList.add==" + temp.get(i).getUId());
                    rPerson.setUId(temp.get(i).getUId());
                    editText.atUsers.add(rPerson);
                    temp.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns a new list holding the same RPerson instances. Their names are trimmed in place, so
     * atUsers sees the change too.
     */
    public List<RPerson> getAtUserDatas() {
        List<RPerson> rRList = new ArrayList<>();
        if (atUsers != null && atUsers.size() > 0) {
            for (int i = 0; i < atUsers.size(); i++) {
                RPerson rRBean = atUsers.get(i);
                String name = rRBean.getName().trim();
                rRBean.setName(name);
                rRList.add(rRBean);
            }
        }
        return rRList;
    }

    /**
     * Trims topic text in place on the stored RObject instances, in the same way getAtUserDatas
     * trims names.
     */
    public List<RObject> getObjects() {
        Logger.debug("REditText", "mRObjectsList===" + objects.size());
        List<RObject> rRList = new ArrayList<>();
        if (objects != null && objects.size() > 0) {
            for (int i = 0; i < objects.size(); i++) {
                RObject rRObject = objects.get(i);
                String objectText = rRObject.getObjectText().trim();
                rRObject.setObjectText(objectText);
                rRList.add(rRObject);
            }
        }
        return rRList;
    }

    @Override
    public void onSelectionChanged(int iSelStart, int iSelEnd) {
        super.onSelectionChanged(iSelStart, iSelEnd);
        Logger.info("REditText", "onSelectionChanged===selStart==" + iSelStart);
        boolean isDeal = false;

        if (objects != null && objects.size() > 0) {
            for (int i = 0; i < objects.size(); i++) {
                RObject rObject = objects.get(i);
                int startPosition = rObject.getStartPosition();
                int endPosition = rObject.getEndPosition();
                Logger.debug("REditText", "startPosition==" + startPosition + ";  endPosition==" + endPosition);
                //****************对特定光标处理*******************
                if (startPosition != -1 && iSelStart > startPosition && iSelStart < endPosition) {
                    setSelection(endPosition);
                    isDeal = true;
                    break;
                }
            }
        }

        Logger.debug("REditText", "isDeal==" + isDeal);
        // Mentions are checked only if no topic moved the cursor. The target is clamped to the
        // text length, because a stored end may exceed the current text.
        if (!isDeal) {
            if (atUsers != null && atUsers.size() > 0) {
                for (int i = 0; i < atUsers.size(); i++) {
                    RPerson rPerson = atUsers.get(i);
                    int startPosition = rPerson.getStartIndex();
                    int endPosition = rPerson.getEndIndex();
                    Logger.debug("REditText", "startPosition==" + startPosition + ";  endPosition==" + endPosition);
                    //****************对特定光标处理*******************
                    if (startPosition != -1 && iSelStart > startPosition && iSelStart < endPosition) {
                        int textLength = getText().toString().length();
                        if (endPosition > textLength) {
                            setSelection(textLength);
                        } else {
                            setSelection(endPosition);
                        }
                        break;
                    }
                }
            }
        }


        // While a highlight is active, a cursor outside its range covers that range with a white
        // background and ends the highlight. Both range ends count as inside.
        if (highlightEnd > 0) {
            if (iSelStart < highlightStart || iSelStart > highlightEnd) {
                BackgroundColorSpan colorSpan = new BackgroundColorSpan(Color.parseColor("#FFFFFF"));
                getText().setSpan(colorSpan, highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlightStart = -1;
                highlightEnd = -1;
            }
        }
    }


    @Override
    public boolean onTextContextMenuItem(int id) {
        // Before the normal paste runs, the clipboard is rewritten without #, ＃ and @, so pasted
        // text cannot form topic or mention markers. The stripped text stays on the clipboard
        // afterwards.
        if (id == android.R.id.paste) {
            //实现监听粘贴事件
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboard.getPrimaryClip();          //获取系统剪贴板内容
            if (clipData != null && clipData.getItemCount() > 0
                    && clipData.getItemAt(0).getText() != null) {   //判断剪贴板中是否有文字内容
                String content = clipData.getItemAt(0).getText().toString();    //获取剪贴板的内容
                content = content.replace("#", "");
                content = content.replace("＃", "");
                content = content.replace("@", "");
                clipboard.setPrimaryClip(ClipData.newPlainText("simple text copy", content));
            }
        }
        //执行原有的粘贴事件
        return super.onTextContextMenuItem(id);
    }
}
