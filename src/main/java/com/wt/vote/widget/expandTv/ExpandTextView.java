/*
 * Shows text clipped to a minimum number of lines with an inline expand link, and swaps to the
 * full text followed by a collapse link. setCloseText builds the clipped form from StaticLayout
 * measurements and setExpandText builds the full form. Each link's click handler calls the other
 * method, so the two keep toggling the stored text and the expanded flag. Every layout is measured
 * against the width field, so callers must set it before either method runs. The listener receives
 * the position value on each toggle.
 */
package com.wt.vote.widget.expandTv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import app.ui.text.LinkSpan;
import app.util.Logger;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 可自定义展开与收起的文本框
 */
@SuppressLint({"AppCompatCustomView"})
public class ExpandTextView extends AppCompatTextView {

    public String tag = ExpandTextView.class.getSimpleName();

    // Collapsed line count used by setCloseText; a value of -1 skips truncation, so the whole text
    // is shown with no link.
    public int minLines = 1;//最小展示行数
    public int maxLines = Integer.MAX_VALUE;//最大展示行数
    // The only source of layout width for buildLayout; nothing in this class updates it, so it
    // must be assigned before setCloseText or setExpandText is called.
    public int width = 0;//View宽度

    public String text;

    // Built once on the first setCloseText call and reused, so every later collapse shares the
    // same click handler.
    public SpannableString moreSpan = null;
    public String collapseText = " <收起>";
    public SpannableString collapseSpan = null;
    public boolean expanded = false;//功能是否展开
    public OnExpandListener listener;
    public int position = 0;


    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
    }

    // Keeps the value in the field as well, because the click handlers need it later to restore
    // the limit.
    @Override
    public void setMinLines(int minLines) {
        this.minLines = minLines;
        super.setMinLines(minLines);
    }

    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height constraint with AT_MOST of a very large size, so the view's
        // height follows its content; the right shift keeps the size within the bits a MeasureSpec
        // reserves for size.
        heightMeasureSpec=MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setExpandTvInterface(OnExpandListener listener) {
        this.listener = listener;
    }

    public void setCloseText(CharSequence charSequence){
        Layout layout;
        if(null==moreSpan){
            moreSpan = new SpannableString(" 查看更多>");
            // The handler calls super.setMaxLines, not the override, so the stored maxLines and
            // minLines fields are not overwritten while toggling.
            LinkSpan link = new LinkSpan(getContext(), view -> {
                // 展开
                super.setMaxLines(maxLines);
                setExpandText(text);
                expanded = true;
                if (null != listener) {
                    listener.onExpandChanged(position, expanded);
                }
            }, Color.parseColor("#fe9901"));
            // The range 0 to 6 covers all six characters of the link text, so the whole label is
            // clickable.
            moreSpan.setSpan(link, 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        this.text = charSequence.toString();
        boolean showFlag= false;
        Logger.log(tag,"minLines=="+minLines);
        String showText = text;
        // Lays out the full text once; truncation happens only when it needs more lines than
        // minLines.
        if(minLines!=-1) {
            layout = buildLayout(showText);
            if (layout.getLineCount() > minLines) {
                String ellipsisText = "...";
                // getLineEnd(minLines - 1) is the character index just past the last allowed line;
                // with minLines 2 this keeps the first two laid-out lines.
                String workingText = text.substring(0, layout.getLineEnd(minLines - 1));
                showFlag = true;
                workingText = workingText.trim();
                Logger.log(tag,"workingText=="+workingText);
                showText = text.substring(0, layout.getLineEnd(minLines - 1)).trim() + ellipsisText + moreSpan;
                Logger.log(tag,"showText=="+showText);
                // 逐字缩短，直到连同“...”和展开链接能放进最小行数
                while (buildLayout(showText).getLineCount() > minLines) {
                    int lastSpace = workingText.length() - 1;
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                    showText = new StringBuilder(workingText).append(ellipsisText).append(moreSpan).toString();
                }
                // The link text is left out here because it is appended next as a real span;
                // concatenating the SpannableString only copies its characters, not the click
                // span.
                showText = workingText + ellipsisText;
            }
        }
        setText(showText);
        if(showFlag){
            append(moreSpan);
            // Without LinkLinkMovementMethod, touches would not reach the LinkSpan, so the link
            // would not respond.
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @SuppressLint("SetTextI18n")
    public void setExpandText(String text) {
        if(null==collapseSpan){
            collapseSpan = new SpannableString(collapseText);
            // Collapsing resets the view limit to minLines and rebuilds the clipped text from the
            // stored full text.
            LinkSpan link = new LinkSpan(getContext(), view -> {
                //收起
                super.setMaxLines(minLines);
                setCloseText(this.text);
                expanded = false;
                if (null != listener) {
                    listener.onExpandChanged(position, expanded);
                }
            }, Color.parseColor("#fe9901"));
            collapseSpan.setSpan(link, 0, collapseText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        this.text = text;
        Layout l = buildLayout(text);
        int line = l.getLineCount();
        // Compares line counts with and without the collapse label. For example, if the text fills
        // 3 lines and the text plus label needs 4, the label is moved to its own line by adding a
        // newline.
        l = buildLayout(new StringBuilder(text).append(collapseText).toString());
        int lineNext = l.getLineCount();
        // 收起链接放不下时换行显示
        if (lineNext > line) {
            text = new StringBuilder(this.text).append("\n").toString();
        }
        setText(text);
        append(collapseSpan);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Measures with the view's paint, padding and line spacing, so the line counts match what the
    // TextView renders at the given width.
    public final Layout buildLayout(String str) {
        StaticLayout layout = new StaticLayout(str, getPaint(), width - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
        return layout;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    // Receives the stored position and the new expanded state after each toggle.
    public interface OnExpandListener {
        void onExpandChanged(int position, boolean isExpand);
    }
}
