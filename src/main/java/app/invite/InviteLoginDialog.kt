/*
 * Shows a full-width dialog that cannot be cancelled. It loads a welcome text from the server and
 * offers two buttons, phone login and the how-to-invite page, each opened inside ModalActivity.
 * onCreate builds and sizes the views. show() hides the content, shows the progress bar and posts
 * the "homepageword" request with the dialog itself as the callback. onSuccess fills descriptionTv
 * from the reply's iWord, while onError uses the string resource instead, and both then swap the
 * progress bar for the content.
 */
package app.invite

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.image.ImageLoader
import app.findpwd.PhoneLoginFragment
import app.util.ViewUtil
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import java.util.HashMap
import kotlin.system.exitProcess

class InviteLoginDialog(context: Context) : AlertDialog(context), WebUtil.RequestCallback {

    private val TAG = "InviteLoginDialog"
    /**
     * Holds the text currently shown. show() resets it to the resource text before each request.
     */
    private var description = ""

    private lateinit var contentLayout: View

    private lateinit var progressBar: ProgressBar

    private lateinit var descriptionTv: TextView

    /**
     * A new instance is created on every show(), so each display of the dialog sends its own
     * request.
     */
    private lateinit var webUtil: WebUtil

    override fun onSuccess(param: String?, aJSONString: String?) {
        // Replies for any other operation are ignored and leave the progress bar showing.
        if(param == "homepageword"){
            val loginDescri = Gson()
                .fromJson(aJSONString, ResultData.getLoginDescri::class.java)
            // The whole text shown comes from iWord of the parsed reply.
            description = loginDescri.iWord
            descriptionTv.text = description
            contentLayout.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screenUtil = ViewUtil(context)
        val screenWidth = screenUtil.screenWidth

        setContentView(R.layout.homepage_word)
        val inviteImageView: ImageView = findViewById(R.id.inviteLogin_alertTopGiftImv)
        screenUtil.setViewSize(inviteImageView, 130, 129)
        screenUtil.setMarginsScaled(inviteImageView, 80, -1, -1, 15)

        progressBar = findViewById(R.id.inviteLogin_progressbar)
        contentLayout = findViewById(R.id.inviteLogin_alertConentLayout)

        descriptionTv = findViewById(R.id.inviteLogin_alerDescriTv)
        screenUtil. setScaledTextSize(descriptionTv, 30F)
        screenUtil.setMarginsScaled(descriptionTv, 80, 0, 80, 50)
        // The extra line spacing is 30 design units scaled to the screen, with a spacing
        // multiplier of 0.6.
        descriptionTv.setLineSpacing(screenUtil.scale(30).toFloat(), 0.6f)

        val getInButton: Button = findViewById(R.id.getInButton)
        screenUtil.setDrawableBackground(context, getInButton, R.drawable.get_in_button)
        screenUtil.setViewSize(getInButton, 450, 90)
        screenUtil.setScaledTextSize(getInButton, 36F)
        // Kind 0 opens phone login and kind 1 opens the how-to page, as dispatched in
        // ButtonClickListener.
        getInButton.setOnClickListener(ButtonClickListener(0, this@InviteLoginDialog))

        val howTextView: TextView = findViewById(R.id.howBtn)
        screenUtil. setScaledTextSize(howTextView, 28F)
        screenUtil.setMarginsScaled(howTextView, 80, 50, 80, -1)
        val pictureDrawable = ImageLoader.getSizedDrawable(
            context,
            R.drawable.request_day, screenUtil.scale(36), screenUtil.scale(36)
        )
        howTextView.setCompoundDrawables(pictureDrawable, null, null, null)
        howTextView.compoundDrawablePadding = screenUtil.scale(30)

        howTextView.setOnClickListener(ButtonClickListener(1, this@InviteLoginDialog))

        // With the dialog not cancelable, the base onBackPressed does not dismiss it, so only the
        // override below reacts to the back key.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        window?.let {
            it.setGravity(Gravity.CENTER)
            // The window takes the full screen width from ViewUtil and a height of MATCH_PARENT.
            it.setLayout(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun show() {
        // super.show() runs onCreate on the first display, so the lateinit views used below are
        // set by then.
        super.show()
        description = context.getString(R.string.invite_login_descri)
        // WebUtil gets a no-op callback here, while postToServer receives this dialog as its last
        // argument.
        webUtil = WebUtil(NoOpWebCallback.INSTANCE)

        contentLayout.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        // The request sends an empty body, so the server gets no parameters.
        val postBody: HashMap<String, String> = HashMap()
        webUtil.postToServer("homepageword", postBody, null, true, false, this)
    }

    // On a failed request the default description from the resources is shown
    override fun onError(aOp: String?, token: Int, responseCode: Int, errorJsonMsg: String?) {
        description = context.getString(R.string.invite_login_descri)
        descriptionTv.text = description
        contentLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    // Backing out of this dialog closes the whole app
    override fun onBackPressed() {
        super.onBackPressed()
        exitProcess(0)
    }

    /**
     * kind chooses which Fragment ModalActivity embeds, and any value other than 0 or 1 does
     * nothing. The dialog's context serves both to build the Intent and to start the activity.
     */
    private class ButtonClickListener (private val kind: Int, private val dialog: InviteLoginDialog) : View.OnClickListener {
        override fun onClick(view: View?) {
            when (kind) {
                0 -> {
                    val intent = Intent()
                    intent.setClass(dialog.context, ModalActivity::class.java)
                    // The class name of the Fragment to be embedded inside ModalActivity
                    intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
                    dialog.context.startActivity(intent)
                }
                1 -> {
                    val intent = Intent()
                    intent.setClass(dialog.context, ModalActivity::class.java)
                    // The class name of the Fragment to be embedded inside ModalActivity
                    intent.putExtra("contentFragment", InviteHowFragment::class.qualifiedName)
                    dialog.context.startActivity(intent)
                }
            }
        }
    }
}
