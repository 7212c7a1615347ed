/*
 * Builds the screen for composing a new vote post: cover images, a title, a description with
 * mentions and topics, a list of vote options that may each carry a picture, and an optional day
 * count. Images and option pictures come back from a picker hosted in ModalActivity and arrive in
 * onActivityResult, told apart by two request codes. The description is edited in
 * PostContentEditFragment, which reports back through a static submit listener that is set just
 * before launch. The right toolbar button validates the inputs, builds a string map and a file
 * list, and posts them with the op "postnewpoticpost". onSuccess then swaps in the result page,
 * while onError re-enables the form.
 */
package com.wt.vote.post

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.dialog.PhotoAdapter
import app.dialog.PostAnimatorListener
import app.dialog.PostContentEditFragment
import app.dialog.PostInfoAdapter
import app.dialog.PostResultPgae
import app.dialog.PostTimeDialog
import app.dialog.ReportItem
import app.dialog.TimeSelectCallback
import app.log.ErrorHandler
import app.picker.ImagePickerFragment
import app.ui.ActivityUtil
import app.util.ElevationHelper
import app.util.ImageFileSaver
import com.google.gson.Gson
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.apiUtil.WebUtil.fileDataObject
import com.wt.vote.attitle.RObject
import com.wt.vote.attitle.RPerson
import com.wt.vote.attitle.RTextView
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.Viewctrl
import java.io.File
import java.io.UnsupportedEncodingException

class PostMainPage : WebBaseFragment(), WebUtil.RequestCallback {

    /**
     * Display paths for the cover strip, read from the "topPicDatas" argument and copied into the
     * image adapter once, on the first view creation.
     */
    var topPicPaths:ArrayList<String>?=null
    /**
     * Original-image paths, kept parallel by index to imageAdapter.paths: picks append to it,
     * deletions remove at the same index, and submission reads it with the adapter's indices.
     */
    var oriPicPaths:ArrayList<String>?=null
    /**
     * Index of the cover inside imageAdapter.paths; on submit, a value of 0 or below keeps the
     * image order unchanged.
     */
    var iCoverPosition:Int=0
    /**
     * Host activity, cast in onCreate; used to switch to the result page after a successful post.
     */
    private var listener: NavigationHost? = null
    private val logTag = PostMainPage::class.java.simpleName

    //绑定UI
    private lateinit var rootView:View
    private lateinit var naviRightBtn:TextView
    private lateinit var postTitleEditTv:EditText
    private lateinit var postContentEditTv:RTextView
    private lateinit var postVoteInfoListView: RecyclerView

    lateinit var timeShowTv:TextView
    lateinit var timeVideo:VideoView
    private lateinit var timeVideoPreView:View
    lateinit var timeToggleBtn:ToggleButton
    private lateinit var mainScrollView:NestedScrollView
    private lateinit var matchUtilView:View

    /**
     * Created once and kept across view recreation, so picked images survive; seeding from the
     * arguments is guarded separately by dataLoaded.
     */
    var imageAdapter:PhotoAdapter?=null
    var voteAdapter:PostInfoAdapter?=null
    /**
     * Set on the first onViewCreated so topPicPaths are added to the adapter only once, not again
     * each time the view is rebuilt.
     */
    var dataLoaded:Boolean=false

    /**
     * Expanded height of the info video and its preview, scaled from 240 units; it is the end
     * value of the show animator and the start value of the hide animator.
     */
    private var timeVideoHeight=0
    /**
     * Both animators are created lazily on first use and reused after that, so their start and end
     * values are fixed when each is created.
     */
    private var showAnimator:ObjectAnimator?=null
    private var hideAnimator:ObjectAnimator?=null
    /**
     * Object whose "Height" property both animators drive; onDestroy recycles it and drops the
     * reference.
     */
    private var timeVideoCtrl:Viewctrl?=null
    /**
     * True from the start of the show animation until hideTimeVideo runs; a tap on the info button
     * during this window collapses the video instead of starting it again.
     */
    private var isShowAnimating=false
    var timeEnabled=false
    /**
     * Passed to PostTimeDialog as its starting value and sent as "day" when the toggle is checked;
     * submission rejects values of 0 or below.
     */
    var dayCount=1

    /**
     * Description as last returned by the editor, used to seed the editor when it reopens;
     * submission reads the text view instead.
     */
    var content:String=""
    /**
     * Mentioned users and topics from the editor; each is sent as JSON only when non-empty, and
     * both are handed back to the editor on reopen.
     */
    var atUsers:List<RPerson> = ArrayList()
    var topics:List<RObject> = ArrayList()



