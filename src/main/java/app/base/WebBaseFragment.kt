package app.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui2.CommonAlertDialog
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil

open class WebBaseFragment : Fragment() {
    @JvmField
    var screenWidth: Int = 0

    lateinit var screenUtil: ViewUtil

    lateinit var webUtil: WebUtil

    // Kotlin subclasses call these getter-style names; the JVM names keep them apart from the property getters.
    @JvmName("screenUtilOf")
    fun getScreenUtil() = screenUtil

    @JvmName("webUtilOf")
    fun getWebUtil() = webUtil
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenUtil = ViewUtil(context)
        screenWidth = screenUtil.screenWidth
        // WebUtil gets this callback for the whole fragment. onComplete shows a plain-text alert,
        // and passing null as the left-button text makes it a single-button dialog.
        webUtil = WebUtil(object : WebUtil.SimpleCallback {
            override fun onComplete() {
                // the login token is no longer valid: ask the user to log in again
                val dialog = CommonAlertDialog(requireActivity(), false,
                    getString(R.string.alert),
                    getString(R.string.invalid_token_error),
                    null,
                    getString(R.string.certain))
                // The listener is set before show() so the one confirm button already leads to the
                // logout and login flow.
                dialog.listener = LoginRedirectListener(this@WebBaseFragment)
                dialog.show()
            }
        })
    }

    /**
     * By default this returns false. Subclasses override it to allow going back.
     */
    open fun shouldAllowBack(): Boolean {
        return false
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
