/*
 * Edits the logged-in user's nickname and avatar and saves both in one upload. onCreateView fills
 * the fields from LoginManager's user info. A tap on the avatar starts the picker for a result,
 * which onActivityResult turns into selDefaultAvaId and picPath, and the right toolbar button
 * posts the trimmed name with that choice. matchUtilView is shown when the post starts and hidden
 * by onSuccess or onError. A successful reply is stored in the "loginInfo" preferences, reloaded
 * into LoginManager, shown on the page and announced by a local broadcast.
 */
package app.avatar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.image.ImageLoader
import app.log.ErrorHandler
import app.log.LoginManager
import app.util.ElevationHelper
import com.google.gson.Gson
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

/**
 * Settings -> user info: the nickname and the avatar, sent together with "changeimgorname", and a
 * row leading to account and security. The avatar is chosen in DefaultAvatarFragment, which returns
 * either a default avatar id ("selDefaultAvaId") or, through the picker and ImageCropFragment, the
 * cropped photo ("setpic" list).
 */
class SetUserInfoPage : WebBaseFragment(), WebUtil.RequestCallback {
    private lateinit var rootView: View
    private lateinit var avatarImv: ImageView
    private lateinit var nameEditTv: EditText
    private lateinit var matchUtilView: View
    private var navigator: NavigationHost? = null
    /**
     * Ties the picker's reply in onActivityResult to the request started from the avatar tap.
     */
    private val pickRequestCode = 117
    // "0" keeps the current avatar; "-1" sends the photo at picPath
    private var selDefaultAvaId = "0"
    /**
     * Path of the cropped photo, set only when the picker returns a "setpic" list and uploaded
     * only while selDefaultAvaId is "-1".
     */
    private var picPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement NavigationHost, since the back button and the account
        // row call it; any other activity type makes this cast throw.
        if (navigator == null) navigator = activity as NavigationHost?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_set_user_info, container, false)
        val naviToolbar: Toolbar = rootView.findViewById(R.id.setUserInfo_naviToolbar)
        screenUtil.setViewSize(naviToolbar, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(naviToolbar)
        screenUtil.setScaledTextSize(rootView.findViewById<TextView>(R.id.setUserInfo_naviTitleTv), 36f)
        val naviLeftBtn: Button = rootView.findViewById(R.id.setUserInfo_naviLeftBtn)
        screenUtil.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.module_comm_back)
        screenUtil.setViewSize(naviLeftBtn, 46, 72)
        screenUtil.setMarginsScaled(naviLeftBtn, 32, -1, 32, -1)
        naviLeftBtn.setOnClickListener(clickListener)
        val naviRightBtn: Button = rootView.findViewById(R.id.setUserInfo_naviRightBtn)
        screenUtil.setScaledTextSize(naviRightBtn, 28f)
        screenUtil.setMarginsScaled(naviRightBtn, -1, -1, 32, -1)
        naviRightBtn.setOnClickListener(clickListener)

        avatarImv = rootView.findViewById(R.id.setUserInfo_avaImv)
        screenUtil.setViewSize(avatarImv, 160, 160)
        screenUtil.setMarginsScaled(avatarImv, -1, 50, -1, 50)
        avatarImv.setOnClickListener(clickListener)
        nameEditTv = rootView.findViewById(R.id.setUserInfo_nameEditTv)
        screenUtil.setScaledTextSize(nameEditTv, 28f)
        screenUtil.setPaddingScaled(nameEditTv, 32, -1, 32, -1)
        screenUtil.setViewSize(nameEditTv, -1, 100)
        val accountBtnView: View = rootView.findViewById(R.id.setUserInfo_accountBtnView)
        screenUtil.setViewSize(accountBtnView, -1, 100)
        screenUtil.setMarginsScaled(accountBtnView, -1, 30, -1, -1)
        accountBtnView.setOnClickListener(clickListener)
        matchUtilView = rootView.findViewById(R.id.setUserInfo_matchUtilView)
        // While visible, the overlay consumes every touch, so the page cannot be used during a
        // save.
        matchUtilView.setOnTouchListener(TouchBlocker)

        // Both values are asserted non-null, so the page may only be opened while a user is logged
        // in.
        val loginInfo = LoginManager.instance!!.userInfo!!
        nameEditTv.setText(loginInfo.iName)
        ImageLoader.loadImage(requireContext(), loginInfo.iAvatarURL, true).into(avatarImv)
        return rootView
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.setUserInfo_naviLeftBtn -> navigator!!.goBack()
            R.id.setUserInfo_avaImv -> {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                // ModalActivity hosts the fragment named by "contentFragment", and its result
                // comes back through onActivityResult with pickRequestCode.
                intent.putExtra("contentFragment", DefaultAvatarFragment::class.qualifiedName)
                startActivityForResult(intent, pickRequestCode)
            }
            R.id.setUserInfo_accountBtnView -> navigator!!.switchFragment(SetAccountPage(), true, true)
            R.id.setUserInfo_naviRightBtn -> {
                matchUtilView.visibility = View.VISIBLE
                val params = HashMap<String, String>()
                // The trim drops spaces and control characters at both ends, so " Ann\n" is sent
                // as "Ann"; a blank field is sent as an empty name.
                params["newName"] = nameEditTv.text.toString().trim { it <= ' ' }
                params["defaultAvaId"] = selDefaultAvaId
                var files: ArrayList<WebUtil.fileDataObject>? = null
                // A file goes up only for a cropped photo. A default avatar sends just its id, and
                // "0" sends the name alone.
                if (selDefaultAvaId == "-1" && picPath != null) {
                    params["picCount"] = "1"
                    files = arrayListOf(WebUtil.fileDataObject("myPicture1", "image/jpeg", picPath))
                }
                webUtil.postToServer("changeimgorname", params, files, true, true, this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an unrelated request leaves the earlier choice untouched.
        if (requestCode != pickRequestCode || resultCode != Activity.RESULT_OK || data == null) return
        val cropped = data.getStringArrayListExtra("setpic")
        if (cropped.isNullOrEmpty()) {
            // A default avatar is only recorded here, not shown; without the extra the method
            // returns and keeps the earlier choice.
            selDefaultAvaId = data.getStringExtra("selDefaultAvaId") ?: return
        } else {
            selDefaultAvaId = "-1"
            // Only the first cropped file is used, and it is shown at once in the round avatar
            // view.
            picPath = cropped[0]
            ImageLoader.loadImage(requireContext(), picPath, true).into(avatarImv)
        }
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView.visibility = View.GONE
        if (aOp == "changeimgorname") {
            val result = Gson().fromJson(aJSONString, ResultData.changeNameAvaResult::class.java)
            // stored like LoginManager.saveLogin does, then UserProfilePage reloads it on the broadcast
            MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("iLoginUsername", result.iNewName)
                .putString("iUserAvatar", result.iNewAvaUrl)
                .apply()
            // Reloads the in-memory user info so it matches what was just stored.
            LoginManager.instance!!.userInfo = LoginManager.instance!!.loadUserInfo()
            // A later save without a new pick then sends neither a default id nor the photo,
            // because the upload needs "-1".
            selDefaultAvaId = "0"
            nameEditTv.setText(result.iNewName)
            ImageLoader.loadImage(requireContext(), result.iNewAvaUrl, true).into(avatarImv)
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .sendBroadcast(Intent("com.wt.vote.updateuserNAME_result"))
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        // Hiding the overlay lets the user retry, and the name and picked avatar stay as they
        // were.
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onSuccess uses the views and requireContext, which throws once the fragment is detached,
        // so the pending save is cancelled by its op name.
        webUtil.cancelRequests("changeimgorname")
    }

    // the overlay swallows every touch while the request runs
    private object TouchBlocker : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }
}
