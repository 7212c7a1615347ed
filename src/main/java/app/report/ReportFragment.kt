/*
 * Lets the user file a report on a topic or a user by picking a reason, optionally typing detail
 * text and attaching at least one image, then posting it as a multipart request. onCreate reads
 * the topic or user id, the preset reason and the report type from the arguments. onCreateView
 * inflates rootView, and onViewCreated then sizes and wires the views, so it depends on that
 * order. A tap on the right toolbar button checks the input, raises a touch-blocking overlay,
 * compresses the images and posts them. onSuccess finishes the host activity, onError lowers the
 * overlay again, and onDestroy cancels the pending posts and clears the saved image files.
 */
package app.report

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.picker.ImagePickerFragment
import app.ui.gallery.ImageAdapter
import app.util.ElevationHelper
import app.util.ImageFileSaver
import app.util2.CommonHelper
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

/**
 * Acts as the callback for its own posts, so onSuccess and onError receive the results of
 * postToServer.
 */
class ReportFragment:WebBaseFragment(),WebUtil.RequestCallback {


    private lateinit var rootView:View
    private lateinit var naviRightBtn:Button
    private lateinit var reasonTitleShowTv:TextView
    private lateinit var reasonDetailDescriTv:TextView
    private lateinit var reasonDetailEditTv:EditText
    private lateinit var imageAdapter:ImageAdapter
    private lateinit var matchUtilView:View

    /**
     * Sent as "topicId" or as "uid" depending on reportType, and stays "-1" when the arguments do
     * not supply it.
     */
    private var topicId="-1"
    private var reason=""
    /**
     * Only the value 1 makes this a user report; any other value reports a topic.
     */
    private var reportType=0
    /**
     * The two request codes tell onActivityResult whether a result came from the image picker or
     * from the reason chooser.
     */
    private val picRequestCode=115
    private val reasonRequestCode=116
    private var pageTag="ReportMainPage"


    /**
     * Hides the overlay and re-enables the submit button so the user can send again, then passes
     * the error codes to ErrorHandler.
     */
    override fun onError(
        aOp: String?,
        genericErrorCode: Int,
        detailErrorCode: Int,
        errorJsonMsg: String?,
    ) {
        matchUtilView.visibility=View.GONE
        naviRightBtn.isEnabled=true
        ErrorHandler.showError(genericErrorCode,errorJsonMsg)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView.visibility=View.GONE
        // Only the two report operations close the screen; equals is called on a nullable String,
        // so a null aOp just does not match.
        if (aOp.equals("postreportinfo") || aOp.equals("postreportuser")) {
           requireActivity().finish()
        }
            }

    private var callback: NavigationHost? = null