    companion object{

        // Request codes that separate cover-image results from vote-option picture results in
        // onActivityResult.
        private val PIC_REQUEST_CODE=112
        private val VOTE_PIC_REQUEST_CODE=113


        // Opens the day picker seeded with the page's current dayCount; the choice comes back
        // through a TimeSelectCallback that holds the page.
        private fun showDayPicker(page:PostMainPage){
            val pickerDialog=PostTimeDialog(page.requireContext(),page.dayCount)
            pickerDialog.listener= TimeSelectCallback(page)
            pickerDialog.show()
        }
    }

    /**
     * Reverses what the submit click did, hiding the blocking overlay and re-enabling the button,
     * so the user can retry after the error is shown.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.setVisibility(View.GONE)
        naviRightBtn.isEnabled=true
        ErrorHandler.showError(genericErrorCode,errorJsonMsg)
    }

    /**
     * Reacts only to the post op: it parses the new post id and hands it to the result page under
     * "postid".
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        //展示创建成功页面
        val gson= Gson()
        if ("postnewpoticpost".equals(aOp)){
            matchUtilView.setVisibility(View.GONE)
        val entityRes:ResultData.postVoteResult=gson.fromJson(aJSONString,ResultData.postVoteResult::class.java)
            var fragment:Fragment
            fragment=PostResultPgae()
            var bundle=Bundle()
            bundle.putString("postid",entityRes.iPoticPostId)
            fragment.arguments=bundle
            // The result page replaces this one with no way back, sliding in.
            listener!!.switchFragment(fragment,false,true)
        }

    }

    /**
     * Back closes the whole host activity with the same transition as the left toolbar button, and
     * returns true to report that back was handled.
     */
    override fun shouldAllowBack(): Boolean {
        requireActivity().finish()
        requireActivity().overridePendingTransition(R.anim.facade_in, R.anim.facade_in_s1)
        return true
    }

