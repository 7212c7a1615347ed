/*
 * A screen where the user writes a feedback description, attaches picked images and sends both to
 * the server under the op name "postopinion". onCreateView inflates the layout into rootView, and
 * onViewCreated then finds, sizes and wires the views, so that order is needed. The add-image tile
 * opens a picker activity for a result, and onActivityResult appends the returned path to the
 * adapter. The send button checks the text, blocks input with an overlay, compresses each image
 * and posts them. onSuccess or onError later clears the overlay, and onDestroy cancels the pending
 * request and clears the image saver's directory.
 */
package app.avatar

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
 * Implementing RequestCallback lets both postToServer calls pass the fragment itself, so their
 * results arrive in onSuccess and onError.
 */
class FeedbackFragment:WebBaseFragment(),WebUtil.RequestCallback {
    // view:
    private lateinit var rootView: View
    private lateinit var naviRightBtn: Button
    private lateinit var contentEditTv: EditText
    private val logTag = "ReportMainPage"
    private lateinit var matchUtilView: View
    private lateinit var imageAdapter: ImageAdapter
    /**
     * Links the startActivityForResult call in onAddClick to the check in onActivityResult.
     */
    private val pickRequestCode=116

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no intent returns here, before any extra is read.
        if(data==null) return
        if (requestCode == pickRequestCode) {
            // Only the "setpic" extra is used. A missing extra adds nothing, and each result with
            // the extra appends one path.
            data.getStringExtra("setpic")?.let {
                imageAdapter.addItem(it)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        //  toolbar
        val toobarRoot = rootView.findViewById<Toolbar>(R.id.Feedback_toolbar)
        screenUtil.setViewSize(toobarRoot, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toobarRoot)



        val naviBackBtn = rootView.findViewById<Button>(R.id.naviBackBtn)
        screenUtil.setViewSize(naviBackBtn, 72, 72)
        screenUtil.setMarginsScaled(naviBackBtn, 32, -1, 32, -1)
        naviBackBtn.setOnClickListener(clickListener)


        naviRightBtn = rootView.findViewById(R.id.Feedback_naviRightBtn)
        screenUtil.setViewSize(naviRightBtn, 120, 65)
        screenUtil.setMarginsScaled(naviRightBtn, -1, -1, 32, -1)

        screenUtil.setScaledTextSize(naviRightBtn, 28F)
        naviRightBtn.setOnClickListener(clickListener)


        val naviMidTv = rootView.findViewById<TextView>(R.id.naviMid)
        screenUtil.setScaledTextSize(naviMidTv, 36f)

        // Scaled once here and applied to the edit text below as its minimum height.
        val minHeight = screenUtil.scale(90)
        val titleDescriTv = rootView.findViewById<TextView>(R.id.Feedback_titleDescriTv)
        screenUtil.setMarginsScaled(titleDescriTv, 30, 60, 0, 0)
        screenUtil.setScaledTextSize(titleDescriTv, 28f)


        contentEditTv = rootView.findViewById<EditText>(R.id.Feedback_contentEditTv)


        screenUtil.setMarginsScaled(contentEditTv, 32, 30, 32, 0)
        screenUtil.setScaledTextSize(contentEditTv, 28f)


        contentEditTv.minHeight = minHeight

        screenUtil.setPaddingScaled(contentEditTv, 15, 5, 15, 5)
        screenUtil.setMaxLength(contentEditTv, 220)


        val recyclerView: RecyclerView =
            rootView.findViewById<RecyclerView>(R.id.FeedbackImagesRecyclerView)
        screenUtil.setViewSize(recyclerView, -1, 150)
        screenUtil.setMarginsScaled(recyclerView, 32, 50, 32, 0)

        // Lays the picked images out in one horizontal row, not reversed.
        val gridLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
            context, LinearLayoutManager.HORIZONTAL, false
        )
        recyclerView.layoutManager = gridLayoutManager






        // overlay shown while posting; it swallows all touches
        matchUtilView = rootView.findViewById(R.id.FeedbackMatchUtilView)
        // Stays hidden until a post starts, then is shown while the request runs.
        matchUtilView.setOnTouchListener(TouchBlocker)

        // imageListener is a property set when the fragment is constructed, so it already exists
        // when it is assigned here.
        imageAdapter = ImageAdapter(context, 4, true)
        imageAdapter.itemActionListener = imageListener
        recyclerView.adapter = imageAdapter

    }


