package app.comment

import android.view.View

/*　完成点赞动画监听器　*/
 class VoteNumAnimListener constructor(val fragment: VoteAnimaDialogFragment ) :
    e.h.j.t{

    /**
     * This undoes the 1.8x scale from onResume, returning the vote count to 1.0. The other two
     * callbacks do nothing.
     */
    override fun a(view: View?) {
        /*　恢复点赞数量的原始大小与透明度　*/
        e.h.j.n.a(fragment.voteNumTv).apply {
            a.get()?.animate()?.scaleX(1.0f)
            a.get()?.animate()?.scaleY(1.0f)
            a(1.0f)
            c(500)
            d(e.m.a.a.c())
            h()
        }

    }

    override fun b(view: View?) {
    }

    override fun c(view: View?) {
    }
}
