/*
 * Builds an about-the-store screen with a toolbar back button and two round buttons: one opens the
 * store web page and one opens feedback. onCreateView inflates the layout into rootView, and
 * onViewCreated then reads from it, so the inflation must happen before any sizing starts.
 * onViewCreated sets sizes, margins and text sizes through getScreenUtil and attaches the single
 * shared StoreClickListener. That listener dispatches on the clicked view's id. Back navigation
 * goes through the NavigationHost taken from the host activity in onCreate.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.util.ElevationHelper
import com.wt.vote.R
import com.wt.vote.rootContainer.ModalActivity

class AboutStoreFragment : WebBaseFragment() {
    private lateinit var rootView :View
    /**
     * Set once in onCreate from the host activity. The cast throws ClassCastException if the
     * activity does not implement NavigationHost, and gives null if no activity is attached.
     */
    private var navigator: NavigationHost? = null
    private val clickListener =  StoreClickListener();

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val naviBar = rootView.findViewById<Toolbar>(R.id.aboutStore_toolbar) //标题
         getScreenUtil().setViewSize(naviBar, -1, 110);
         ElevationHelper(screenWidth).applyElevationAlt(naviBar);
        val naviLeftBtn = rootView.findViewById<Button>(R.id.aboutStore_naviLeftBtn) //返回键

        getScreenUtil().setViewSize(naviLeftBtn, 72, 72);
        getScreenUtil().setMarginsScaled(naviLeftBtn, 32, -1, 32, -1);
        naviLeftBtn.setOnClickListener(clickListener)
        val naviMidTv = rootView.findViewById<TextView>(R.id.aboutStore_naviMidTv)
        val goStoreBtnLayout = rootView.findViewById<View>(R.id.go_store_btn_layout) //商店按钮布局
        getScreenUtil().setScaledTextSize(naviMidTv, 36.0f);
        getScreenUtil().setViewSize(goStoreBtnLayout, 300, 300);

        getScreenUtil().setMarginsScaled(goStoreBtnLayout, -1, 120, -1, -1);
        val goStoreBtnShadow = rootView.findViewById<CardView>(R.id.go_store_btn_shadow)
        getScreenUtil().setViewSize(goStoreBtnShadow, 254, 254);
        // The radius is half of the 254 side set just above (254 / 2 = 127), so the shadow card is
        // drawn as a circle.
        goStoreBtnShadow.setRadius(getScreenUtil().scale(127).toFloat());
        val goStoreView = rootView.findViewById<View>(R.id.go_store_btn)
        getScreenUtil().setViewSize(goStoreView, 270, 270);
        getScreenUtil().setDrawableBackground(requireContext(), goStoreView, R.drawable.common_store_btn_selector);
        goStoreView.setOnClickListener(clickListener)
        val goFeedBackBtnLayout = rootView.findViewById<View>(R.id.go_feed_btn_layout)
        getScreenUtil().setViewSize(goFeedBackBtnLayout, 300, 300);
        getScreenUtil().setMarginsScaled(goFeedBackBtnLayout, -1, 90, -1, -1);
        val goFeedBackBtnShadow = rootView.findViewById<CardView>(R.id.go_feed_btn_shadow)
        getScreenUtil().setViewSize(goFeedBackBtnShadow, 254, 254);
        goFeedBackBtnShadow.setRadius(getScreenUtil().scale(127).toFloat());
        val goFeedBackBtn = rootView.findViewById<View>(R.id.go_feed_btn) //反馈按钮
        getScreenUtil().setViewSize(goFeedBackBtn, 270, 270);
        getScreenUtil().setDrawableBackground(requireContext(), goFeedBackBtn, R.drawable.common_feedback_btn_selector);
        goFeedBackBtn.setOnClickListener(clickListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.navigator == null) {
            this.navigator = activity as NavigationHost?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.about_store, container, false);
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * One instance serves the back button and both round buttons. A view with any other id is
     * ignored.
     */
    inner class StoreClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
            if(v==null) return
            lateinit var intent:Intent
            when (v.id){
                R.id.aboutStore_naviLeftBtn ->{
                    // Back returns early because no intent is built for it, so the startActivity
                    // call below is skipped.
                    this@AboutStoreFragment.navigator!!.goBack()
                    return
                }
                R.id.go_feed_btn->{
                    // This is an explicit intent to ModalActivity. The extra carries the fully
                    // qualified FeedbackFragment class name under the key contentFragment.
                    intent = Intent()
                    intent.setClass(requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment", FeedbackFragment::class.java.name);
                }
                R.id.go_store_btn->{
                    // This is an implicit ACTION_VIEW intent, so the system picks an app that can
                    // open the URL.
                    intent =Intent(Intent.ACTION_VIEW, Uri.parse("http://www.votesite.example"));
                }
                else -> return
            }
            // Only the feedback and store branches reach this line, and they are the two branches
            // that assign intent.
            startActivity(intent)
        }
    }

}
