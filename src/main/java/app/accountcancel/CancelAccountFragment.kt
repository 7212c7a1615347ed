/*
 * Shows the first step of account cancellation: a screen with a back button, a cancel button and
 * an agreement checkbox whose label holds a tappable link to a terms page. The host is found in
 * onCreate and the layout is inflated in onCreateView. onViewCreated then sizes the views through
 * screenUtil and wires their listeners; it reads rootView, so it depends on onCreateView having
 * run first. The shared clickListener sends back taps to the host, and it moves on to
 * CancelPhoneFragment only when the checkbox is checked; otherwise it shows a toast.
 */
package app.accountcancel

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.findpwd.LinkSpan
import app.ui2.WebPageFragment
import app.util.ElevationHelper
import app.util2.CommonHelper
import com.wt.vote.R
import com.wt.vote.rootContainer.ModalActivity

class CancelAccountFragment : WebBaseFragment() {
    /**
     * Set in onCreate from the hosting activity when still null; clickListener dereferences it
     * with !!, so it must be set before any tap arrives.
     */
    var host: NavigationHost? = null
    /**
     * Assigned in onCreateView and read throughout onViewCreated.
     */
    lateinit var rootView: View
    lateinit var checkBox: CheckBox

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = rootView.findViewById(R.id.dissAccount_toolbar)
        screenUtil.setViewSize(toolbar, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolbar)
        val backButton: Button = rootView.findViewById(R.id.dissAccount_naviLeftBtn)
        screenUtil.setViewSize(backButton, 72, 72)
        screenUtil.setMarginsScaled(backButton, 32, -1, 32, -1)
        backButton.setOnClickListener(clickListener)
        val textView: TextView = rootView.findViewById(R.id.dissAccount_naviMidTv)
        screenUtil.setScaledTextSize(textView, 36f)
        val cancelAccountButton: Button = rootView.findViewById(R.id.dissAccount_nextBtn)
        screenUtil.setViewSize(cancelAccountButton, 450, 90)
        screenUtil.setMarginsScaled(cancelAccountButton, -1, -1, -1, 150)
        cancelAccountButton.setOnClickListener(clickListener)
        val infoTextView1: TextView = rootView.findViewById(R.id.dissAccount_descriTv)
        screenUtil.setMarginsScaled(infoTextView1, 30, 50, 30, 0)
        screenUtil.setScaledTextSize(infoTextView1, 28f)
        val infoTextView2: TextView = rootView.findViewById(R.id.dissAccount_contentTv)
        screenUtil.setMarginsScaled(infoTextView2, 30, 15, 30, 0)
        screenUtil.setScaledTextSize(infoTextView2, 28f)
        val infoTextView3: View = rootView.findViewById(R.id.dissAccount_bomLayout)
        screenUtil.setMarginsScaled(infoTextView3, -1, 30, 0, 50)
        // Kept in a field rather than a local because clickListener checks its state when the
        // cancel button is tapped.
        checkBox = rootView.findViewById(R.id.dissAccount_agreenCheckBtn)
        screenUtil.setViewSize(checkBox, 70, 70)
        val boxT: TextView = rootView.findViewById(R.id.dissAccount_agreenTitleTv)
        screenUtil.setScaledTextSize(boxT, 28f)
        screenUtil.setMarginsScaled(boxT, -1, -1, -1, 30)
        // Passed through screenUtil.scale so the minimum height follows the same scaling as the
        // other sizes set here.
        boxT.minHeight = screenUtil.scale(65)
        // Both spans below cover character offsets 7 up to, but not including, 13 of this string,
        // which is six characters. If the string resource changes, these offsets must change with
        // it, and setSpan throws if 13 runs past the string's length.
        val ss = SpannableString(getString(R.string.text_cancelAccount_instructions_3))
        ss.setSpan(LinkSpan(object : View.OnClickListener {
            override fun onClick(widget: View) {
                val intent = Intent()
                // Builds an intent for ModalActivity. The WebPageFragment class goes in through
                // CommonHelper under the "contentFragment" key, and the instance created for the
                // terms title and page address goes in under "argument".
                intent.setClass(requireActivity(), ModalActivity::class.java)
                CommonHelper.putClassNameExtra(
                    WebPageFragment::class.java,
                    intent,
                    "contentFragment"
                )
                intent.putExtra(
                    "argument",
                    WebPageFragment.newInstance(
                        getString(R.string.TermsOfAgreement),
                        "http://www.votehost.example/terms/logout.htm"
                    )
                )
                startActivity(intent)
            }
        }), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Colours the same 7 to 13 range as the link so the tappable part stands out from the rest
        // of the label.
        ss.setSpan(ForegroundColorSpan(Color.parseColor("#2780A8")), 7, 13, 33)
        boxT.text = ss
        // Without LinkMovementMethod the TextView does not deliver taps to the LinkSpan, and the
        // link would not respond.
        boxT.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Shared by the back and cancel buttons and dispatched on the view id. An unchecked box leaves
     * the user on this screen with a toast. A checked box pushes a new CancelPhoneFragment through
     * host.switchFragment with both flags true.
     */
    val clickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v?.id) {
            R.id.dissAccount_naviLeftBtn -> host!!.goBack()
            R.id.dissAccount_nextBtn -> if (!checkBox.isChecked) {
                screenUtil.showToast(getString(R.string.text_cancelAccount_instructions_4))
            } else host!!.switchFragment(CancelPhoneFragment(), true, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casts the activity to NavigationHost; a hosting activity that does not implement that
        // interface makes this cast throw ClassCastException.
        if (host == null) host = activity as NavigationHost?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_delete_account, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
