/*
 * Shows a logged-out notice with a single confirm button that opens PhoneLoginFragment in a
 * ModalActivity. It then finishes the current activity and, when one is registered, the
 * application's main activity. Back presses go through shouldAllowBack to the same button, so
 * leaving this screen by back takes the same path as tapping confirm. goCertainBtn is assigned in
 * onCreateView, which therefore has to run before shouldAllowBack is called.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.findpwd.PhoneLoginFragment
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.rootContainer.ModalActivity

class LogoutPage : WebBaseFragment(), View.OnClickListener {
    private var host: NavigationHost? = null
    private lateinit var goCertainBtn: Button
    /**
     * The login modal is started before this activity and the main activity are finished.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.setPhone_logoutCertainBtn -> {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
                startActivity(intent)
                requireActivity().finish()
                if (MyApplication.instance.mainActivity != null){
                    MyApplication.instance.mainActivity?.finish()
                }
            }
        }
    }
    // override function
    override fun shouldAllowBack(): Boolean {
        goCertainBtn.performClick()
        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (host == null) {
            host = activity as NavigationHost?
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_logout, container, false)
        val logoutIconImv = rootView.findViewById<ImageView>(R.id.setPhone_logoutIconImv)
        screenUtil.setMarginsScaled(logoutIconImv, MATCH_PARENT, 300, MATCH_PARENT, MATCH_PARENT)
        screenUtil.setViewSize(logoutIconImv, 70, 70)

        val logoutDescriTv = rootView.findViewById<TextView>(R.id.logout_descrip_tv)
        screenUtil.setScaledTextSize(logoutDescriTv, 28f)
        screenUtil.setMarginsScaled(logoutDescriTv, 32, 32, 32, MATCH_PARENT)

        goCertainBtn = rootView.findViewById(R.id.setPhone_logoutCertainBtn)
        screenUtil.setViewSize(goCertainBtn, 500, 90)
        screenUtil.setMarginsScaled(goCertainBtn, MATCH_PARENT, 100, MATCH_PARENT, MATCH_PARENT)
        screenUtil.setScaledTextSize(goCertainBtn, 28f)

        goCertainBtn.setOnClickListener(this)
        return rootView
    }
}
