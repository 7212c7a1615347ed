/*
 * Lets the user pick images from album buckets shown in a three-column grid, or take a new photo
 * with the system camera, and then hands the chosen paths on. onCreate reads the options that
 * createArguments packs, and onCreateView builds and sizes the views. Permission results come back
 * through PermissionUtil to onGranted or onDenied. Code 2 loads the album, and code 3 starts the
 * camera, which writes into a FileProvider file whose path is kept in cameraImagePath. That path
 * survives instance-state saving, and once the file holds data, confirmSelection sends the paths
 * to a crop screen or back to the hosting ModalActivity, depending on fromWhere.
 */
package app.picker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.ui2.CommonAlertDialog
import app.ui2.SpacingDecoration
import app.util.ElevationHelper
import app.util.ImageFileSaver
import app.util.Logger
import app.util.PermissionUtil
import app.util.PermissionUtil.PermissionGrant
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.album.AlbumContentData.PhotoUpImageBucket
import com.wt.vote.album.AlbumContentData.PhotoUpImageItem
import com.wt.vote.rootContainer.ModalActivity
import java.io.File
import java.util.Objects

class ImagePickerFragment : WebBaseFragment(), PermissionGrant {

    /**
     * Tag for every Logger call in this fragment.
     */
    @JvmField var logTag: String = ImagePickerFragment::class.java.simpleName
    /**
     * Stays 0 until onCreateView sets it. Because the popup is shown with Gravity.BOTTOM, this
     * offset counts upward from the window's bottom edge.
     */
    var popupYOffset = 0
    /**
     * onCreate overrides this from the "maxcount" argument. confirmSelection copies at most this
     * many selected paths.
     */
    @JvmField var maxCount = 1 // 最大选择数量，默认1张
    /**
     * When false, onCreateView hides cameraButton.
     */
    var canCamera = false
    /**
     * Set once a denial comes with no rationale to show. This stops onResume from asking for
     * storage again, and nothing in this class resets it.
     */
    var permissionDenied = false
    /**
     * One listener instance is shared by cameraButton and myCatalog.
     */
    var cameraClickListener: View.OnClickListener = CameraClickListener(this)

    lateinit var doneText: TextView
    lateinit var cameraButton: Button
    lateinit var cameraIcon: ImageView
    lateinit var bucketNameView: TextView
    lateinit var imageGrid: RecyclerView

    /**
     * Built on the first showBucketPopup call and reused after that.
     */
    @JvmField var bucketPopup: PopupWindow? = null
    @JvmField var bucketAdapter: BucketAdapter? = null
    /**
     * List handed to BucketAdapter when the popup is first built.
     */
    @JvmField var buckets: List<PhotoUpImageBucket>? = null
    /**
     * refreshImageGrid dereferences this with !!, so it must be set before that call.
     */
    @JvmField var currentBucket: PhotoUpImageBucket? = null
    /**
     * Replaced with a new empty list each time onGranted gets code 2. It is handed to
     * PhotoAdapter, and confirmSelection reads the picked paths from it.
     */
    @JvmField var selectedItems: ArrayList<PhotoUpImageItem>? = null
    @JvmField var imageAdapter: PhotoAdapter? = null

    var fromWhere: String? = null   // 接收上级页面传过来的值
    var naviTitle: String? = null
    /**
     * Non-null means a camera capture is pending or finished. confirmSelection gives it priority
     * over grid picks, and onSaveInstanceState stores it under "cameraImg".
     */
    @JvmField var cameraImagePath: String? = null


    companion object {
        const val NONE = 0

        @JvmStatic
        fun createArguments(fromWhere: String?, naviTitle: String?, maxCount: Int, canCamera: Boolean): Bundle {
            val args = Bundle()
            args.putString("fromwhere", fromWhere)
            args.putString("naviTitle", naviTitle)
            args.putInt("maxcount", maxCount)
            args.putBoolean("isCanCamera", canCamera)
            return args
        }
    }


