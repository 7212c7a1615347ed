/*
 * Makes a Delete press next to a topic or mention select and highlight the whole token instead of
 * removing one character. On a DEL key-down it checks the cursor against each range in
 * editText.objects, then against editText.atUsers. For the first range that holds the cursor, it
 * selects that range, adds a background span, stores the bounds in highlightStart and highlightEnd
 * and consumes the key. When no range matches, the bounds go back to -1 and the key passes on.
 */
package app.mention;

import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;

import app.util.Logger;

import com.wt.vote.attitle.REditText;

public final class MentionKeyListener implements android.view.View.OnKeyListener {
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isSetSpan = false;
        REditText editext = editText;
        Logger.debug("REditText", "keyCode==" + keyCode + ";   event==" + event.getAction());
        // Only DEL on key-down is handled; its key-up and every other key return false so the view
        // processes them.
        if (keyCode != KeyEvent.KEYCODE_DEL
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int iSelectionStart = editext.getSelectionStart();
        int iSelectionEnd = editext.getSelectionEnd();
        Logger.debug("REditText", "selectionStart==" + iSelectionStart + ";   selectionEnd==" + iSelectionEnd);
        Editable editable = editext.getText();
        int iTextLength = editable.length();
        for (int i = 0; i < editext.objects.size(); i++) {
            int start = editext.objects.get(i).getStartPosition();
            int end = editext.objects.get(i).getEndPosition();
            Logger.debug("REditText", "start==" + start + ";   end==" + end);
            // The cursor must sit after start and at most at end: for a token at 5..10, cursor 7
            // or 10 matches and cursor 5 does not. After setSelection(start, end) the selection
            // begins at start, so the next DEL fails this test and is not consumed.
            if (iSelectionStart != 0 && iSelectionStart > start
                    && iSelectionStart <= end) {
                // A stored end past the text length is clamped so setSelection and setSpan stay
                // inside the text.
                if (end > iTextLength) {
                    end = iTextLength;
                }
                editext.setSelection(start, end);
                editable.setSpan(new BackgroundColorSpan(editext.highlightColor), start, end, 33);
                editext.highlightStart = start;
                editext.highlightEnd = end;
                isSetSpan = true;
                Logger.debug("REditText", "BackgroundColorSpan start==" + editext.getSelectionStart() + ";   start==" + editext.getSelectionEnd());

                break;
            }
        }
        // The mention loop runs only when no topic matched, so a topic wins when both ranges hold
        // the cursor.
        for (int i = 0; !isSetSpan && i < editext.atUsers.size(); i++) {
            int start = editext.atUsers.get(i).getStartIndex();
            int end = editext.atUsers.get(i).getEndIndex();
            if (iSelectionStart != 0 && iSelectionStart > start
                    && iSelectionStart <= end) {
                if (end > iTextLength) {
                    end = iTextLength;
                }
                editext.setSelection(start, end);
                editable.setSpan(new BackgroundColorSpan(editext.highlightColor), start, end, 33);
                editext.highlightStart = start;
                editext.highlightEnd = end;
                isSetSpan = true;
                Logger.debug("REditText", "BackgroundColorSpan start==" + editext.getSelectionStart() + ";   start==" + editext.getSelectionEnd());

                break;
            }
        }
        if (!isSetSpan) {
            editext.highlightStart = -1;
            editext.highlightEnd = -1;
        }
        return isSetSpan;
    }

    public MentionKeyListener(REditText editText) {
        this.editText = editText;
    }

    public final REditText editText;
}
