/*
 * Lets the user write a short answer (with at most one optional picture) for the topic whose id
 * arrives in the fragment arguments, and submits it under the "addnewanswer" operation. While the
 * user types, each edit under 200 characters sends the text as "searchsameanswer", and matching
 * answers fill a list. Tapping one of those sends "postvote" for that answer instead. Every
 * request reports back through onSuccess/onError on this fragment. A full-screen overlay view
 * swallows touches while a submit or vote is in flight. A successful submit or vote returns
 * RESULT_OK with "apiok" to the hosting ModalActivity and closes it.
 */
package app.comment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.picker.ImagePickerFragment
import app.ui.gallery.ImageAdapter
import app.util.ImageFileSaver
import com.google.gson.Gson

import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.expandTv.ExpandTextView

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DetailAddVotePage : WebBaseFragment(), WebUtil.RequestCallback {
    private val tag = DetailAddVotePage::class.java.simpleName
    private lateinit var rootView: View
    private lateinit var postVoteInfoEditTv: EditText
    private lateinit var hintTv: TextView
    /**
     * Absolute path of the compressed copy saved in onActivityResult. The upload sends this path,
     * not the path shown in the image strip. Null means no picture, so the post sends answerPic
     * "0".
     */
    private var picturePath: String? = null
    private lateinit var voteImvAdapter: ImageAdapter
    private var callback: NavigationHost? = null
    /**
     * Stays "-1" when no arguments or no "postId" entry are supplied. It is sent both as
     * topicPostId when posting and as topicId when searching.
     */
    private var topicId = "-1"
    private val picRequestCode = 120
    /**
     * The last non-null answer list from a "searchsameanswer" response. The adapter keeps its own
     * copy, so expand state is written to both.
     */
    private var searchResults: ArrayList<ContentData.SearVoteItem>? = null
    private lateinit var showListView: ListView
    private var sameAnswerAdapter: HavePostAdapter? = null
    /**
     * Overlay made visible before a post or vote. onError is the only place that hides it again,
     * because success closes the activity.
     */
    private lateinit var matchUtilView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(callback == null) callback = activity as NavigationHost?
        val Activity = requireActivity()
        Activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) // resize the layout when the keyboard shows
        // The argument key is "postId" even though the value is stored as the topic id.
        if(arguments != null) topicId = requireArguments().getString("postId", "-1")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.detail_add_vote_page, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val naviLeftBtn: Button = rootView.findViewById(R.id.closeBtn)
        screenUtil.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.close)

        screenUtil.setViewSize(naviLeftBtn, 72, 72)
        screenUtil.setMarginsScaled(naviLeftBtn, 32, 32, -1, -1)
        naviLeftBtn.setOnClickListener(clickListener)
        val naviRightBtn: Button = rootView.findViewById(R.id.postvotebtn)
        screenUtil.setViewSize(naviRightBtn, 70, 52)
        screenUtil.setMarginsScaled(naviRightBtn, -1, 32, 32, -1)
        naviRightBtn.setOnClickListener(clickListener)

        val imageRecyclerView: RecyclerView = rootView.findViewById(R.id.detailAddNewImageView)
        screenUtil.setMarginsScaled(imageRecyclerView, 32, 32, -1, 0)
        imageRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        postVoteInfoEditTv = rootView.findViewById(R.id.detailAddNewContentEditTv)
        screenUtil.setMarginsScaled(postVoteInfoEditTv, -1, -1, 32, 0)
        screenUtil.setScaledTextSize(postVoteInfoEditTv, 28f)
        // Caps input at 200 characters, so afterTextChanged can see exactly 200 and show the
        // too-long toast instead of searching.
        screenUtil.setMaxLength(postVoteInfoEditTv, 200)
        screenUtil.setPaddingScaled(postVoteInfoEditTv, 15, 5, 15, 5)
        postVoteInfoEditTv.minHeight = screenUtil.scale(100)

        hintTv = rootView.findViewById(R.id.detailAddNewHintTv)
        screenUtil.setScaledTextSize(hintTv, 28f)
        screenUtil.setMarginsScaled(hintTv,32,50,32,20)


        showListView = rootView.findViewById(R.id.detailAddNewListView)
        showListView.dividerHeight = screenUtil.scale(1)

        matchUtilView = rootView.findViewById(R.id.detailAddNew_matchUtilView)
        // The shared listener returns true for every event, so when the overlay is visible the
        // page underneath gets no taps.
        matchUtilView.setOnTouchListener(ConsumeTouchListener.instance)

        voteImvAdapter = ImageAdapter(context,1,true)
        voteImvAdapter.imageSize = 100
        voteImvAdapter.itemActionListener = picListener
        imageRecyclerView.adapter = voteImvAdapter

        postVoteInfoEditTv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Fires on every edit. Typing "abc" sends three searches ("a", "ab", "abc"), and
            // nothing here cancels earlier ones. At length 200 no search is sent and only the
            // toast appears.
            override fun afterTextChanged(s: Editable) {
                val textLength = s.toString().length
                if (textLength < 200) {
                    searchSame(s.toString())
                } else {
                    screenUtil.showToast(getString(R.string.main_inputTooLongHint))
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker that returns no Intent leaves the current picture unchanged.
        if (data == null) return
        when (requestCode) {
            picRequestCode -> {
                val getPath = data.getStringExtra("setpic")
                if (getPath != null) {
                    // The adapter shows the original path while picturePath holds the compressed
                    // copy. The item is only added when that copy actually exists on disk.
                    val getSavedFile = ImageFileSaver.getInstance().saveCompressed(getPath, null, "profile", 500)
                    if (getSavedFile.exists()) {
                        picturePath = getSavedFile.absolutePath
                        voteImvAdapter.addItem(getPath)
                    }
                }
            }
        }
    }

    private val picListener: ImageAdapter.ItemActionListener = object : ImageAdapter.ItemActionListener {
        override fun onAddClick() {
            // Opens ModalActivity hosting ImagePickerFragment by class name. The result comes back
            // to onActivityResult under picRequestCode with the chosen path in the "setpic" extra.
            val i = Intent()
            i.setClass(requireActivity(), ModalActivity::class.java)
            i.putExtra("contentFragment", ImagePickerFragment::class.java.name)
            val pickerArguments = ImagePickerFragment.createArguments("detailVote_pic", getString(R.string.plsPicImage), 1,true)
            i.putExtra("argument", pickerArguments)
            startActivityForResult(i, picRequestCode)
        }

        override fun onDeleteClick(position: Int, path: String?) {
            // Forgets the upload path so the next post sends answerPic "0". The adapter handles
            // removing its own item.
            picturePath = null

        }
    }



    /**
     * Closes the whole hosting activity with the fade-out transition rather than popping a back
     * stack, and reports the back press as handled.
     */
    override fun shouldAllowBack(): Boolean {
        val activity = requireActivity()
        activity.finish()
        activity.overridePendingTransition(R.anim.trans_no_animation, R.anim.fade_out)
        return true
    }


    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.postvotebtn -> {
                val sendString: String = postVoteInfoEditTv.text.toString()
                if (sendString.trim().isEmpty()) { //检查是否空格或空
                    screenUtil.showToast(getString(R.string.wantMoreInfo))
                    return@OnClickListener
                }

                // block further input while the request runs
                matchUtilView.visibility = View.VISIBLE
                // The text goes out as UTF-8 bytes in URL-safe Base64 without line breaks. For
                // example, "hi" (bytes 0x68 0x69) becomes "aGk=". isEncode "1" travels alongside
                // it.
                val postMap = HashMap<String, String>()
                postMap["topicPostId"] = topicId
                var encodeString: String
                var encodedBytes: ByteArray
                try {
                    encodedBytes = sendString.toByteArray(Charset.forName("utf-8"))
                    encodeString = Base64.encodeToString(encodedBytes, Base64.NO_WRAP or Base64.URL_SAFE)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    encodeString = ""
                }
                postMap["answerInfo"] = encodeString
                postMap["isEncode"] = "1"
                val filePathObjects = ArrayList<WebUtil.fileDataObject>()
                // Only one picture is uploaded, under the part name "myPicture1" with an
                // image/jpeg content type, and answerPic tells the server whether it is present.
                if(picturePath == null) postMap["answerPic"] = "0" else{
                    postMap["answerPic"] = "1"
                    val pictureFile = WebUtil.fileDataObject("myPicture1", "image/jpeg", picturePath!!)
                    filePathObjects.add(pictureFile)
                }
                // Both "addnewanswer" and "postvote" successes end in onSuccess closing the modal.
                // Failures come back to onError.
                webUtil.postToServer("addnewanswer", postMap, filePathObjects,true,true, this)
            }
            R.id.closeBtn -> {
                requireActivity().finish()
                requireActivity().overridePendingTransition(R.anim.trans_no_animation, R.anim.fade_out)
            }
        }
    }


    private fun searchSame(text: String?) {
        // Blank or whitespace-only text hides the results and hint without contacting the server.
        if(text.isNullOrEmpty() || text.trim().isEmpty()) {
            showListView.visibility = View.GONE
            hintTv.visibility = View.GONE
        }
        else{
            val map: Map<String, String> = HashMap()
                (map as HashMap<String, String>)["topicId"] = topicId
                map["searchWord"] = text
                webUtil.postToServer("searchsameanswer", map, null, true,true,this)
        }
    }

    /**
     * On success the "apiok" extra and RESULT_OK go to the caller before the ModalActivity
     * finishes.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        if(aOp == "addnewanswer" || aOp == "postvote"){
            val returnIntent = Intent()
            returnIntent.putExtra("apiok",true)
            (activity as ModalActivity).setResult(Activity.RESULT_OK, returnIntent)
            (activity as ModalActivity).finish()
        }
        else if(aOp == "searchsameanswer"){
            // A search reply can arrive after the user has cleared the field. Checking the current
            // text keeps stale results from reappearing over an empty input.
            if (postVoteInfoEditTv.text.toString().trim().isEmpty()) return
            val sameVoteResult: ResultData.getSameVoteResult = Gson().fromJson(aJSONString,ResultData.getSameVoteResult::class.java)
            searchResults = sameVoteResult.iAnswerList
            if(searchResults == null || searchResults?.size == 0) {
                showListView.visibility = View.GONE
                hintTv.visibility = View.GONE
            }else {
                // The adapter and its listeners are created once on the first non-empty result and
                // then reused for later searches.
                if(sameAnswerAdapter == null){
                    sameAnswerAdapter = HavePostAdapter(requireContext())
                    sameAnswerAdapter?.itemClickListener= answerClickListener
                    sameAnswerAdapter?.expandListener= expandListener
                }
                // Contents are replaced rather than appended, so the list shows only the newest
                // search's matches.
                sameAnswerAdapter!!.items.clear()
                if (searchResults != null) sameAnswerAdapter!!.items.addAll(searchResults!!)
                sameAnswerAdapter?.notifyDataSetChanged()
                showListView.adapter = sameAnswerAdapter
                showListView.visibility = View.VISIBLE
                hintTv.visibility = View.VISIBLE
            }

        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        // Only a failed vote re-enables the input, because only the vote path disables it.
        if(aOp == "postvote") postVoteInfoEditTv.isEnabled = true
        ErrorHandler.showError(genericErrorCode,errorJsonMsg)
    }




    /**
     * Voting for an existing answer disables the input and shows the overlay. The chosen answer's
     * iAnswerId is then sent as "postvote".
     */
    private val answerClickListener: HavePostAdapter.ItemClickListener = object : HavePostAdapter.ItemClickListener {
        override fun onItemClick(itemData: ContentData.SearVoteItem) {
            val ansIdString = itemData.iAnswerId
            matchUtilView.visibility = View.VISIBLE
            postVoteInfoEditTv.isEnabled = false
            val map: Map<String, String> = HashMap()
            (map as HashMap<String, String>)["answerId"] = ansIdString
            webUtil.postToServer("postvote", map, null,true,true,this@DetailAddVotePage)
        }
    }




    /**
     * The position comes from the adapter and indexes the same order in both lists, because the
     * adapter items are filled with addAll from searchResults.
     */
    private val expandListener: ExpandTextView.OnExpandListener = object : ExpandTextView.OnExpandListener {
        override fun onExpandChanged(position: Int, isOpen: Boolean) {
            searchResults!![position].isOpen = isOpen
            sameAnswerAdapter!!.items[position].isOpen = isOpen
            sameAnswerAdapter!!.notifyDataSetChanged()
        }
    }


    /**
     * Clears ImageFileSaver's private directory, which removes the compressed picture saved for
     * this page once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val fileSaver = ImageFileSaver.getInstance()
        MyApplication.instance
        fileSaver.clearPrivateDir()
    }

    // Swallows every touch so the overlay blocks the page underneath
    class ConsumeTouchListener : View.OnTouchListener {
        /**
         * Returning true marks every touch as consumed, whatever the view or event.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }

        companion object {
            val instance = ConsumeTouchListener()
        }
    }

}
