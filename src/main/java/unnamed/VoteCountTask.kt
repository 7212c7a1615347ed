package unnamed

import app.comment.VoteAnimaDialogFragment
import app.comment.VoteNumAnimListener

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

/**
 * Mode 0 closes the dialog and reports the answer id; mode 1 animates the count. The owner
 * must be a VoteAnimaDialogFragment, or the cast throws.
 */
class VoteCountTask(val mode: Int, val owner: Any) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val instance = owner as VoteAnimaDialogFragment
                instance.dismiss()
                instance.callback?.onResult(instance.itemData.iAnswerId)
            }
            1 -> {
                val instance = owner as VoteAnimaDialogFragment

                instance.voteNumTv.text = "" + instance.itemData.iVotesNum

                // Pop the vote count up to double size, then let the listener settle it back
                val animator: ViewPropertyAnimatorCompat = ViewCompat.animate(instance.voteNumTv)
                animator.scaleX(2f)
                animator.scaleY(2f)
                animator.alpha(1f)
                animator.setDuration(500L)
                val listener = VoteNumAnimListener(instance)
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