    private val imageListener = object : ImageAdapter.ItemActionListener {
        override fun onAddClick() {

            // The picker fragment's class name goes in under "contentFragment" and its arguments
            // under "argument". The result comes back tagged with pickRequestCode.
            val i = Intent()
            i.setClass(
                requireActivity(),
                ModalActivity::class.java
            )
            CommonHelper.putClassNameExtra(
                ImagePickerFragment::class.java,
                i,
                "contentFragment"
            )
            i.putExtra(
                "argument",
                ImagePickerFragment.createArguments("feedback_pic",getString(R.string.send_feedback),1,true)
            )

            startActivityForResult(i,pickRequestCode)
        }

        override fun onDeleteClick(position: Int, path: String?) {

        }
    }

    object TouchBlocker
            : View.OnTouchListener {
        // Returning true marks every event as consumed, so views under the visible overlay get no
        // touches.
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, and kept in rootView for the lookups in onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_feed_back, container, false)
        return rootView
    }

    private val clickListener = View.OnClickListener { v: View? ->
        v?.let {

            when (it.id) {

                R.id.naviBackBtn -> {
                    requireActivity().finish()
                    // Called right after finish, with enter animation 0 and exit slide_down_out,
                    // so the closing activity slides down.
                    requireActivity().overridePendingTransition(0, R.anim.slide_down_out)
                }
                R.id.Feedback_naviRightBtn -> {
                    val contentStr = contentEditTv.text.toString()
                    // The blank check uses the trimmed text, so "   " is rejected, but the
                    // untrimmed contentStr is what gets posted.
                    if (contentStr.trim().isEmpty()) {
                        screenUtil.showToast(getString(R.string.description_can_not_empty))
                        return@OnClickListener
                    }
                    // The overlay and the disabled button stop a second submit until onSuccess or
                    // onError runs.
                    matchUtilView.visibility = View.VISIBLE
                    naviRightBtn.isEnabled = false
                    val postData = HashMap<String, String>()

                    postData["desc"] = contentStr

                    // here to check if pictures selected:
                     val pathList =imageAdapter.paths

                    // With no paths, picCount is "0" and the file list passed is null.
                    if(pathList==null||pathList.size==0){
                        postData["picCount"] = "0"
                        webUtil.postToServer(
                            "postopinion",
                            postData,
                            null,
                            true,
                            true,
                            this
                        )
                    }else{
                        // picCount comes from the number of selected paths, set before any
                        // compression runs.
                        postData["picCount"] = pathList.size.toString()

                        val fileDataObjectList = java.util.ArrayList<WebUtil.fileDataObject>()
                       for (i in 0 until pathList.size){

                           // Each image is compressed into a file named from its index, so index 2
                           // gives "post2". A file that does not exist afterwards adds no upload
                           // part.
                           val pathAfterConvert = ImageFileSaver.getInstance().saveCompressed(
                               pathList[i], null,
                               "post$i", 500
                           )
                           if(pathAfterConvert.exists()) {
                               val toPath =pathAfterConvert.absolutePath
                               // Part names are one-based: paths at indexes 0, 1 and 2 upload as
                               // myPicture1, myPicture2 and myPicture3, each as image/jpeg.
                               fileDataObjectList.add(
                                   WebUtil.fileDataObject(
                                       StringBuilder("myPicture")
                                           .append(i + 1)
                                           .toString(),
                                       "image/jpeg",
                                       toPath
                                   )
                               )
                           }
                       }

                        webUtil.postToServer(
                            "postopinion",
                            postData,
                            fileDataObjectList,
                            true,
                            true,
                            this@FeedbackFragment
                        )
                    }



                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same op name as both postToServer calls.
        webUtil.cancelRequests("postopinion")
        val imageFileSaver = ImageFileSaver.getInstance()
        MyApplication.instance
        // Clears the saver's private directory when the fragment is destroyed.
        imageFileSaver.clearPrivateDir()
    }

    override fun onError(
        op: String?,
        genericErrorCode: Int,
        detailErrorCode: Int,
        errorJsonMsg: String?
    ) {

        // Hides the overlay and re-enables the button so the user can retry before the error is
        // shown.
        matchUtilView.visibility = View.GONE
        naviRightBtn.isEnabled = true

        ErrorHandler.showError(genericErrorCode,  errorJsonMsg)

    }

    override fun onSuccess(op: String?, jsonString: String?) {
        // The button stays disabled here. The activity closes only when the op is "postopinion",
        // and Kotlin's nullable equals gives false for a null op.
        matchUtilView.visibility = View.GONE


        if (op.equals("postopinion")) {

            requireActivity().finish()
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val topicId = requireArguments().getString("topicId", "-1")
            val message = requireArguments().getString("reason", "")

        }
    }


}
