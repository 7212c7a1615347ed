package app.comment

import android.view.MotionEvent
import android.view.View
import app.log.LoginManager

class PostDetailFragment {

    // mode 0 removes the shown user from the blacklist, mode 1 follows the shown user
    class UserActionListener constructor(private val mode: Int, private val fragment: PostDetailFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            when (mode) {
                0 -> {
                    // Flagged before the request is sent, for the fragment to check later; mode 1
                    // sets it too, even though following does not touch the blacklist.
                    fragment.blacklistChanged = true
                    fragment.matchUtilView.setVisibility(View.VISIBLE)
                    val params = java.util.HashMap<String, String>()
                    // Both `!!` throw if postDetail or its iUid is null, so this click works only
                    // once the post detail has loaded.
                    params.put("uid", fragment.postDetail!!.iUid!!)
                    fragment.getWebUtil().postToServer(
                        "removeblacklist",
                        params,
                        null,
                        true,
                        true,
                        fragment
                    )
                }
                1 -> {
                    fragment.blacklistChanged = true
                    fragment.matchUtilView.setVisibility(View.VISIBLE)
                    val params = java.util.HashMap<String, String>()
                    params.put("uid", fragment.postDetail!!.iUid!!)
                    fragment.getWebUtil()
                        .postToServer(
                            "followuser",
                            params,
                            null,
                            true,
                            LoginManager.getInstance().isLoggedIn(),
                            fragment
                        )
                }
                else -> throw NullPointerException()
            }
        }
    }

    //make the item not clickable
    class ConsumeTouchListener constructor(private val mode: Int) :
        View.OnTouchListener {
        /**
         * Returning true consumes every touch event, so the view never reaches its click or press
         * handling.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (mode) {
                0 -> return true
                1 -> return true
            }
            // Reached only for a mode other than 0 or 1, which fails on the first touch.
            throw NullPointerException()
        }

        companion object {
            /**
             * DEFAULT and ALTERNATE behave the same; both consume all touches.
             */
            val DEFAULT = ConsumeTouchListener(0)
            val ALTERNATE = ConsumeTouchListener(1)
        }
    }
}