    /**
     * Null data, as on a cancelled pick, ends the method early. For covers, only the first
     * "setpic" path is added to the adapter, while every "setpic2" path is appended to
     * oriPicPaths.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return

        }else if (requestCode == PIC_REQUEST_CODE) {
            var picturePath=data.getStringArrayListExtra("setpic")
            var oriPicturePath=data.getStringArrayListExtra("setpic2")
            var coverIndex=data.getIntExtra("postcover",-1)
            if (picturePath==null){
                return
            }
            if (oriPicturePath==null){
                return
            }

            oriPicPaths!!.addAll(oriPicturePath)
            if (imageAdapter!!.paths == null) {
                imageAdapter!!.paths = ArrayList()
            }
            imageAdapter!!.paths!!.add(picturePath.get(0))
            imageAdapter!!.notifyDataSetChanged()
            // A "postcover" value other than -1 makes the image just added the cover: with two
            // images already present, the third pick sets iCoverPosition to 2.
            if (coverIndex != -1) {
                iCoverPosition = imageAdapter!!.paths!!.size - 1
                imageAdapter!!.selectedIndex = iCoverPosition
                //通知顶部封面图集更新
                imageAdapter!!.notifyDataSetChanged()
            }
            return

        }else if (requestCode==VOTE_PIC_REQUEST_CODE){
            var picturePath=data.getStringExtra("setpic")
            if (picturePath!=null){
                var info=voteAdapter!!.items.get(voteTargetIndex)
                info.tag=picturePath!!
                info.type=1
                voteAdapter!!.notifyItemChanged(voteTargetIndex)
            }
        }
    }


    /**
     * Keeps the inflated view in rootView; every lookup in onViewCreated and the keyboard calls
     * use it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
         rootView= inflater.inflate(R.layout.post_page_main, container, false)
        return rootView;
    }

    /**
     * A host activity that is not a NavigationHost makes the cast throw. A missing "coverIndex"
     * reads as 0, and a negative value leaves iCoverPosition unchanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) {
            listener = activity as NavigationHost?
        }
        //接收传进来的数据
        if (arguments != null) {
            topPicPaths=requireArguments().getStringArrayList("topPicDatas")
            oriPicPaths = requireArguments().getStringArrayList("oriPicDatas")
            val cover=requireArguments().getInt("coverIndex")
            if (cover >= 0) {
                iCoverPosition=cover
            }
        }

        //设置软键盘
        val activity = requireActivity()
        // Resize mode shrinks the window when the keyboard opens, so the lower fields in the
        // scroll view can still be reached.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    }

    /**
     * Clears ImageFileSaver's private directory, where submission wrote its compressed files. The
     * static editor listener is cleared only if it is still this page's own, so a listener
     * registered by another page is left in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (timeVideoCtrl!=null){
            timeVideoCtrl!!.recyclePerformAnima()
            timeVideoCtrl=null
        }
        ImageFileSaver.getInstance().clearPrivateDir()
        if (PostContentEditFragment.submitListener===contentSubmitListener){
            PostContentEditFragment.submitListener=null
        }


    }

    /**
     * Hides the keyboard using the root view's window token as the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val im = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    /**
     * Leaving the screen stops the info video and runs the collapse animation, so it is never left
     * playing in the background.
     */
    override fun onPause() {
        super.onPause()
        timeVideoPreView.visibility= View.GONE
        timeVideo.pause()
        hideTimeVideo(0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mainToolBar= rootView.findViewById(R.id.postMain_naviToolbar) as Toolbar
        this.screenUtil!!.setViewSize(mainToolBar,-1, 110)
        ElevationHelper(this.screenWidth).applyElevationAlt(mainToolBar);

        val naviTitleTv:TextView= rootView.findViewById(R.id.navi_title) as TextView
        screenUtil!!.setScaledTextSize(naviTitleTv, 36f)

        val naviLeftBtn: Button = rootView.findViewById(R.id.navi_left_btn) as Button
        screenUtil!!.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.back_icon_big)
        screenUtil!!.setViewSize(naviLeftBtn, 72, 72)
        screenUtil!!.setMarginsScaled(naviLeftBtn, 32, -1, -1, -1)
        naviLeftBtn.setOnClickListener(clickListener)


        naviRightBtn= rootView.findViewById(R.id.postMain_naviRightBtn) as TextView
        screenUtil!!.setMarginsScaled(naviRightBtn, -1, -1, 30, -1)
        screenUtil!!.setScaledTextSize(naviRightBtn, 36f)
        val placeDr= ImageLoader.getSizedDrawable(requireContext(),R.drawable.create_icon, screenUtil!!.scale(54), screenUtil!!.scale(38))
        naviRightBtn.setCompoundDrawables(null, null,placeDr, null)
        naviRightBtn.setOnClickListener(clickListener)

        var recyclerView:RecyclerView= rootView.findViewById(R.id.postMainImagesRecyclerView) as RecyclerView
        screenUtil!!.setViewSize(recyclerView, -1, 150)
        screenUtil!!.setMarginsScaled(recyclerView, 0, 32, 0, 0)
        recyclerView.layoutManager =LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false)
        val edit1MinHeight = screenUtil!!.scale(90);
        postTitleEditTv= rootView.findViewById(R.id.postMainTitleEditTv) as EditText
        screenUtil!!.setMarginsScaled(postTitleEditTv, 0, 32, 0, 0)
        screenUtil!!.setScaledTextSize(postTitleEditTv, 28f)
        postTitleEditTv.minHeight=edit1MinHeight
        screenUtil!!.setPaddingScaled(postTitleEditTv, 15, 5, 15, 5)
        screenUtil!!.setMaxLength(postTitleEditTv,30)
       // Rebuilds the filter array from its first entry plus NewlineStripFilter, so typed or
       // pasted line breaks never reach the title.
       val filters= arrayOf(postTitleEditTv.filters[0],NewlineStripFilter)
        postTitleEditTv.filters=filters


        postContentEditTv= rootView.findViewById(R.id.postMainContentEditTv) as RTextView
        screenUtil!!.setMarginsScaled(postContentEditTv, 0, 32, 0, 0)
        screenUtil!!.setScaledTextSize(postContentEditTv, 28f)
        postContentEditTv.minHeight=edit1MinHeight
        screenUtil!!.setPaddingScaled(postContentEditTv, 15, 5, 15, 5)
        postContentEditTv.setOnClickListener(clickListener)
        // A long press is forwarded as a click, so it opens the full editor like a tap and returns
        // true to consume the gesture.
        postContentEditTv.setOnLongClickListener {
            postContentEditTv.performClick()
            true
        }

