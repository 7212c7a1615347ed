/*
 * Animator callback for PostMainPage that only makes the page's timeVideo view visible when the
 * animation starts; end, cancel and repeat do nothing.
 */
package app.dialog

import android.animation.Animator
import android.view.View
import com.wt.vote.post.PostMainPage

/**
 * 发布页动画回调
 */
class PostAnimatorListener(val page: PostMainPage) : Animator.AnimatorListener {

    override fun onAnimationStart(animator: Animator) {
        page.timeVideo.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animator: Animator) {}

    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationRepeat(animator: Animator) {}

}
