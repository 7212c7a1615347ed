package app.comment

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

/*　完成点赞动画监听器　*/
 class VoteNumAnimListener constructor(val fragment: VoteAnimaDialogFragment ) :
    ViewPropertyAnimatorListener {

    /**
     * This undoes the 2x scale from VoteCountTask, returning the vote count to 1.0. The other two
     * callbacks do nothing.
     */
    override fun onAnimationEnd(view: View?) {
        /*　恢复点赞数量的原始大小与透明度　*/
        ViewCompat.animate(fragment.voteNumTv).apply {
            scaleX(1.0f)
            scaleY(1.0f)
            alpha(1.0f)
            setDuration(500)
            setInterpolator(LinearOutSlowInInterpolator())
            // The animator is the view's own, so without this the end of this animation would start it again
            setListener(null)
            start()
        }

    }

    override fun onAnimationStart(view: View?) {
    }

    override fun onAnimationCancel(view: View?) {
    }
}
