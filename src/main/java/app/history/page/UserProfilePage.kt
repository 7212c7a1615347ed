/*
 * Shows the signed-in user's profile header and an eight-row menu, and sends each tap to a screen
 * hosted in ModalActivity, or to the phone login screen when no one is logged in. onViewCreated
 * sizes the views, wires the click handlers, registers a local broadcast receiver and fills the
 * header through refreshUserInfo. onResume then asks the server for "getmyaccount", and onSuccess
 * stores the returned counts for UserInfoAdapter to draw. When the server's mute flag differs from
 * lastMuteState, the new value is written to the "loginInfo" preferences and the cached login
 * info, and the header is redrawn. onDestroyView cancels the request, closes the warning dialog
 * and unregisters the receiver.
 */
package app.history.page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.WebBaseFragment
import app.findpwd.PhoneLoginFragment
import app.invite.MyInvitePage
import app.avatar.SettingMainPage
import app.log.ErrorHandler
import app.log.LoginManager
import app.notification.page.NotificationFragment
import app.profile.WarningDialog
import app.ui2.ImagePreviewDialog
import app.vote.home.MyPostFragment
import app.vote.home.UserOpinionFragment
import app.vote.home.UserStarFragment
import app.image.ImageLoader
import com.google.gson.Gson
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.SpecialListView
import java.util.HashMap

/**UserProfile*/
class UserProfilePage : WebBaseFragment(), WebUtil.RequestCallback {
  private var logTag = "UserProfilePage"
  private lateinit var rootView: View
  private lateinit var topAvatarImage: ImageView
  private lateinit var userNameText: TextView
  private lateinit var reportWarnIcon: ImageView

  /**
   * Menu row titles, read by position; iconList must keep the same length and order, because
   * getView indexes both lists with the same row number.
   */
  private val titleList = arrayListOf(R.string.favorite, R.string.history, R.string.your_opinion_page_title, R.string.my_posts, R.string.my_follow, R.string.my_follower, R.string.notification, R.string.my_invite_codes)
  /**
   * Nullable so refreshRedDot can quietly do nothing when it is called before onViewCreated has
   * looked the view up.
   */
  private var redDotView: ImageView? = null

  private var iconList = arrayListOf(R.drawable.avatar_settings_blue, R.drawable.avatar_background, R.drawable.ic_more_notes, R.drawable.avatar_report, R.drawable.ic_thumb_up, R.drawable.notification_chat, R.drawable.post, R.drawable.share_ic)

  /**
   * The four counts are kept as the strings the server sends and are shown as they are; "0" is
   * what the rows show before the first reply arrives.
   */
  private var answerCount = "0";
  private var topicPostCount = "0";
  private var followedCount = "0";
  private var followingCount = "0";
  /**
   * Mute flag last drawn in the header; refreshUserInfo sets it and onSuccess compares against it,
   * so preferences are rewritten only when the server reports a different value.
   */
  private var lastMuteState = 0;
  private var dialog: WarningDialog? = null

  private lateinit var loginUserInfo: ContentData.LoginUserInfo
  private lateinit var adapter: UserInfoAdapter
  /**
   * Guards the unregister calls in onDestroyView and onDestroy, so the receiver is removed at most
   * once per registration.
   */
  private var receiverRegistered = false

