/*
 * Read-only text view that colors hash topics and @ mentions, using the same two patterns as
 * REditText, and can make them tappable. setMentionText builds a styled copy of the text and pairs
 * each mention with an entry from the given user list. Taps go to the ClickListener set through
 * setAtUserInterface. Click spans are built only while clickable is true, and they receive touches
 * only after setIsClickSpan(true) installs the shared movement method.
 */
package com.wt.vote.attitle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.mention.ClickableSpanMovementMethod;
import app.util.Logger;

import com.wt.vote.R;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTextView extends AppCompatTextView {
    public List<RPerson> atUsers;
    public ClickListener clickListener;

    public static final int defaultSpanColor = Color.parseColor("#2780A8");  //默认文字颜色
    public static final int highlightColor = Color.parseColor("#FFDEAD");  //高亮颜色

    /**
     * Decides whether setMentionText adds click spans. It is set from attribute index 1 or by
     * setIsClickSpan.
     */
    public boolean clickable;   //显示点击文本
    public int spanColor;  //文字颜色

    /**
     * 设置文字是否可以点击
     */
    public void setIsClickSpan(boolean isClick) {
        clickable = isClick;

        if (clickable) {
            if (ClickableSpanMovementMethod.instance == null) {
                synchronized (ClickableSpanMovementMethod.class) {
                    if (ClickableSpanMovementMethod.instance == null) {
                        ClickableSpanMovementMethod.instance = new ClickableSpanMovementMethod();
                    }
                }
            }
            setMovementMethod(ClickableSpanMovementMethod.instance);
        }
    }

    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spanColor = defaultSpanColor;
        atUsers = new ArrayList<>();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HEditText);
        a.getColor(0, highlightColor);
        spanColor = a.getColor(2, defaultSpanColor);
        // Only the flag is read here. The movement method is installed only by setIsClickSpan.
        clickable = a.getBoolean(1, false);
        a.recycle();
    }

    /**
     * @param text       拼接的文字
     * @param rPersonArr 拼接的用户
     */
    public void setMentionText(String text, List<RPerson> rPersonArr) {
        // rPersonArr replaces the contents of atUsers, and each user is removed once it backs a
        // mention. Users left unmatched are dropped on the next call.
        atUsers.clear();
        if (rPersonArr != null) {
            atUsers.addAll(rPersonArr);
        }
        // Spans go onto a builder copy of the text, and the result is set in one call at the end.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        //对object进行匹配
        String patternString = "(#|\uff03)([^#\uff03@\\n\\r\\s]{1,40})(#|\uff03)(\\s)";    //全角＃，半角＃;换行; @;
        Pattern objectPattern = Pattern.compile(patternString);
        Matcher objectMatcher = objectPattern.matcher(text);

        while (objectMatcher.find()) {
            String msg = objectMatcher.group();
            int start = objectMatcher.start();
            int end = start + msg.length();
            String source = text.substring(start, end);
            ForegroundColorSpan blSpan = new ForegroundColorSpan(spanColor);
            style.setSpan(blSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (clickable) {
                // Example: "#news# " becomes "news". Only half-width # is removed, and the id
                // reported is always "-1".
                final String objectText = source.trim().replace("#", "");

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (clickListener != null) {
                            clickListener.onObjectClick("-1", objectText);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.bgColor = Color.TRANSPARENT;
                        ds.setUnderlineText(false);
                    }
                };
                style.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        //人员匹配
        String patternString2 = "@([^#\uff03\\n\\r]\\S+)\\s";   //@符号空格截止
        Pattern pattern2 = Pattern.compile(patternString2);
        Matcher matcher2 = pattern2.matcher(text);

        //当有多个相同值的人员，只取第一个,
        while (matcher2.find()) {
            String msg = matcher2.group();
            int start = matcher2.start();
            int end = start + msg.length();
            String source = text.substring(start, end);
            ForegroundColorSpan blSpan = new ForegroundColorSpan(spanColor);
            style.setSpan(blSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Logger.debug("RTextView", "matcher2 find =" + source + " iIsClickSpan=" + clickable);

            if (clickable) {
                // Only the first unconsumed user whose trimmed name equals the trimmed match backs
                // a span. That user is then removed, so a repeated mention needs a second entry. A
                // mention with no entry stays colored but is not tappable.
                for (int i = 0; i < atUsers.size(); i++) {
                    RPerson rRUserBean = atUsers.get(i);
                    String itemName = rRUserBean.getName().trim();
                    Logger.debug("RTextView", "itemName==" + itemName);
                    if (itemName.equals(source.trim())) {
                        final String userId = rRUserBean.getUId();
                        Logger.debug("RTextView", "mRUserList.uid==" + userId);
                        // Removes every @ but keeps any spaces in the stored name.
                        final String userName = rRUserBean.getName().replace("@", "");

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (clickListener != null) {
                                    clickListener.onUserClick(userId, userName);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.bgColor = Color.TRANSPARENT;
                                ds.setUnderlineText(false);
                            }
                        };
                        style.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        atUsers.remove(i);
                        break;
                    }
                }
            }
        }
        setText(style);
    }

    /**
     * 获得实际高度
     */
    public int getRealHeight() {
        Layout layout = getLayout();
        int textHeight = layout.getLineTop(getLineCount());
        return getCompoundPaddingTop() + getCompoundPaddingBottom() + textHeight;

    }

    /**
     * 设置点击文字回调
     */
    public void setAtUserInterface(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onUserClick(String uId, String name);

        void onObjectClick(String objectId, String objectText);
    }


    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }
}