    /**
     * Called from onViewCreated and after a reason result, so the label and its hint always follow
     * the current reason field.
     */
    fun showReason(){
        reasonTitleShowTv.text=reason
        // The fourth report reason gets the first description text; every other reason, including
        // an empty one, gets the second.
        val resId= if(reason==getString(R.string.report_reason_4))R.string.report_detail_descri_1 else R.string.report_detail_descri_2
        reasonDetailDescriTv.text=getString(resId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data, such as a cancelled picker, is ignored.
        data?:return
        if (requestCode == picRequestCode) {
            val value = data.getStringExtra("setpic")
            value?:return
            // Each picked image is appended to the adapter, whose paths list is read later at
            // submit time.
            imageAdapter.addItem(value)
        }
        else if (requestCode == reasonRequestCode) {
            val value = data.getStringExtra("reason")
            value?:return
            reason=value
            showReason()
        }
    }


    /**
     * Adapter callbacks: the add action opens the picker, and delete requests do nothing here.
     */
    private val picListener=object : ImageAdapter.ItemActionListener {

        //perform addClick event
        override fun onAddClick() {
            val intent =Intent()
            intent.setClass(requireActivity(),ModalActivity::class.java)
            // ModalActivity is told by class name which fragment to host, and the picker arguments
            // go under "argument".
            CommonHelper.putClassNameExtra(ImagePickerFragment::class.java, intent, "contentFragment")

            intent.putExtra("argument",ImagePickerFragment.createArguments(
                "report_pic",
                getString(R.string.image_picker_title_1),
                1,
                true))
            // The result comes back through onActivityResult with picRequestCode.
            startActivityForResult(intent,picRequestCode)
        }

        override fun onDeleteClick(position: Int, path: String?) {

        }

    }




    /**
     * The lint rule is suppressed because TouchBlocker consumes touches without calling
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //toolbar
        val naviBar=rootView.findViewById<Toolbar>(R.id.ReportMain_toolbar)
        getScreenUtil().setViewSize(naviBar,-1,110)
        ElevationHelper(screenWidth).applyElevationAlt(naviBar)

        //leftBtn
        val naviLeftBtn=rootView.findViewById<Button>(R.id.ReportMain_naviLeftBtn)
        getScreenUtil().apply {
            setViewSize(naviLeftBtn,72,72)
            setMarginsScaled(naviLeftBtn,32,-1,32,-1)
        }

        naviLeftBtn.setOnClickListener(clickListener)

        //rightBtn
        naviRightBtn=rootView.findViewById(R.id.ReportMain_naviRightBtn)
        getScreenUtil().apply {
            setViewSize(naviRightBtn,120,65)
            setMarginsScaled(naviRightBtn,-1,-1,32,-1)
            setScaledTextSize(naviRightBtn,30f)
        }
        naviRightBtn.setOnClickListener(clickListener)

        //navi mid text
        val naviMidTv=rootView.findViewById<TextView>(R.id.ReportMain_naviMidTv)
        getScreenUtil().apply {
            setScaledTextSize(naviMidTv,36f)
        }

        // One scaled minimum height is shared by the reason label, description and edit field so
        // that they line up.
        val commonMinHeight=getScreenUtil().scale(90)

        //reason title
        val reasonTitle=rootView.findViewById<View>(R.id.ReportMain_ReasonTitleLayout)
        getScreenUtil().apply {
            setMarginsScaled(reasonTitle,0,50,0,0)
        }

        //reason title description
        val reasonTitleDescriTv=rootView.findViewById<TextView>(R.id.ReportMain_ReasonTitleDescriTv)
        getScreenUtil().apply {
            setMarginsScaled(reasonTitleDescriTv,30,0,0,0)
            setScaledTextSize(reasonTitleDescriTv,28f)
            reasonTitleDescriTv.minHeight=commonMinHeight
        }

        //reason title text
        reasonTitleShowTv=rootView.findViewById<TextView>(R.id.ReportMain_ReasonShowTv)

        getScreenUtil().apply {
            setMarginsScaled(reasonTitleShowTv,15,0,30,0)
            setScaledTextSize(reasonTitleShowTv,28f)
            reasonTitleShowTv.minHeight=commonMinHeight
            reasonTitleShowTv.minWidth=scale(150)
        }

        reasonTitleShowTv.setOnClickListener(clickListener)

        reasonDetailDescriTv=rootView.findViewById(R.id.ReportMain_ReasonDetailDescriTv)
        getScreenUtil().apply {
            setMarginsScaled(reasonDetailDescriTv,30,15,0,0)
            reasonDetailDescriTv.minHeight=commonMinHeight
            setScaledTextSize(reasonDetailDescriTv,28f)
        }

        reasonDetailEditTv=rootView.findViewById(R.id.ReportMain_ReasonDetailEditTv)
        getScreenUtil().apply {
            setMarginsScaled(reasonDetailEditTv,32,-1,32,0)
            setScaledTextSize(reasonDetailEditTv,28f)
            reasonDetailEditTv.minHeight=commonMinHeight
            setPaddingScaled(reasonDetailEditTv,15,5,15,5)
            setMaxLength(reasonDetailEditTv,230)
        }


        //pic uploader
        //recyclerview
        val imageIconList=rootView.findViewById<RecyclerView>(R.id.ReportMainImagesRecyclerView)
        getScreenUtil().apply {
            setViewSize(imageIconList,-1,150)
            setMarginsScaled(imageIconList,32,15,32,0)
        }

        // A horizontal list is used, so the attached images sit in a single scrolling row.
        imageIconList.layoutManager=LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false)

        matchUtilView=rootView.findViewById(R.id.ReportMainMatchUtilView)
        // The overlay is shown only while a post is in flight, and it swallows every touch so
        // nothing can be changed meanwhile.
        matchUtilView.setOnTouchListener(TouchBlocker)

        imageAdapter= ImageAdapter(context, 4,true)
        imageAdapter.itemActionListener=picListener
        imageIconList.adapter=imageAdapter
        // Shows the reason that came in the arguments, or an empty label with the second
        // description.
        showReason()


    }

    /**
     * Handles the reason label and both toolbar buttons, told apart by view id.
     */
    private val clickListener=object: View.OnClickListener {
        override fun onClick(view: View?) {
            view?:return

            when(view.id){

                R.id.ReportMain_ReasonShowTv->{
                    // Tapping the reason label goes back through the host activity, the same as
                    // the left button.
                    callback!!.goBack()
                }

                R.id.ReportMain_naviRightBtn->{
                // Checks run in order and stop at the first failure: a blank reason label, then a
                // missing detail text when the fourth reason is chosen, then no images.
                val content=reasonTitleShowTv.text.toString()
                val reasonLength=content.trim().length
                if(reasonLength==0){
                    getScreenUtil().showToast(getString(R.string.report_error_1))
                    return
                }

                val detailContent=reasonDetailEditTv.text.toString()
                if(reason==getString(R.string.report_reason_4)&&detailContent.trim().isEmpty()){
                    getScreenUtil().showToast(getString(R.string.report_error_8))
                    return
                }

                val paths= imageAdapter.paths
                if(paths==null||paths.isEmpty()){
                    getScreenUtil().showToast(getString(R.string.report_error_2))
                    return
                }



                // The overlay and the disabled button stay on until onSuccess or onError answers.
                matchUtilView.visibility=View.VISIBLE
                naviRightBtn.isEnabled=false

                // For two images this gives picCount "2"; the id key is added below once the
                // report type is known.
                val params= hashMapOf(
                    "reason" to content,
                    "desc" to detailContent,
                    "picCount" to paths.size.toString() ,
                )


                // Each image is compressed into a file named from "report" and its index; an image
                // whose file does not exist is left out, and the part names myPicture1, myPicture2
                // and so on follow the path position.
                val files= ArrayList<WebUtil.fileDataObject>()
                for(i in paths.indices){
                    val path=ImageFileSaver.getInstance()
                        .saveCompressed(paths[i], null, CommonHelper.concatInt("report",i),500 )
                        .takeIf {  it.exists() }?.let { it.absolutePath }?:continue
                        files.add(WebUtil.fileDataObject("""myPicture${i+1}""","""image/jpeg""",path))
                }

                // For example, reportType 1 with topicId "42" sends uid=42 as "postreportuser",
                // while reportType 0 sends topicId=42 as "postreportinfo".
                val aop=if(reportType==1) {
                    params["uid"]=topicId
                    "postreportuser"
                } else {
                    params["topicId"]=topicId
                    "postreportinfo"
                }
                getWebUtil().postToServer(aop, params,files, true,true,this@ReportFragment)
            }

                R.id.ReportMain_naviLeftBtn->{
                    callback!!.goBack()
                }
            }
        }
    }

    /**
     * Runs before the view exists, so the values read here are ready when onViewCreated calls
     * showReason.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            // The host activity must implement NavigationHost, because the click handler calls
            // goBack on it.
            callback = activity as NavigationHost?
        }

        if (arguments != null) {
            // Missing keys fall back to "-1", an empty reason and the topic report type.
            topicId=requireArguments().getString("topicId","-1")
            reason=requireArguments().getString("reason","")
            reportType=requireArguments().getInt("reportType",0)
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View{
        // rootView is kept because onViewCreated looks up every view through it instead of the
        // view parameter.
        rootView = inflater.inflate(
            R.layout.report_main_page,
            container,
            false
        )

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any pending postreportinfo or postreportuser request is cancelled when the fragment is destroyed.
        getWebUtil().cancelRequests("postreportinfo")
        getWebUtil().cancelRequests("postreportuser")
        // The compressed copies made at submit time are removed by clearing the saver's private
        // directory.
        val pictureUtils=ImageFileSaver.getInstance()
        MyApplication.instance
        pictureUtils.clearPrivateDir()
    }

    // Consumes every touch so the overlay blocks input underneath it
    private object TouchBlocker:View.OnTouchListener{
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
          return true
        }

    }
}