    /**
     * Disables doneText so repeated taps cannot route twice. Only the empty-selection return
     * enables it again.
     */
    fun confirmSelection() {
        doneText.isEnabled = false
        val imgPath = ArrayList<String?>()

        val realPath: String?
        if (cameraImagePath != null) {
            imgPath.add(cameraImagePath)
            realPath = cameraImagePath
        } else {
            // With no camera photo and no picks, it shows a toast and lets the user try again.
            if (selectedItems == null || selectedItems!!.size == 0) {
                screenUtil.showToast(getString(R.string.vpn_message_select))
                doneText.isEnabled = true
                return
            }
            realPath = selectedItems!![0].imagePath
            // Copies selections in order up to maxCount. For example, with maxCount 3 and two
            // picks, i=0 and i=1 are added and the loop breaks at i=2.
            for (i in 0 until maxCount) {
                if (i >= selectedItems!!.size) break
                imgPath.add(selectedItems!![i].imagePath)
            }
        }
        // The !! throws if no "fromwhere" argument was given. The path list is stored under a key
        // equal to the fromWhere value itself, and post_pic uses a non-square crop.
        if (fromWhere!!.equals("post_pic", ignoreCase = true)) {
            val navigationHost = requireActivity() as NavigationHost
            val navigationUtil = ImageCropFragment()
            val args = Bundle()
            args.putString("fromwhere", fromWhere)
            args.putBoolean("isSquare", false)
            args.putStringArrayList(fromWhere, imgPath)
            navigationUtil.arguments = args
            navigationHost.switchFragment(navigationUtil, true, true)
        } else if (fromWhere.equals("account_setPage", ignoreCase = true)) {
            val navigationHost = requireActivity() as NavigationHost
            val navigationUtil = ImageCropFragment()
            val args = Bundle()
            args.putString("fromwhere", fromWhere)
            args.putBoolean("isSquare", true)
            args.putStringArrayList(fromWhere, imgPath)
            navigationUtil.arguments = args
            navigationHost.switchFragment(navigationUtil, true, true)
            Logger.log(logTag, "____selComplete__passResultBack____$realPath")
        } else if (fromWhere.equals("detailVote_pic", ignoreCase = true)
            || fromWhere.equals("report_pic", ignoreCase = true)
            || fromWhere.equals("feedback_pic", ignoreCase = true)
        ) {
            Logger.log(logTag, "____selComplete__passResultBack____$realPath")
            val intent = Intent()
            intent.putExtra("setpic", realPath)
            intent.putExtra("selDefaultAvaId", "-1")
            val modalActivity = requireActivity() as ModalActivity
            modalActivity.setResult(Activity.RESULT_OK, intent)
            modalActivity.finish()
        }
        // Cleared after every route so a later tap falls back to the grid selection.
        cameraImagePath = null
    }


    /**
     * The first call creates PhotoAdapter, attaches its select callback and sets it on the grid.
     * Later calls swap in the current bucket's images and selection, then redraw.
     */
    fun refreshImageGrid() {
        if (imageAdapter != null && imageGrid.adapter != null) {
            imageAdapter!!.items = currentBucket!!.imageList
            imageAdapter!!.selectedItems = selectedItems
            imageAdapter!!.notifyDataSetChanged()
        } else {
            imageAdapter = PhotoAdapter(currentBucket!!.imageList, requireActivity())
            imageAdapter!!.selectedItems = selectedItems
            imageAdapter!!.selectCallback = PickerCallbackImpl(this)
            imageGrid.adapter = imageAdapter
        }
    }