        postVoteInfoListView= rootView.findViewById(R.id.postMainVoteListView) as RecyclerView
        screenUtil!!.setMarginsScaled(postVoteInfoListView, 0, 32, 0, 0)
        // Vertical scrolling is switched off so the option rows scroll with the outer
        // NestedScrollView rather than inside it.
        postVoteInfoListView.layoutManager=object:LinearLayoutManager( context,RecyclerView.VERTICAL, false){
                override fun canScrollVertically():Boolean {
                return false
            }
        }

        var otherDescriTv:TextView= rootView.findViewById(R.id.postMainOtherDescriTv) as TextView
        screenUtil!!.setScaledTextSize(otherDescriTv, 28f)
        screenUtil!!.setMarginsScaled(otherDescriTv, 0, 50, 0, -1)

        var timeLayout: View = rootView.findViewById(R.id.postMainTimeLayout)
        screenUtil!!.setMarginsScaled(timeLayout, 0, 30, 0, 0)
        var timeDescriTv:TextView= rootView.findViewById(R.id.postMainTimeDescriTv) as TextView
        screenUtil!!.setScaledTextSize(timeDescriTv, 28f)
        var timeInfoBtn:Button= rootView.findViewById(R.id.postMainTimeInfoBtn) as Button
        screenUtil!!.setViewSize(timeInfoBtn, 38, 38)
        screenUtil!!.setMarginsScaled(timeInfoBtn, 32, 0, 0, 0)
        timeInfoBtn.setOnClickListener(clickListener)
        timeToggleBtn= rootView.findViewById(R.id.postMainTimeToggleBtn) as ToggleButton
        screenUtil!!.setViewSize(timeToggleBtn, 92, 39)
        // Checking shows the time label and opens the day picker; unchecking hides the label and
        // clears timeEnabled. Submission itself reads only isChecked and dayCount.
        timeToggleBtn.setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton, state:Boolean) {
                if (state){
                        timeShowTv.visibility=View.VISIBLE
                    showDayPicker(this@PostMainPage)
                }else{
                    timeShowTv.visibility=View.GONE
                    timeEnabled=false
                }
            }
        })
        timeShowTv= rootView.findViewById(R.id.postMainTimeShowTv) as TextView
        timeShowTv.minHeight=screenUtil!!.scale(60)
        screenUtil!!.setScaledTextSize(timeShowTv, 36f)
        timeShowTv.setOnClickListener(clickListener)

        timeVideoHeight=screenUtil!!.scale(240)
        timeVideo= rootView.findViewById(R.id.postMainTimeVideoView) as VideoView
        screenUtil!!.setSize(timeVideo,-1,timeVideoHeight)
        screenUtil!!.setMarginsScaled(timeVideo, 0, 15, 0, 0)
        // The video is addressed by an android.resource URI built from the package name and the
        // raw resource id.
        val path= "android.resource://" + ("com.wt.vote") + "/" + R.raw.time_info
        timeVideo.setVideoPath(path)
        timeVideo.setOnCompletionListener(object :MediaPlayer.OnCompletionListener{
            override fun onCompletion(mp:MediaPlayer) {
                hideTimeVideo(START_POSITION)
            }
        })

        timeVideoPreView= rootView.findViewById(R.id.postMainTimeVideoPreView)
        screenUtil!!.setSize(timeVideoPreView,-1,timeVideoHeight)
        screenUtil!!.setMarginsScaled(timeVideoPreView, 0, 15, 0, 0)
        // The preview view covers the video until the first frame renders and is hidden on
        // MEDIA_INFO_VIDEO_RENDERING_START; returning true marks each info event as handled.
        timeVideo.setOnPreparedListener (object :MediaPlayer.OnPreparedListener{
            override fun onPrepared(p0:MediaPlayer?){
                p0!!.setOnInfoListener(object :MediaPlayer.OnInfoListener{
                    override fun onInfo(p0:MediaPlayer?, p1:Int, p2:Int):Boolean{
                        if (p1==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                            timeVideoPreView.visibility= View.GONE
                        }
                        return true;
                    }
                })
            }
        })


        var spaceView= rootView.findViewById(R.id.postMain_bomSpaceView) as View
        screenUtil!!.setViewSize(spaceView,-1, 100)

        //主视图
        mainScrollView= rootView.findViewById(R.id.postMainScrollView) as NestedScrollView
        //监听输入法焦点
        mainScrollView.setOnTouchListener(object :View.OnTouchListener{
            override fun onTouch(p0: View?, event: MotionEvent): Boolean {
                //只处理按下行为
                if (event.action== MotionEvent.ACTION_DOWN){
                    val im = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    im.hideSoftInputFromWindow(rootView.windowToken, 0)
                    rootView.clearFocus()
                }
                return false
            }
        })
        //遮罩
        matchUtilView= rootView.findViewById(R.id.postMain_matchUtilView)
        // While visible during an upload, the overlay swallows every touch so the form cannot be
        // edited or submitted again.
        matchUtilView.setOnTouchListener (TouchConsumer())


        //init数据源及录入展示数据内容
        if (imageAdapter == null) {
            imageAdapter = PhotoAdapter(requireContext(), 4, true,getString(R.string.post_image_instructions))
            imageAdapter!!.listener=imageListener
        }
        if (!dataLoaded) {
            dataLoaded = true;
            val topPaths = topPicPaths
            if (topPaths != null && topPaths.size != 0) {
                if (imageAdapter!!.paths == null) {
                    imageAdapter!!.paths = ArrayList()
                }
                imageAdapter!!.paths!!.addAll(topPaths)
            }
            // The adapter receives the cover index whether or not any argument paths were present.
            imageAdapter!!.selectedIndex = iCoverPosition

        }
        recyclerView.adapter=imageAdapter


        if (voteAdapter==null){
            voteAdapter=PostInfoAdapter(requireContext())
            voteAdapter!!.listener=voteListener
        }
        postVoteInfoListView!!.adapter=voteAdapter

    }


    /**
     * -1 until an option row asks for a picture; onActivityResult reads it to know which row to
     * update.
     */
    var voteTargetIndex:Int=-1
    private var imageListener:PhotoAdapter.PhotoAdapterListener=object :PhotoAdapter.PhotoAdapterListener{

        // Launches the picker inside ModalActivity by fragment class name; the result returns
        // under PIC_REQUEST_CODE.
        override fun onAddRequested() {
            var intent:Intent=Intent()
            intent.setClass(requireActivity(),ModalActivity::class.java)
            intent.putExtra("contentFragment", ImagePickerFragment::class.java.name)
            intent.putExtra(
                "argument",
                ImagePickerFragment.createArguments(
                    "post_pic",getString(R.string.post_image_picker_local_label),
                    1,true
                )
            )
            startActivityForResult(intent, PIC_REQUEST_CODE)
        }

        // Keeps the cover pointing at the same image after a deletion. With the cover at 2,
        // deleting index 0 moves it to 1, deleting index 2 resets it to 0, and deleting index 3
        // leaves it at 2. oriPicPaths is trimmed at the same index to stay parallel.
        override fun onItemDeleted(index: Int, path: String?) {
            var currentCoverIndex=iCoverPosition
            if (currentCoverIndex == index) {
                //如果是封面项目被删除，那么要把封面移动到第一个项目上
                iCoverPosition = 0
            } else if (currentCoverIndex > index) {

                iCoverPosition--;
            }
            oriPicPaths !!.removeAt(index)
            //把当前封面索引传递给adapter
            imageAdapter !!.selectedIndex=iCoverPosition
            imageAdapter !!.notifyDataSetChanged()
        }
    }

    /**
     * Registered statically on PostContentEditFragment just before the editor opens. It stores the
     * returned text, topics and users, then renders the text with its mentions in the preview
     * view.
     */
    private val contentSubmitListener=object :PostContentEditFragment.OnSubmitListener{
        override fun onSubmit(content:String, topics:List<RObject>, atUsers:List<RPerson>) {
            this@PostMainPage.content=content
            this@PostMainPage.topics=topics
            this@PostMainPage.atUsers=atUsers
            postContentEditTv.setMentionText(this@PostMainPage.content,atUsers)
        }
    }

    private var voteListener:PostInfoAdapter.PostInfoListener=object :PostInfoAdapter.PostInfoListener{

        // Stores the row index before launching the picker, because the result arrives later in
        // onActivityResult without it.
        override fun onItemChanged(index:Int,  info:ReportItem?) {
            voteTargetIndex=index
            var intent:Intent=Intent()
            intent.setClass(requireActivity(),ModalActivity::class.java)
            intent.putExtra("contentFragment", ImagePickerFragment::class.java.name)
            intent.putExtra(
                "argument",
                ImagePickerFragment.createArguments(
                    "detailVote_pic",getString(R.string.post_vote_picker_local_label),
                    1,true
                )
            )
            startActivityForResult(intent, VOTE_PIC_REQUEST_CODE)
        }


        // Scrolls by the difference between the toggle's on-screen y and the current scroll
        // offset, and resets horizontal scroll. With the toggle at y=1200 and scrollY=300, it
        // scrolls down 900 pixels over 250 ms.
        override fun onItemFocused(edit:EditText?, index:Int) {
            val locat:IntArray=IntArray(2)
            timeToggleBtn.getLocationOnScreen(locat)
            val y=locat[1]

            //按timeToggleBtn在屏幕上的y坐标平滑滚动

            val view=mainScrollView
            val scrollX=view.scrollX
            val scrollY=view.scrollY
            val dx=0-scrollX
            val dy=y-scrollY

            view.smoothScrollBy(dx,dy,250)

        }
    }

    /**
     * Replaces each inserted chunk with the same text minus its newline characters; spans are not
     * kept, because a plain String is returned.
     */
    object NewlineStripFilter: InputFilter{
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            return source.toString().replace("\n", "")
        }

    }

    private var clickListener=object :View.OnClickListener{
        override fun onClick(view: View) {
        when (view.id) {
            R.id.navi_left_btn -> {
                requireActivity().finish()
                requireActivity().overridePendingTransition(R.anim.facade_in, R.anim.facade_in_s1)
            }

            // The button is disabled and the overlay shown first, and every failed check below
            // restores both before returning. Checks run in order: images, title, description,
            // option count, day count, then each option's text.
            R.id.postMain_naviRightBtn -> {
                naviRightBtn.isEnabled=false
                matchUtilView.visibility=View.VISIBLE
                val coverPathList= imageAdapter!!.paths
                //检查图片
                if (coverPathList == null || coverPathList!!.size == 0) {
                    screenUtil!!.showToast(getString(R.string.noPic_alert_message))
                    naviRightBtn.isEnabled=true
                    matchUtilView.visibility=View.GONE
                    return
                }
                //检查标题
                val title=postTitleEditTv.getText().toString()
                if (title.trim().isEmpty()) {
                    screenUtil!!.showToast(getString(R.string.no_tag_title_alert_message))
                    naviRightBtn.isEnabled=true
                    matchUtilView.visibility=View.GONE
                    return
                }
                //检查描述
                val content=postContentEditTv.getText().toString()
                if (content.trim().isEmpty()) {
                    screenUtil!!.showToast(getString(R.string.no_tag_content_alert_message))
                    naviRightBtn.isEnabled=true
                    matchUtilView.visibility=View.GONE
                    return
                }
                //检查投票信息
                val voteInfoList=voteAdapter!!.items
                if (voteInfoList == null || voteInfoList!!.size == 0) {
                    screenUtil!!.showToast(getString(R.string.no_opinion_alert_message))
                    naviRightBtn.isEnabled=true
                    matchUtilView.visibility=View.GONE
                    return
                }
                //封装上传数据
                val dataMap:HashMap<String,String> =HashMap<String,String>()

                val picNumsList=ArrayList<fileDataObject>()

                //标题
                dataMap.put("postQuestion", title.trim())
                //描述
                //转换为base64编码
                var descStr=""
                try {
                    // The description is UTF-8 encoded into URL-safe Base64 with no line breaks;
                    // "ab" becomes "YWI=". On an encoding error, an empty string is sent.
                    descStr = Base64.encodeToString(content.toByteArray(charset("utf-8")),Base64.URL_SAFE or Base64.NO_WRAP )
                } catch (e:UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                dataMap.put("postDesc", descStr)

                //topics/peoples
                var gson:Gson=Gson()

                // Topics and users are added as JSON fields only when non-empty, so the server
                // gets no "popularInfo" or "userInfo" key for empty lists.
                if (!topics.isEmpty()){
                    val popuInfo=gson.toJson(topics)
                    dataMap.put("popularInfo",popuInfo)
                }
                if (!atUsers.isEmpty()){
                    val userInfo=gson.toJson(atUsers)
                    dataMap.put("userInfo",userInfo)
                }



                //介绍图片
                val coverSubPaths= ArrayList<String>()
                val coverSubOriPaths= ArrayList<String>()
                val pathList=coverPathList

                //取出当前封面 iCoverPosition
                val iCoverPosition=iCoverPosition
                // For a cover above 0, the cover is moved to the front and the others keep their
                // order. With paths [a,b,c] and cover 2, the loop builds [a], then [a,b], then
                // inserts c at 0 to give [c,a,b]; the originals are reordered the same way.
                if (iCoverPosition <= 0) {
                    coverSubOriPaths.addAll(oriPicPaths!!)
                    coverSubPaths.addAll(pathList!!)
                } else {
                    //将封面移到首位
                    for (i in pathList.indices) {
                        if (iCoverPosition == i) {
                            coverSubPaths.add(0, pathList.get(i))
                            coverSubOriPaths.add(0, oriPicPaths!!.get(i))
                        } else {
                            coverSubPaths.add(pathList.get(i))
                            coverSubOriPaths.add(oriPicPaths!!.get(i))
                        }
                    }
                }


                // Display images are named myPicture1..n. Compressed originals continue the
                // numbering, but only for files that exist. With three images that all compress,
                // the names run myPicture1 to myPicture6.
                var iIndex = 0
                for (i in pathList.indices) {
                    iIndex++
                    val fileItem:fileDataObject
                    fileItem=fileDataObject("myPicture"+iIndex, "image/jpeg", coverSubPaths[i])
                    picNumsList.add(fileItem)
                }

                for (i in coverSubOriPaths.indices) {
                    //压缩原图
                    var compressedFile:File= ImageFileSaver.getInstance().saveCompressed(coverSubOriPaths[i],null,"post"+i,500)
                    if (compressedFile.exists()){
                        iIndex++
                        var oriFileItem=fileDataObject("myPicture"+iIndex, "image/jpeg",compressedFile.absolutePath )
                        picNumsList.add(oriFileItem)
                    }
                }

                /**
                 * 图文戏投票项目内容提交
                 *
                 * **/

               dataMap.put("countPostImg",iIndex.toString())

                //倒计时内容
            if ( timeToggleBtn.isChecked){
                val iDays=dayCount
                if (iDays<=0){
                    screenUtil!!.showToast(getString(R.string.no_tag_time_alert_message))
                    matchUtilView.visibility=View.GONE
                    naviRightBtn.isEnabled=true
                    return
                }else{
                    dataMap.put("day", iDays.toString())
                }
            }



                //投票内容
                var voteDataStr = "["
                var infoStr = ""
                var infoImg:String?=""
                var i = 0
                val size=voteInfoList!!.size
                while (i < size) {
                    val voteItem=voteInfoList!![i]

                    //描述
                    if (TextUtils.isEmpty(voteItem.info.trim())) {
                        screenUtil!!.showToast(getString(R.string.no_opinion_info_alert_message))
                        matchUtilView.visibility=View.GONE
                        naviRightBtn.isEnabled=true
                        return
                    }
                    //选项图片
                    infoImg = voteItem.tag
                    if (!TextUtils.isEmpty(voteDataStr) && voteDataStr.length > 3) {
                        voteDataStr = voteDataStr + ","
                    }
                    infoStr = voteItem.info.trim()
                    var eInfoStr=""
                    try {
                        //转换为base64编码
                         eInfoStr = Base64.encodeToString(infoStr.toByteArray(charset("utf-8")), Base64.URL_SAFE or Base64.NO_WRAP)
                    } catch (e:UnsupportedEncodingException) {
                        e.printStackTrace()

                    }

                    if (TextUtils.isEmpty(infoImg)) {
                        voteDataStr = voteDataStr + "{\"info\":\"" + eInfoStr + "\",\"isEncode\":1,\"countImg\":0}"
                    } else {
                        voteDataStr =voteDataStr + "{\"info\":\"" + eInfoStr + "\",\"isEncode\":1,\"countImg\":1}"
                        // An option picture is compressed under "postvote" plus the current
                        // iIndex, and the prefix ++ numbers it next. In the three-image example,
                        // the first option picture becomes myPicture7.
                        val compressedFile:File? = ImageFileSaver.getInstance().saveCompressed(infoImg!!,null, "postvote" + iIndex, 500)
                        var fileItemOpinion:fileDataObject
                        if (compressedFile!!.exists()) {
                              val compressedPath =compressedFile.absolutePath;
                            fileItemOpinion=fileDataObject("myPicture"+ ++iIndex, "image/jpeg", compressedPath)
                            picNumsList.add(fileItemOpinion)
                        }


                    }
                    if (i == voteInfoList!!.size - 1) {
                        voteDataStr = voteDataStr + "]"
                    }

                    i++
                }
                dataMap.put("opinionInfo", voteDataStr)

                // Sends the map and files under the "postnewpoticpost" op with this page as the
                // callback; onSuccess or onError then clears the overlay state.
                getWebUtil().postToServer("postnewpoticpost", dataMap, picNumsList, true, true, this@PostMainPage)
            }


            // The current text goes in the argument bundle, while topics, users and the submit
            // listener are set as static fields on the editor before it opens with a scale
            // transition from the preview view.
            R.id.postMainContentEditTv -> {
                var intent:Intent=Intent(requireActivity(),ModalActivity::class.java)
                intent.putExtra("contentFragment", PostContentEditFragment::class.java.name)
                val bundle=Bundle()
                bundle.putString("content",content)
                intent.putExtra("argument",bundle)
                PostContentEditFragment.submitListener=contentSubmitListener
                PostContentEditFragment.savedObjects=topics
                PostContentEditFragment.savedAtUsers=atUsers
                ActivityUtil.startActivityWithScale(requireActivity(),intent,postContentEditTv!!)
            }

            // A tap while the video plays, or while it is expanding, pauses it and collapses it; a
            // tap while it is visible but idle does nothing. Otherwise it shows the video, starts
            // playback, animates the height from 0 to full, and scrolls to the bottom after 100 ms
            // so the expanded video comes into view.
            R.id.postMainTimeInfoBtn ->{
                if (timeVideo!!.isPlaying){
                    timeVideo!!.pause()
                    hideTimeVideo(START_POSITION)
                }else{
                    if (isShowAnimating){
                        timeVideo!!.pause()
                        hideTimeVideo(START_POSITION)
                    }else{
                        if (timeVideo!!.visibility==View.VISIBLE){return}
                        timeVideo!!.visibility=View.VISIBLE
                        timeVideoPreView!!.visibility=View.VISIBLE
                        timeVideo!!.start()

                        if (timeVideoCtrl==null){
                            timeVideoCtrl=Viewctrl(timeVideo!!)

                        }
                        if (showAnimator==null){
                        // ObjectAnimator resolves the "Height" property name to a setter on the
                        // Viewctrl object by reflection and animates it from 0 to timeVideoHeight.
                        showAnimator=ObjectAnimator.ofInt(timeVideoCtrl,"Height",START_POSITION, timeVideoHeight)
                        showAnimator!!.setDuration(resources.getInteger(R.integer.sg_duration_long_1).toLong())
                        showAnimator!!.addListener(PostAnimatorListener(this@PostMainPage))
                        }

                        showAnimator!!.start()
                        isShowAnimating=true
                        //延迟100ms后滚动到底部
                        mainScrollView.postDelayed(object : Runnable {
                                override fun run() {
                                    mainScrollView.fullScroll(View.FOCUS_DOWN)
                                }
                            },100)
                     }
                }
            }

            // Tapping the time label reopens the day picker only while the toggle is on.
            R.id.postMainTimeShowTv -> {
               if (timeToggleBtn.isChecked){
                   showDayPicker(this@PostMainPage)
               }

            }
        }
        }
    }

    /**
     * Serves both as the collapsed height for the animators and as the state value that
     * hideTimeVideo acts on.
     */
    private val START_POSITION = 0

    @SuppressLint("ObjectAnimatorBinding")
    fun hideTimeVideo(state:Int) {
        if (state==0){
        if (timeVideoCtrl==null){
            timeVideoCtrl=Viewctrl(timeVideo!!)
        }
        if (hideAnimator==null){
            hideAnimator=ObjectAnimator.ofInt(timeVideoCtrl,"Height",timeVideoHeight,START_POSITION)
            hideAnimator!!.setDuration(resources.getInteger(R.integer.sg_duration_long_1).toLong())
            hideAnimator!!.addListener(object:Animator.AnimatorListener{

                override fun onAnimationCancel(animation:Animator?) {

                }

                override fun onAnimationEnd(animation:Animator?) {
                    timeVideo!!.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation:Animator?) {

                }

                override fun onAnimationStart(animation:Animator?) {

                }
            })
        }
        hideAnimator!!.start()
        isShowAnimating = false
    }

}

    /**
     * Returns true for every event, so the view it is attached to consumes all touches and nothing
     * beneath it receives them.
     */
    internal class TouchConsumer : View.OnTouchListener {
        override fun onTouch(p0:View?, p1:MotionEvent?):Boolean {
            return true
        }

    }

}
