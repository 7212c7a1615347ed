/*
 * Lists a fixed set of report reasons for one topic and hands the chosen one to a ReportFragment.
 * Callers build the arguments with createArguments. onCreate reads topicId, reportType and an
 * optional reason back out, and onViewCreated builds the toolbar and the reason RecyclerView. A
 * tap on a reason pushes ReportFragment through the NavigationHost with the same topic and type
 * plus that reason's text. The close button finishes the hosting activity rather than leaving only
 * this fragment.
 */
package app.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.ui2.SpacingDecoration
import app.util.ElevationHelper
import app.util.IndexedCallback
import app.vote.home.ReasonAdapter
import com.wt.vote.R

class ReportReasonFragment : WebBaseFragment() {

    companion object {
        @JvmStatic
        fun createArguments(topicId: String, reportType: Int): Bundle =
            Bundle().apply {
                putString("topicId", topicId)
                putInt("reportType", reportType)
            }
    }

    var navigator: NavigationHost? = null

    var topicId = "-1"
    var reportType = 0
    lateinit var reasons: ArrayList<String>
    var reason = ""

    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (navigator == null) {
            // The nullable cast yields null only when activity is null; a non-null activity that
            // isn't a NavigationHost throws ClassCastException here.
            navigator = activity as NavigationHost?
        }

        arguments?.let {
            topicId = it.getString("topicId", "-1")
            reportType = it.getInt("reportType", 0)
            reason = it.getString("reason","")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.report_reason_list, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolBar = rootView.findViewById<Toolbar>(R.id.reportReason_toolbar)
        screenUtil.setViewSize(toolBar, ViewGroup.LayoutParams.MATCH_PARENT, 110)

        ElevationHelper(screenWidth).applyElevationAlt(toolBar)
        val closeBtn = rootView.findViewById<Button>(R.id.menu_btn)
        screenUtil.setViewSize(closeBtn, 72, 72)
        screenUtil.setMarginsScaled(closeBtn,32,ViewGroup.LayoutParams.MATCH_PARENT,32, ViewGroup.LayoutParams.MATCH_PARENT)
        closeBtn.setOnClickListener(closeListener)

        val title = rootView.findViewById<TextView>(R.id.menu_title)
        screenUtil.setScaledTextSize(title, 36f)
        title.text = getString(R.string.reason)

        reasonList = rootView.findViewById<RecyclerView>(R.id.reportReason_RecyclerView)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        reasonList.layoutManager = layoutManager


        val spacing = screenUtil.scale(5)
        val itemDecoration = SpacingDecoration(0, 0, 0, spacing)
        reasonList.addItemDecoration(itemDecoration)

        // Eleven reason strings, in display order; the adapter receives them together with the
        // reason read from the arguments.
        reasons = ArrayList()
        reasons.add(getString(R.string.select_a_reason_for_report_the_post))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_1))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_2))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_3))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_4))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_5))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_6))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_7))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_8))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_9))
        reasons.add(getString(R.string.select_a_reason_for_report_the_post_10))

        val adapter = ReasonAdapter(context,reasons,reasonSelectListener,reason)

        reasonList.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    val reasonSelectListener = object :IndexedCallback<String>{
        override fun onUserClick(index: Int, itemData: String) {

        }

        // The reason's text, not its index, is what reaches ReportFragment. navigator!! throws if
        // no host was found in onCreate.
        override fun onItemClick(index: Int, itemData: String) {
            val newFragment = ReportFragment()
            val bundle = Bundle()
            bundle.putString("topicId", topicId)
            bundle.putString("reason", itemData)
            bundle.putInt("reportType",reportType)
            newFragment.arguments = bundle
            navigator!!.switchFragment(newFragment, true, true)
        }

    }

    var closeListener = View.OnClickListener {
        if (it != null && it.id == R.id.menu_btn) {
            // Both calls go through activity!!, so a click after the fragment is detached throws.
            // Calling overridePendingTransition right after finish gives no enter animation and
            // plays the bottom-out exit animation.
            activity!!.finish()
            activity!!.overridePendingTransition(0, R.anim.activity_bottom_out_animation)
        }
    }


    /**
     * Assigned in onViewCreated; it is not reset when the view is destroyed.
     */
    lateinit var reasonList: RecyclerView
}
