package unnamed

import app.comment.VoteAnimaDialogFragment
import app.comment.VoteNumAnimListener

import e.h.j.n
import e.h.j.s

/**
 * Mode 0 resets the vote state and reports the answer id; mode 1 animates the count. The owner
 * must be a VoteAnimaDialogFragment, or the cast throws.
 */
class VoteCountTask(val mode: Int, val owner: Any) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val instance = owner as VoteAnimaDialogFragment
                instance.updateVoteState(false, false)
                instance.callback?.onResult(instance.itemData.iAnswerId)
            }
            1 -> {
                val instance = owner as VoteAnimaDialogFragment

                instance.voteNumTv.text = "" + instance.itemData.iVotesNum

                // Pop the vote count up to double size, then let the listener settle it back
                val animator: s = n.a(instance.voteNumTv)
                animator.a.get()?.animate()?.scaleX(2f)
                animator.a.get()?.animate()?.scaleY(2f)
                animator.a(1f)
                animator.c(500L)
                val listener = VoteNumAnimListener(instance)
                // The listener is attached only when a.get() is non-null.
                animator.a.get()?.let { animator.f(it, listener) }
                animator.d(e.m.a.a.c())
                animator.h()
            }
            else -> {
                // Any mode other than 0 or 1 throws here.
                throw NullPointerException()
            }
        }
    }
}
