/*
 * Plays a vote animation in a full-screen dialog that the user cannot cancel. The dialog shows one
 * item: its avatar, an optional answer image, its name and answer text (Base64-decoded when
 * needed), its comment count and age, its vote count and a rank icon. onCreate must run first: it
 * fills itemData and topVoteNums from the arguments, and onCreateView reads both to build the
 * card. onResume then starts the frame animation and posts the delayed sound and count tasks,
 * which receive this fragment and so share its views. VoteNumAnimListener also holds this fragment
 * and returns voteNumTv to its normal scale and alpha.
 */
package app.comment

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import app.image.ImageLoader
import app.base.NavigationHost
import app.util.TimeUtil
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import java.nio.charset.Charset
import unnamed.VoteCountTask

class VoteAnimaDialogFragment : DialogFragment(){

    lateinit var uiUtil: ViewUtil
    lateinit var rootView: View
    lateinit var proAnimaImv: ImageView                             //　动画view
    lateinit var voteNumTv: TextView                                //　点赞数量
    lateinit var itemData: ContentData.DetailVoteItem               //　点赞项目
    lateinit var topVoteNums: ArrayList<Int>                        //　最高票数列表
    lateinit var itemAvaImv: ImageView
    var callback:VoteAnimaCallback? = null
    // 父布局Activity
    var activityCallback: NavigationHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps an activityCallback the caller already assigned; otherwise it takes the host
        // activity, which must implement NavigationHost or the cast throws.
        if (activityCallback == null) {
            activityCallback = activity as NavigationHost?
        }
        if (arguments != null) {
            // 获取　“点赞项目” 参数
            itemData = requireArguments().getSerializable("itemData") as ContentData.DetailVoteItem
            // Both values are read only when arguments exist, under the keys "itemData" and
            // "topVoteNums". The list must have been stored as an integer ArrayList, and the
            // non-null cast throws if the key is absent.
            topVoteNums = requireArguments().getIntegerArrayList("topVoteNums") as ArrayList<Int>

        }
        // setStyle has to run before the dialog is created, so it sits in onCreate rather than
        // onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog)
    }
    @SuppressLint("ClickableViewAccessibility", "UseCompatLoadingForDrawables",
        "InflateParams"
    )
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val ctx = context
        uiUtil = ViewUtil(ctx)
        // 没有标签栏
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(false)
        // With the outside-touch flag above, this also blocks the back key, so the user cannot
        // close the dialog and it ends only when code dismisses it.
        this.isCancelable = false
        // The layout is inflated with a null parent, so no parent supplies layout params for the
        // root view.
        rootView = inflater.inflate(R.layout.dialog_detail_vote_anima_layout, null)

        val animaRootView :View = rootView.findViewById(R.id.detailVoteAnimaRootView)
        animaRootView.setBackgroundColor(Color.TRANSPARENT)
        val topUtilView : View = rootView.findViewById(R.id.vote_anima_top_util_view)
        uiUtil.setSize(topUtilView,-1,50)
        itemAvaImv = rootView.findViewById(R.id.detailVoteAnimaAvaImv)
        uiUtil.setSize(itemAvaImv,85,85)
        val haveDoneTv : TextView = rootView.findViewById(R.id.detailVoteAnimaHaveDoneTv)
        uiUtil.setSize(haveDoneTv,100,35)
        uiUtil.setScaledTextSize(haveDoneTv,18f)
        uiUtil.setMargins(haveDoneTv,30,-1,-1,-1)
        val topRightIconImv : ImageView = rootView.findViewById(R.id.detailVoteAnimaTopRightIconImv)
        uiUtil.setMargins(topRightIconImv,-1,-1,30,-1)
        val cardView : CardView = rootView.findViewById(R.id.detailVoteAnimaCardView)
        val infoImv : ImageView = rootView.findViewById(R.id.detailVoteAnimaInfoImv)
        uiUtil.setSize(infoImv,90,90)
        uiUtil.setMargins(infoImv,-1,-1,-1,-1)
        val infoTv : TextView = rootView.findViewById(R.id.detailVoteAnimaInfoTv)
        uiUtil.setScaledTextSize(infoTv,28f)
        uiUtil.setMargins(infoTv,-1,50,15,-1)
        val proAnimaUtilView : View = rootView.findViewById(R.id.detailVoteProAnimaImvUtilView)
        uiUtil.setSize(proAnimaUtilView,480,147)
        proAnimaImv = rootView.findViewById(R.id.detailVoteProAnimaImv)
        uiUtil.setMargins(proAnimaImv,32,-1,-1,-1)
        voteNumTv = rootView.findViewById(R.id.detailVoteAnimaVoteNumTv)
        uiUtil.setScaledTextSize(voteNumTv,28f)
        uiUtil.setMargins(voteNumTv,-1,30,90,50)
        voteNumTv.compoundDrawablePadding = uiUtil.scale(4)
        val commentNumTv : TextView = rootView.findViewById(R.id.detailVoteAnimaCommentNumTv)
        uiUtil.setMargins(commentNumTv,-1,-1,50,-1)
        uiUtil.setScaledTextSize(commentNumTv,28f)
        commentNumTv.compoundDrawablePadding = uiUtil.scale(4)
        val commentTimeTv : TextView = rootView.findViewById(R.id.detailVoteAnimaCommentTimeTv)
        uiUtil.setScaledTextSize(commentTimeTv,28f)
        val bomSpaceView : View = rootView.findViewById(R.id.vote_anima_bom_space)
        uiUtil.setSize(bomSpaceView,-1,35)

        // 载入图片
        ImageLoader.loadBitmap(this,itemData.iAvatarURL,false).into(itemAvaImv)
        // The answer image is optional; a null or empty URL hides the view entirely, so it takes
        // no space.
        if (TextUtils.isEmpty(itemData.iAnswerImg)){
            infoImv.visibility = View.GONE
        }else{
            infoImv.visibility = View.VISIBLE
            ImageLoader.loadImage(ctx,itemData.iAnswerImg,0.2f,false).into(infoImv)
        }
        // 载入数值
        var enString : String? = itemData.iAnswerInfo
        // Only iIsEncode == 1 marks the text as URL-safe Base64 without line wraps; any other
        // value shows iAnswerInfo unchanged.
        if (itemData.iIsEncode == 1){
            // 是Base64
            enString = itemData.iAnswerInfo
            if (enString == null) {
                enString = ""
            } else {
                Log.d("commonUtil", "aBase64String $enString")
                try {
                    val decoded = Base64.decode(enString, Base64.URL_SAFE or Base64.NO_WRAP)
                    // The decoded bytes are read as UTF-8. If decoding throws, enString keeps the
                    // encoded text.
                    enString = String(decoded, Charset.forName("utf-8"))
                } catch (e: Exception) {
                    // 解码失败时保留原字符串
                    Log.e("commonUtil", "base64decode wrong", e)
                }
            }
        }
        // The name and the answer are joined by one space, so the name covers indexes 0 until
        // iName.length. For example, name "Ann" and text "hi" give "Ann hi", with the span on
        // 0..3.
        val txt:String = itemData.iName + " " +enString
        val contentST : SpannableString = SpannableString(txt)
        // Only the name gets this light grey; the rest of the text takes the white color set
        // further down.
        val span1 = ForegroundColorSpan(Color.parseColor("#E4E2E2"))
        contentST.setSpan(span1,0,itemData.iName.length
            , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // 格式化显示
        infoTv.text = contentST
        // 评论数量
        commentNumTv.text = itemData.iCommentNum.toString()
        // 赞数量
        voteNumTv.text = (itemData.iVotesNum - 1).toString()
        // 评论时间
        commentTimeTv.text = TimeUtil.getTimeAgo(itemData.iAnswerDate)
        // 改变背景颜色
        cardView.setBackgroundResource(R.drawable.shape_bg_white_main_color)
        // The card now switches to its voted look, with the done label shown and all four texts
        // white. The vote count above was set one below iVotesNum, so 12 votes display as 11.
        haveDoneTv.visibility = View.VISIBLE
        infoTv.setTextColor(Color.WHITE)
        voteNumTv.setTextColor(Color.WHITE)
        commentNumTv.setTextColor(Color.WHITE)
        commentTimeTv.setTextColor(Color.WHITE)
        // 改变图标背景
        val voteIconColorSize : Int = uiUtil.scale(38)
        // setCompoundDrawables uses each drawable's existing bounds, so each icon is requested at
        // an explicit size: the vote icon is 38 square and the comment icon is 36 by 30.
        voteNumTv.setCompoundDrawables(
            ImageLoader.getSizedDrawable(
            ctx, R.drawable.head_vote,
            voteIconColorSize,voteIconColorSize
            ),null,null,null)
        val commentIconColorSize : Int = uiUtil.scale(36)
        commentNumTv.setCompoundDrawables(
            ImageLoader.getSizedDrawable(
            ctx, R.drawable.icon_comment_num,
           commentIconColorSize,uiUtil.scale(30)
           ),null,null,null)
        // 设置最上面图标
        if (topVoteNums.size != 0){
            val lastPosition : Int = topVoteNums.size
            // The first index from 0 to 2 whose value the item's votes reach picks the icon and
            // stops the loop. For example, with [50, 40, 30] and 45 votes, index 0 fails and index
            // 1 shows icon_top_2.
            for (i in 0 until lastPosition){
                if (itemData.iVotesNum >= topVoteNums[i] && i == 0){
                    // 票数位列第一
                    topRightIconImv.visibility = View.VISIBLE
                    topRightIconImv.setBackgroundResource(R.drawable.icon_top_1)
                    uiUtil.setSize(topRightIconImv,185,85)
                    break
                }else if (itemData.iVotesNum >= topVoteNums[i] && i == 1){
                    // 票数位列第二
                    topRightIconImv.visibility = View.VISIBLE
                    topRightIconImv.setBackgroundResource(R.drawable.icon_top_2)
                    uiUtil.setSize(topRightIconImv,85,85)
                    break
                }else if (itemData.iVotesNum >= topVoteNums[i] && i == 2){
                    // 票数位列第三
                    topRightIconImv.visibility = View.VISIBLE
                    topRightIconImv.setBackgroundResource(R.drawable.icon_top_3)
                    uiUtil.setSize(topRightIconImv,85,85)
                    break
                }else{
                    // A value the item does not reach hides the icon and the loop moves on; every
                    // index from 3 upward can only land here.
                    topRightIconImv.visibility = View.GONE
                }
            }
        }else{
            // An empty top list never shows a rank icon.
            topRightIconImv.visibility = View.GONE
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val window = dialog!!.window
        // Zero decor padding lets the full-screen layout reach the window edges.
        window?.decorView?.setPadding(0,0,0,0)
        window?.setGravity(Gravity.CENTER)

        proAnimaImv.visibility = View.VISIBLE
        proAnimaImv.setImageResource(R.drawable.anim_vote)
        // anim_vote must be an animation-list drawable or this cast throws. The animation starts
        // here, after the view is attached, and restarts on every resume.
        val animDrawable = proAnimaImv.drawable as AnimationDrawable
        animDrawable.start()
        // The dialog closes and calls callback 2500 ms after resume. The sound task is posted at 1000 ms and the
        // count animation at 1500 ms.
        rootView.postDelayed(VoteCountTask(0, this),2500)
        itemAvaImv.postDelayed(SoundPlayTask(),1000)
        voteNumTv.postDelayed(VoteCountTask(1, this),1500)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * A host can implement this and assign it to callback to receive a String result; this class's
     * own methods never invoke it.
     */
    interface VoteAnimaCallback {
        fun onResult(result: String)
    }
}
