/*
 * Posted by PostInfoAdapter after a row's text field takes focus, it asks the input method manager
 * to show the soft keyboard for that field.
 */
package app.dialog

import android.content.Context
import android.view.inputmethod.InputMethodManager
import app.util.Logger

internal class ShowKeyboardRunnable(val adapter: PostInfoAdapter, val holder: PostInfoAdapter.InfoViewHolder) :
	Runnable {

    override fun run() {
        Logger.debug("PostMainPage", "focusPosition22==" + adapter.focusPosition)
        val inputManager =
            adapter.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(holder.inputView, 1)
    }

}
