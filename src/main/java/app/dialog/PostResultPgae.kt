/*
 * Result screen with two buttons. One finishes the hosting activity to go home, and the other
 * opens the post's detail page in ModalActivity. The post id comes from the "postid" argument in
 * onCreate and is only read when the detail button is tapped. Back presses are routed to the home
 * button's click.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.wt.vote.R
import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import com.wt.vote.rootContainer.ModalActivity

/**
 *  投票提交结果页
 */
class PostResultPgae : WebBaseFragment() {

    private val TAG: String = PostResultPgae::class.java.simpleName

    private var postId: String? = null

    private lateinit var backHomeBtn: Button

    private lateinit var rootView: View

    /**
     * Returning true after performClick makes back act like the home button. This relies on
     * onViewCreated having already set backHomeBtn.
     */
    override fun shouldAllowBack(): Boolean {
        //点击返回键主页
        backHomeBtn.performClick()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, postId stays null.
        if (arguments != null) {
            postId = requireArguments().getString("postid")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView is kept so onViewCreated can look up views through it.
        rootView = inflater.inflate(R.layout.post_result, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //初始化页面数据
        val iconView = rootView.findViewById<ImageView>(R.id.postResutDgImv)
        getScreenUtil().setViewSize(iconView, 126, 92)
        getScreenUtil().setMarginsScaled(iconView, 0, 150, -1, -1)

        val postResutDescriTv = rootView.findViewById<TextView>(R.id.result_desc)
        getScreenUtil().setScaledTextSize(postResutDescriTv, 36f)

        backHomeBtn = rootView.findViewById<Button>(R.id.postResultBackBtn)
        getScreenUtil().setScaledTextSize(backHomeBtn, 28f)
        getScreenUtil().setViewSize(backHomeBtn, 180, 80)
        getScreenUtil().setMarginsScaled(backHomeBtn, 120, 80, -1, -1)
        // Both buttons share clickListener, which tells them apart by view id.
        backHomeBtn.setOnClickListener(clickListener)

        val goDetailBtn = rootView.findViewById<Button>(R.id.go_detail_button)
        getScreenUtil().setScaledTextSize(goDetailBtn, 28f)
        getScreenUtil().setViewSize(goDetailBtn, 180, 80)
        getScreenUtil().setMarginsScaled(goDetailBtn, -1, 80, 120, -1)
        goDetailBtn.setOnClickListener(clickListener)

    }

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                //返回主页
                R.id.postResultBackBtn -> {
                    requireActivity().finish()
                    // Called right after finish, so the closing activity exits with pop_out and
                    // the next screen enters with no_anim.
                    requireActivity().overridePendingTransition(R.anim.no_anim, R.anim.pop_out)
                }

                //投票内容详情页
                R.id.go_detail_button -> {
                    //跳转投票内容详情页
                    val intent = Intent()
                    intent.setClass(requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment", PostDetailFragment::class.java.name)
                    // ModalActivity gets the detail fragment by class name plus its argument
                    // bundle. This activity then finishes, so going back from the detail page does
                    // not return here.
                    intent.putExtra("argument", PostDetailFragment.newArguments(postId!!, "0"))
                    startActivity(intent)
                    requireActivity().finish()
                }

                else -> {
                }
            }
        }
    }
}
