package unnamed

import app.comment.VoteAnimaDialogFragment
import app.comment.VoteNumAnimListener

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

/**
 * Mode 0 closes the dialog and reports the answer id; mode 1 animates the count.
 */
class VoteCountTask(val mode: Int, val owner: VoteAnimaDialogFragment) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                owner.dismiss()
                owner.callback?.onResult(owner.itemData.iAnswerId)
            }
            1 -> {
                owner.voteNumTv.text = "" + owner.itemData.iVotesNum

                // Pop the vote count up to double size, then let the listener settle it back
                val animator: ViewPropertyAnimatorCompat = ViewCompat.animate(owner.voteNumTv)
                animator.scaleX(2f)
                animator.scaleY(2f)
                animator.alpha(1f)
                animator.setDuration(500L)
                val listener = VoteNumAnimListener(owner)
                animator.setListener(listener)
                animator.setInterpolator(LinearOutSlowInInterpolator())
                animator.start()
            }
            else -> {
                // Any mode other than 0 or 1 throws here.
                throw NullPointerException()
            }
        }
    }
}