    /**
     * The popup is built on the first call whatever isShow is. When isShow is true, the popup is
     * shown. When it is false, only the bucket label is updated and an open popup is not
     * dismissed.
     */
    fun showBucketPopup(isShow: Boolean) {
        if (bucketPopup == null) {
            val listView = ListView(requireActivity())
            listView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            listView.selector = ColorDrawable(Color.TRANSPARENT)
            listView.setBackgroundResource(R.drawable.list_item_background)
            listView.divider = null
            listView.dividerHeight = 0
            // The current bucket id is fixed when the adapter is created, and it is "" when no
            // bucket is chosen yet.
            bucketAdapter = BucketAdapter(requireContext(), if (currentBucket == null) "" else currentBucket!!.bucket_ID, buckets)
            listView.adapter = bucketAdapter
            listView.onItemClickListener = BucketItemClickListener(this)
            // Width is screenWidth and the popup is focusable. Being outside-touchable lets a tap
            // elsewhere close it.
            bucketPopup = PopupWindow(listView, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            bucketPopup!!.isOutsideTouchable = true
        }
        if (isShow) {
            bucketPopup!!.showAtLocation(bucketNameView, Gravity.BOTTOM, 0, popupYOffset)
        } else {
            bucketNameView.text = if (currentBucket != null) currentBucket!!.bucketName else ""
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pickerfragment_layout, container, false)
        val title = view.findViewById<TextView>(R.id.center_textView)
        screenUtil.setScaledTextSize(title, 36f)
        title.text = naviTitle
        val colorView = view.findViewById<View>(R.id.back_framelayout)
        screenUtil.setSize(colorView, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        val elevationHelper = ElevationHelper(screenWidth)
        elevationHelper.applyElevation(colorView)
        doneText = colorView.findViewById(R.id.rightTitle)
        screenUtil.setMargins(doneText, -1, -1, 30, -1)
        screenUtil.setScaledTextSize(doneText, 36f)
        val rawId = R.drawable.radio_check
        val drawable = app.image.ImageLoader.getSizedDrawable(requireContext(), rawId, screenUtil.scale(20), screenUtil.scale(38))
        doneText.setCompoundDrawables(null, null, drawable, null)
        doneText.compoundDrawablePadding = 15
        // Taps on the done text go to RetryClickListener, which gets this fragment.
        doneText.setOnClickListener(RetryClickListener(this))
        val backButton = colorView.findViewById<Button>(R.id.left_button)
        screenUtil.setSize(backButton, 72, 72)
        screenUtil.setMargins(backButton, 32, -1, -1, -1)
        screenUtil.setDrawableBackground(requireContext(), backButton, R.drawable.back)
        backButton.setOnClickListener(BackClickListener(this))
        imageGrid = view.findViewById(R.id.image_grid)
        screenUtil.setMargins(imageGrid, -1, 32, -1, -1)
        // Three images per row.
        val layoutManager = GridLayoutManager(requireContext(), 3)
        imageGrid.layoutManager = layoutManager
        val itemSpacing = screenUtil.scale(20)
        val spacingDecoration = SpacingDecoration(0, 0, 0, itemSpacing)
        imageGrid.addItemDecoration(spacingDecoration)
        val catalog = view.findViewById<View>(R.id.catalog_frame)
        screenUtil.setSize(catalog, ViewGroup.LayoutParams.MATCH_PARENT, 180)
        cameraButton = view.findViewById(R.id.cameraButton)
        screenUtil.setSize(cameraButton, 66, 65)
        screenUtil.setMargins(cameraButton, 100, -1, -1, -1)
        cameraButton.setOnClickListener(cameraClickListener)
        // Computed here once screenUtil scaling is available, because showBucketPopup reads it
        // later.
        popupYOffset = screenUtil.scale(110 + 22)
        val myCatalog = view.findViewById<View>(R.id.myCatalog)
        screenUtil.setSize(myCatalog, ViewGroup.LayoutParams.MATCH_PARENT, 85)
        screenUtil.setMargins(myCatalog, -1, -1, 50, -1)
        // myCatalog keeps the camera listener even when cameraButton is hidden.
        myCatalog.setOnClickListener(cameraClickListener)
        cameraIcon = view.findViewById(R.id.cameraIcon)
        screenUtil.setSize(cameraIcon, 66, 65)
        screenUtil.setMargins(cameraIcon, 10, -1, -1, -1)
        bucketNameView = view.findViewById(R.id.catalog_text)
        screenUtil.setScaledTextSize(bucketNameView, 28f)
        bucketNameView.minWidth = screenUtil.scale(100)
        bucketNameView.maxWidth = screenUtil.scale(200)
        screenUtil.setMargins(bucketNameView, 15, -1, -1, -1)
        val triangle = view.findViewById<ImageView>(R.id.triangle)
        screenUtil.setSize(triangle, 30, 30)
        screenUtil.setMargins(triangle, 15, -1, 15, -1)
        doneText.isEnabled = true
        // Builds the popup early and sets the label, which stays empty while currentBucket is
        // null.
        showBucketPopup(false)
        screenUtil.setDrawableBackground(requireContext(), cameraIcon, R.drawable.camera_black)
        screenUtil.setDrawableBackground(requireContext(), cameraButton, R.drawable.camera)
        if (!canCamera) {
            cameraButton.visibility = View.GONE
        }
        Logger.log(logTag, "onCreateView===")
        return view
    }


    /**
     * Code 2 is the storage check that onResume starts. Code 3 opens the camera.
     */
    override fun onGranted(requestCode: Int) {
        if (requestCode == 2) { // 开启获取部分相册文件显示
            // Any picks made before this are dropped whenever a code-2 grant arrives.
            selectedItems = ArrayList()
            val imageLoader = ImageLoader()
            val context: Context = requireActivity()
            // The context and content resolver are only filled in if the loader does not already
            // have them.
            if (imageLoader.context == null) {
                imageLoader.context = context
                imageLoader.contentResolver = context.contentResolver
            }
            imageLoader.callback = TabCallbackImpl(this)
            imageLoader.run() // 调起加载器执行任务
        } else if (requestCode == 3) {
            // Hides the grid and closes the bucket popup while the camera is open, and swaps in
            // the pressed icons. A cancelled capture restores them in onActivityResult.
            imageGrid.visibility = View.GONE
            bucketPopup?.dismiss()
            screenUtil.setDrawableBackground(requireContext(), cameraIcon, R.drawable.camera_block)
            screenUtil.setDrawableBackground(requireContext(), cameraButton, R.drawable.camera_press)

            // calling system camera
            val fileSaver = ImageFileSaver.getInstance()
            Objects.requireNonNull(fileSaver)

            val context = MyApplication.instance
            val dirPath: File = fileSaver.storageDir
            Logger.log(fileSaver.tag, "________extDir___________$dirPath")

            // The timestamp gives each capture a new file name. Any existing file with that name
            // is deleted first.
            val imgSource = File(dirPath, "imgxxx" + System.currentTimeMillis() + ".jpg")
            if (imgSource.exists()) imgSource.delete()

            val photoURI: Uri
            // The authority string has to match the FileProvider declared for the app, or
            // getUriForFile throws.
            photoURI = FileProvider.getUriForFile(context, "com.wt.vote.myfileprovider", imgSource)
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) // 让相机可写入输出文件
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            cameraIntent.putExtra("froCameraPic", imgSource.absolutePath)  // 存放完整的临时文件地址
            // Ends up equal to imgSource.absolutePath. It is set before the launch so
            // onSaveInstanceState can keep it if the fragment is recreated during capture.
            cameraImagePath = cameraIntent.getStringExtra("froCameraPic")

            // Launched from the activity with request code 526, which onActivityResult checks.
            requireActivity().startActivityForResult(cameraIntent, 526)
        }
    }

    @SuppressLint("InlinedApi")
    override fun onDenied(requestCode: Int) {
        if (requestCode == 2) {
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
            if (!shouldShow) {
                Logger.log(logTag, "granterFailed===shouldShowRequestPermissionRationale")
                permissionDenied = true
                // There is no cancel text, so the single button leaves the screen. Confirming
                // finishes the host activity with a fade.
                val dialog = CommonAlertDialog(requireActivity(), false, getString(R.string.permission_title), getString(R.string.permission_explan_storage), null, getString(R.string.permission_cancel))
                dialog.listener = object : CommonAlertDialog.AlertClickListener {
                    override fun onConfirm() { // away from here
                        requireActivity().finish()
                        requireActivity().overridePendingTransition(R.anim.fade_out_medium, R.anim.hold)
                    }

                    override fun onCancel() {}
                }
                dialog.show()
            }
        } else if (requestCode == 3) {
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA)
            if (!shouldShow) {
                permissionDenied = true
                Logger.log(logTag, "granterFailed===CAMERA")
                // For the camera, the confirm button opens this app's system settings page instead
                // of closing the screen.
                val dialog = CommonAlertDialog(requireActivity(), false, getString(R.string.permission_title), getString(R.string.permission_explan_camera), getString(R.string.permission_cancel), getString(R.string.go_settings))
                dialog.listener = object : CommonAlertDialog.AlertClickListener {
                    override fun onConfirm() {
                        // open this app's system settings page
                        val context = requireContext()

                        val intent = Intent()
                        // NEW_TASK is needed because startActivity is called on a plain context.
                        // The "package" URI points the details page at this app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        context.startActivity(intent)
                    }

                    override fun onCancel() {

                    }
                }
                dialog.show()
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Hands the result to PermissionUtil with this fragment as the PermissionGrant receiver,
        // before the base class sees it.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    override fun onResume() {
        super.onResume()
        Logger.log(logTag, "onResume")
        // Runs on every resume, including the return from the camera or from settings, until a
        // permanent denial sets permissionDenied.
        if (!permissionDenied) {
            Logger.log(logTag, "==== checkPermission===")
            PermissionUtil.checkPermission(this, 2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), false)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result counts only if the file exists and is non-empty. An OK result with an empty
        // file just clears the path.
        if (resultCode == Activity.RESULT_OK && requestCode == 526) {
            // The !! relies on the path set in onGranted or restored in onViewStateRestored.
            val profilePath = cameraImagePath!!
            val portrait = File(profilePath)

            Logger.log(logTag, "________profilePath===_____$profilePath")
            if (portrait.exists() && portrait.length() > 0)
                confirmSelection()
            else cameraImagePath = null // 成功拍照，却无照片
        } else if (requestCode == 526) {
            // A cancelled camera brings the album grid back.
            cameraImagePath = null
            imageGrid.visibility = View.VISIBLE
            screenUtil.setDrawableBackground(requireContext(), cameraIcon, R.drawable.camera_black)
            screenUtil.setDrawableBackground(requireContext(), cameraButton, R.drawable.camera)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            // A missing key leaves fromWhere null, which confirmSelection's !! rejects. maxCount
            // falls back to 1 and canCamera to false.
            fromWhere = arguments.getString("fromwhere")
            naviTitle = arguments.getString("naviTitle")
            maxCount = arguments.getInt("maxcount", 1)
            canCamera = arguments.getBoolean("isCanCamera", false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.log(logTag, "onDestroyView===")
    }

    override fun onPause() {
        super.onPause()
        Logger.log(logTag, "onPause===")
    }


    override fun onSaveInstanceState(outState: Bundle) {
        Logger.log(logTag, "onSaveInstanceState===$cameraImagePath")
        // Keeps a pending capture path so a recreated fragment can still deliver the photo.
        if (cameraImagePath != null) outState.putString("cameraImg", cameraImagePath)
        super.onSaveInstanceState(outState)
    }


    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // The restored value replaces the field, and it is null when nothing was saved.
            cameraImagePath = savedInstanceState.getString("cameraImg")
        }
        // If the restored path already holds a non-empty file, the photo is delivered at once
        // through confirmSelection.
        if (cameraImagePath != null) {
            val profilePath = cameraImagePath!!
            val portrait = File(profilePath)
            Logger.log(logTag, "________profilePath===_____$profilePath")
            if (portrait.exists() && portrait.length() > 0) confirmSelection()
        }
    }


}
