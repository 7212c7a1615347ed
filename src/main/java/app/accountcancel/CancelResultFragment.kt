/*
 * Shows the final result screen of account cancellation, with an icon, text and one button.
 * Tapping the button calls shouldAllowBack, which logs the user out through LoginManager, finishes
 * the hosting activity with the slide_still exit animation and returns true. onCreateView only
 * inflates the layout, scales its views and wires the button.
 */
package app.accountcancel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base.WebBaseFragment
import app.log.LoginManager
import com.wt.vote.R

class CancelResultFragment : WebBaseFragment(), View.OnClickListener {
    override fun shouldAllowBack(): Boolean {
        // LoginManager.instance is asserted non-null with !!, so it must exist before this runs.
        val loginManager: LoginManager = LoginManager.instance!!
        loginManager.logout(false)
        requireActivity().finish()
        // Called right after finish so it sets that transition. An enter animation of 0 means no
        // animation for the screen being revealed.
        requireActivity().overridePendingTransition(0, R.anim.slide_still)
        return true
    }

    override fun onClick(v: View) {
        // Only the button with this id is wired to this listener, and other ids are ignored.
        if (v.id == R.id.resultState_naviRightBtn) shouldAllowBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_delete_result, container, false)
        val backButton: Button = view.findViewById(R.id.resultState_naviRightBtn)
        screenUtil.setScaledTextSize(backButton, 42f)
        screenUtil.setMarginsScaled(backButton, 32, 32, 32, -1)
        backButton.setOnClickListener(this)
        val resultIcon: ImageView = view.findViewById(R.id.resultState_dgImv)
        screenUtil.setViewSize(resultIcon, 126, 92)
        screenUtil.setMarginsScaled(resultIcon, -1, 100, -1, 0)
        val resultText: TextView = view.findViewById(R.id.resultState_descriTv)
        screenUtil.setMarginsScaled(resultText, 30, 20, 30, 0)
        screenUtil.setScaledTextSize(resultText, 36f)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