  // Positions of the entries in the menu list
  private val favoritesIndex = 1
  private val historyIndex = 2
  private val postsIndex = 3
  private val followingIndex = 4
  private val followerIndex = 5
  private val messagesIndex = 6
  private val invitesIndex = 7
  /**
   * Fires for the two actions registered in onViewCreated, which are a login change and a name
   * update result, and redraws the header from LoginManager each time.
   */
  private val loginChangeReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      refreshUserInfo()
    }
  }

  // Request callback: success
  override fun onSuccess(aOp: String?, aJSONString: String?) {
    val gson = Gson()
    // Only the "getmyaccount" reply is handled; a reply for any other op is ignored.
    if (aOp.equals("getmyaccount", ignoreCase = true)) {
      val result: ResultData.myProfileInfoResult? = gson.fromJson(aJSONString, ResultData.myProfileInfoResult::class.java)
      answerCount = result!!.iCountAnswer;
      topicPostCount = result!!.iCountTopicPost;
      followedCount = result!!.iCountFollowed;
      followingCount = result!!.iCountFollowing;
      // Redraws the menu rows so that rows 2 to 5 pick up the new count strings; the adapter
      // already exists because onResume, which sends the request, runs after onViewCreated.
      adapter.notifyDataSetChanged()
      // For example, lastMuteState is 0 and the reply has iIsMute 1: the flag and its description
      // are saved and the header is redrawn, which shows the warning icon.
      if (lastMuteState != result.iIsMute) {
        // Store the new mute state and update the cached login info
        val session = LoginManager.instance!!
        val iIsMute = result.iIsMute
        val iMuteDesc = result.iMuteDesc
        val sharedPreferences = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        if (sharedPreferences != null) {
          val editor = sharedPreferences.edit()
          editor.putInt("iIsMute", iIsMute)
          editor.putString("iMuteDesc", iMuteDesc)
          editor.apply()
          // A cached user info is patched in place; with none cached, it is replaced by whatever
          // session.loadUserInfo returns.
          val mainLoginInfo = session.userInfo
          if (mainLoginInfo == null) {
            session.userInfo = session.loadUserInfo()
          } else {
            mainLoginInfo.iIsMute = iIsMute
            mainLoginInfo.iMuteDesc = iMuteDesc
          }
        }
        // Redraws the header from the updated login info, which also sets lastMuteState to the new
        // flag, so an identical later reply changes nothing.
        refreshUserInfo()
      }
    }
  }

  /**
   * Fills the header from LoginManager: name, avatar and mute warning when logged in, or a
   * placeholder name and default avatar when not. It is called on view creation, on each matching
   * broadcast and after a mute change.
   */
  fun refreshUserInfo() {
    if (LoginManager.instance!!.isLoggedIn()) {
      loginUserInfo = LoginManager.instance!!.userInfo!!
      // A null or empty name shows the default name string in its place.
      if (loginUserInfo.iName == null || loginUserInfo.iName.length == 0) {
        userNameText.text = getString(R.string.user_default_name)
      } else {
        userNameText.text = loginUserInfo.iName
      }

      // A URL shorter than five characters is treated as absent; for example, a 4-character value
      // falls back to the default chat-head drawable.
      if (loginUserInfo.iAvatarURL != null && loginUserInfo.iAvatarURL.length >= 5) {
        ImageLoader.loadImage(requireContext(), loginUserInfo.iAvatarURL, true).into(topAvatarImage)
      } else {
        ImageLoader.loadCircular(requireContext()).load(R.drawable.chat_head_context).into(topAvatarImage)
      }
      lastMuteState = loginUserInfo.iIsMute
      var muteDesc = loginUserInfo.iMuteDesc
      // Only the value 1 counts as muted; any other value hides the warning icon.
      if (loginUserInfo.iIsMute == 1) {
        reportWarnIcon.visibility = View.VISIBLE
        reportWarnIcon.setOnClickListener(object: View.OnClickListener {
          override fun onClick(v: View?) {
            // Any dialog that is still open is dismissed before a new one opens, so repeated taps
            // leave a single dialog. The text is read from loginUserInfo at tap time, so it
            // follows later refreshes.
            dialog?.dismiss()
            dialog = WarningDialog(requireContext(), loginUserInfo.iMuteDesc)
            dialog!!.show()
          }
        })
      } else {
        reportWarnIcon.visibility = View.GONE
      }
    } else {
      reportWarnIcon.visibility = View.GONE
      ImageLoader.loadCircular(requireContext()).load(R.drawable.chat_head_context).into(topAvatarImage)
      userNameText.text = getString(R.string.unloginText)
    }
  }

  /**
   * Shows or hides the dot on the message button; onResume feeds it the "iIsRedDot" flag from the
   * "HomeRedDotPrefer" preferences, which is false when unset.
   */
  fun refreshRedDot(isVisible: Boolean) {
    val redDot = redDotView ?: return
    redDot.visibility = if (isVisible) View.VISIBLE else View.GONE
  }


  override fun onDestroy() {
    super.onDestroy()
    // Repeats the onDestroyView cleanup; the flag makes this a no-op when the receiver has already
    // been removed.
    if (receiverRegistered) {
      receiverRegistered = false
      LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(loginChangeReceiver as BroadcastReceiver)
    }
  }

  override fun onResume() {
    super.onResume()
    val dataMap: HashMap<String, String> = HashMap()
    // Sends an empty parameter map. The login state is passed as a request flag, and this fragment
    // is the callback that receives onSuccess or onError.
    webUtil.postToServer("getmyaccount", dataMap, null, true, LoginManager.instance!!.isLoggedIn(),this)
    refreshRedDot(MyApplication.instance.getSharedPreferences("HomeRedDotPrefer", Context.MODE_PRIVATE).getBoolean("iIsRedDot", false))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Every size and margin here goes through screenUtil, which takes unscaled numbers and applies
    // them to the views.
    screenUtil.setViewSize(rootView.findViewById<View>(R.id.topGroup), -1, 300)
    topAvatarImage = rootView.findViewById(R.id.homeUserInfo_avaImv)
    screenUtil.setViewSize(topAvatarImage, 100, 100)
    userNameText = rootView.findViewById(R.id.homeUserInfo_nameTv)
    screenUtil.setScaledTextSize(userNameText, 28f)
    screenUtil.setMarginsScaled(userNameText, -1, 15, -1, -1)
    userNameText.maxWidth = screenUtil.scale(500)
    reportWarnIcon = rootView.findViewById(R.id.homeUserInfo_reportWarnIcon)
    screenUtil.setViewSize(reportWarnIcon, 45, 45)
    screenUtil.setDrawableBackground(requireContext(), reportWarnIcon, R.drawable.mute_red)
    screenUtil.setMarginsScaled(reportWarnIcon, 80, -1, -1, -1)

    val messageIcon: Button = rootView.findViewById(R.id.messageIcon)
    screenUtil.setMarginsScaled(messageIcon, 30, 30, -1, -1)
    screenUtil.setDrawableBackground(requireContext(), messageIcon, R.drawable.commit_page)
    screenUtil.setViewSize(messageIcon, 72, 72)
    redDotView = rootView.findViewById(R.id.messageIconRedDot)
    screenUtil.setViewSize(redDotView!!, 15, 15)
    screenUtil.setMarginsScaled(redDotView!!, 50, 10, -1, -1)
    screenUtil.setDrawableBackground(requireContext(), redDotView!!, R.drawable.red_dot)
    val settingsIcon: Button = rootView.findViewById(R.id.settingsIcon)
    screenUtil.setMarginsScaled(settingsIcon, -1, 30, 30, -1)
    screenUtil.setDrawableBackground(requireContext(), settingsIcon, R.drawable.setting)
    screenUtil.setViewSize(settingsIcon, 72, 72)

    //  ListView
    val bottomList: ListView = rootView.findViewById<SpecialListView>(R.id.bottomList)
    val bottomDividerHeight: Int = screenUtil.scale(1)
    bottomList.dividerHeight = bottomDividerHeight
    // The action codes 0 to 3 choose the branch in ActionClickListener.onClick: avatar, name,
    // message button and settings button.
    topAvatarImage.setOnClickListener(ActionClickListener(0, this))
    userNameText.setOnClickListener(ActionClickListener(1, this))
    messageIcon.setOnClickListener(ActionClickListener(2, this))
    settingsIcon.setOnClickListener(ActionClickListener(3, this))
    // Each row opens ModalActivity with the target fragment's class name in the "contentFragment"
    // extra. With no login, every handled row opens PhoneLoginFragment instead.
    bottomList.onItemClickListener = object : AdapterView.OnItemClickListener {
      override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val intent = Intent()
        if (position == postsIndex) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", MyPostFragment::class.qualifiedName)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == historyIndex) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", UserOpinionFragment::class.qualifiedName)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == 0) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", UserStarFragment::class.qualifiedName)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == favoritesIndex) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", HistoryPageFragment::class.qualifiedName)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == followingIndex) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", UserFollowFragment::class.qualifiedName)
            // followType 4 with the my_follow title, against 3 with the my_follower title for the
            // follower row; both go in the "argument" bundle for UserFollowFragment.
            val followType = 4
            val bundle = Bundle()
            bundle.putInt("followType", followType)
            bundle.putString("title", getString(R.string.my_follow))
            intent.putExtra("argument", bundle)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == followerIndex) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", UserFollowFragment::class.qualifiedName)
            val followType = 3
            val bundle = Bundle()
            bundle.putInt("followType", followType)
            bundle.putString("title", getString(R.string.my_follower))
            intent.putExtra("argument", bundle)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == messagesIndex) {
          if (LoginManager.instance!!.isLoggedIn()) {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", NotificationFragment::class.qualifiedName)
          } else {
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
          }
        } else if (position == invitesIndex) {
          intent.setClass(requireActivity(), ModalActivity::class.java)
          intent.putExtra("contentFragment", (if (LoginManager.instance!!.isLoggedIn()) MyInvitePage::class else PhoneLoginFragment::class).qualifiedName)
        } else {
          // A row outside 0 to 7 starts nothing.
          return
        }
        startActivity(intent)
      }
    }
    // Registered once per view and removed in onDestroyView, so a new view after a back-stack
    // return registers again.
    val filter = IntentFilter()
    filter.addAction("com.wt.vote.userLoginChanged")
    filter.addAction("com.wt.vote.updateuserNAME_result")
    LocalBroadcastManager.getInstance(MyApplication.instance).registerReceiver(loginChangeReceiver as BroadcastReceiver, filter)
    receiverRegistered = true;
    // Runs before the adapter exists; refreshUserInfo touches only the header views, so this order
    // is safe.
    refreshUserInfo();
    // Adapter
    adapter = UserInfoAdapter()
    bottomList.adapter = adapter
  }

  // Request callback: error
  override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
    // Any failed request shows the generic error code and server message through ErrorHandler.
    ErrorHandler.showError(genericErrorCode, errorJsonMsg)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Kept in rootView because onViewCreated and the adapter look their views up through it.
    rootView = inflater.inflate(R.layout.fragment_user_profile, container, false)
    return rootView
  }

  override fun onDestroyView() {
    super.onDestroyView()
    dialog?.dismiss()
    dialog = null
    // Cancels any pending "getmyaccount" request, since onSuccess writes to the adapter and header
    // views of this view.
    webUtil.cancelRequests("getmyaccount")
    if (receiverRegistered) {
      receiverRegistered = false
      LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(loginChangeReceiver as BroadcastReceiver)
    }
  }

  // Adapter for the profile menu entries
  inner class UserInfoAdapter : BaseAdapter() {
    override fun getCount(): Int {
      return titleList.size
    }

    override fun getItem(i: Int): Any {
      return titleList[i]
    }

    override fun getItemId(i: Int): Long {
      return i.toLong()
    }

    override fun getItemViewType(position: Int): Int {
      return position
    }

    /**
     * A recycled row keeps its UserInfoHoldView in the tag, so views are looked up only when a row
     * is first inflated. Icon, title and count are set again on every call, because a reused row
     * may carry another position's values.
     */
    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
      var view: View? = null
      var holdView: UserInfoHoldView? = null

      if (convertView == null) {
        view = LayoutInflater.from(context).inflate(R.layout.item_user_profile, viewGroup, false)
        holdView = UserInfoHoldView(view)
        view.tag = holdView!!
      } else {
        view = convertView
        holdView = convertView.getTag() as UserInfoHoldView
      }
      // Indexes iconList and titleList with the same row number, so both lists need at least
      // getCount entries.
      screenUtil.setDrawableBackground(context!!, holdView.iconView, iconList[i])
      holdView.titleTv.setText(titleList[i])
      // Positions 0, 1, 6 and 7 show no count. Positions 2 to 5 show answerCount, topicPostCount,
      // followingCount and followedCount.
      if (i == favoritesIndex || i == 0) {
        holdView.countTv.setVisibility(View.GONE)
      } else if (i == historyIndex) {
        holdView.countTv.setVisibility(View.VISIBLE)
        holdView.countTv.setText(answerCount)
      } else if (i == postsIndex) {
        holdView.countTv.setVisibility(View.VISIBLE)
        holdView.countTv.setText(topicPostCount)
      } else if (i == followingIndex) {
        holdView.countTv.setVisibility(View.VISIBLE)
        holdView.countTv.setText(followingCount)
      } else if (i == followerIndex) {
        holdView.countTv.setVisibility(View.VISIBLE)
        holdView.countTv.setText(followedCount)
      } else if (i == messagesIndex || i == invitesIndex) {
        holdView.countTv.setVisibility(View.GONE)
      }
      return view!!
    }

    /**
     * Looks up the icon, title and count views once per inflated row and applies their scaled
     * sizes and margins.
     */
    inner class UserInfoHoldView(convertView: View) {
      var iconView: ImageView = convertView.findViewById<ImageView>(R.id.homeUserInfo_itemIcon)
      var titleTv: TextView = convertView.findViewById(R.id.homeUserInfo_itemDescriTv)
      var countTv: TextView = convertView.findViewById(R.id.homeUserInfo_itemNumTv)

      init {
        screenUtil.setMarginsScaled(iconView, 30, -1, -1, -1)
        screenUtil.setViewSize(iconView, 50, 50)
        screenUtil.setScaledTextSize(titleTv, 28f)
        screenUtil.setMarginsScaled(titleTv, 30, -1, -1, -1)
        screenUtil.setViewSize(titleTv, -1 , 100)
        screenUtil.setScaledTextSize(countTv, 18f)
        screenUtil.setMarginsScaled(countTv, -1, -1, 30, -1)
        screenUtil.setViewSize(countTv, 80 , 45)
      }
    }
  }


  // Click handler for the header views; mAction tells which view was clicked
  class ActionClickListener(private val mAction: Int, private val mContext: UserProfilePage) : View.OnClickListener {
    override fun onClick(v: View) {
      when (mAction) {
        0 -> {
          val session = LoginManager.instance!!
          if (session.isLoggedIn()){
            // Reloads the page's login info before the check, so the preview uses the current
            // avatar URL; a URL under five characters opens nothing.
            mContext.loginUserInfo = LoginManager.instance!!.userInfo!!
            if (mContext.loginUserInfo.iAvatarURL != null && mContext.loginUserInfo.iAvatarURL.length >= 5) {
              ImagePreviewDialog(mContext.requireContext(), mContext.getString(R.string.text_avatar), arrayListOf(mContext.loginUserInfo.iAvatarURL), 0).show()
            }
          } else {
            val intent = Intent()
            intent.setClass(mContext.requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
            mContext.startActivity(intent)
          }
        }
        1 -> {
          val session = LoginManager.instance!!
          // Tapping the name does nothing when logged in and opens the login screen otherwise.
          if (!session.isLoggedIn()){
            val intent = Intent()
            intent.setClass(mContext.requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
            mContext.startActivity(intent)
          }
        }
        2 -> {
          val session = LoginManager.instance!!
          if (session.isLoggedIn()){
            val intent = Intent()
            intent.setClass(mContext.requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", NotificationFragment::class.qualifiedName)
            mContext.startActivity(intent)
          } else {
            val intent = Intent()
            intent.setClass(mContext.requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
            mContext.startActivity(intent)
          }
        }
        3 -> {
          val session = LoginManager.instance!!
          if (session.isLoggedIn()) {
            val intent = Intent()
            intent.setClass(mContext.requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", SettingMainPage::class.qualifiedName)
            mContext.startActivity(intent)
          } else {
            val intent = Intent()
            intent.setClass(mContext.requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
            mContext.startActivity(intent)
          }
        }
        else -> throw NullPointerException()
      }
    }
  }
}
