package app.picker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.crop.view.CropView
import com.bumptech.glide.Glide
import com.wt.vote.R
import com.yalantis.ucrop.callback.BitmapCropCallback
import java.io.File

/**
 * Crops the pictures the picker passed under the "fromwhere" value, one at a time, square when
 * isSquare is set. The result goes back as "setpic" (cropped files), "setpic2" (the originals,
 * same order) and "postcover" (the cover's index, -1 when none was chosen).
 */
class ImageCropFragment : WebBaseFragment() {

    @JvmField var currentPage = 0
    var shownPage = -1
    var coverIndex = -1
    var isSquare = false
    var paths = ArrayList<String>()
    val croppedPaths = ArrayList<String?>()

    lateinit var cropContainer: ViewGroup
    var cropView: CropView? = null
    lateinit var coverButton: Button
    lateinit var thumbAdapter: ThumbAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fromWhere = requireArguments().getString("fromwhere")
        isSquare = requireArguments().getBoolean("isSquare")
        paths = requireArguments().getStringArrayList(fromWhere) ?: ArrayList()
        repeat(paths.size) { croppedPaths.add(null) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image_crop, container, false)
        view.findViewById<View>(R.id.crop_back_button).setOnClickListener { (requireActivity() as NavigationHost).goBack() }
        view.findViewById<View>(R.id.crop_done_text).setOnClickListener { confirmCrop() }
        cropContainer = view.findViewById(R.id.crop_view_container)
        coverButton = view.findViewById(R.id.crop_cover_button)
        coverButton.setOnClickListener {
            coverIndex = if (coverIndex == currentPage) -1 else currentPage
            thumbAdapter.notifyDataSetChanged()
            updateCoverState()
        }
        // A square crop is the avatar, which has no cover.
        if (isSquare) coverButton.visibility = View.GONE
        val thumbList = view.findViewById<RecyclerView>(R.id.crop_thumb_list)
        thumbList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        thumbAdapter = ThumbAdapter(this)
        thumbList.adapter = thumbAdapter
        shownPage = -1
        cropView = null
        updateCoverState()
        return view
    }

    /**
     * When currentPage has changed, the picture on screen is cropped first and the new one shown.
     */
    fun updateCoverState() {
        if (shownPage != currentPage && currentPage < paths.size) {
            cropShownPage(false)
            shownPage = currentPage
            // A fresh crop view for each picture, because uCrop lays out only the first image a
            // view loads. The image always covers the frame, and BitmapCropTask cuts it from the file.
            val newView = CropView(requireContext(), null)
            newView.cropImageView.setIsShrinkEnabled(false)
            newView.cropImageView.targetAspectRatio = if (isSquare) 1f else 0f
            newView.cropImageView.setImageUri(Uri.fromFile(File(paths[currentPage])), null)
            cropContainer.removeAllViews()
            cropContainer.addView(newView)
            cropView = newView
        }
        coverButton.isSelected = coverIndex == currentPage
    }

    /**
     * The crop runs in the background; with finish set, the result is returned once every
     * picture is cropped.
     */
    fun cropShownPage(finish: Boolean) {
        val view = cropView ?: return
        // Nothing is cropped until the picture has been loaded into the view.
        if (view.cropImageView.drawable == null) return
        val page = shownPage
        val file = File(requireContext().cacheDir, "crop" + System.currentTimeMillis() + ".jpg")
        view.cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 90, object : BitmapCropCallback {
            override fun onBitmapCropped(resultUri: Uri, imageWidth: Int, imageHeight: Int) {
                croppedPaths[page] = resultUri.path
                if (finish && !croppedPaths.contains(null)) returnResult()
            }

            override fun onCropFailure(t: Throwable) {
                screenUtil.showToast(t.message)
            }
        }, view.overlayView, file.absolutePath)
    }

    /**
     * Done moves on to the next picture not yet cropped; once every one is cropped it returns the
     * result to the activity that opened the picker.
     */
    fun confirmCrop() {
        val next = croppedPaths.indices.firstOrNull { croppedPaths[it] == null && it != shownPage }
        if (next != null) {
            val oldPage = currentPage
            currentPage = next
            thumbAdapter.notifyItemChanged(oldPage)
            thumbAdapter.notifyItemChanged(next)
            updateCoverState()
            return
        }
        cropShownPage(true)
    }

    fun returnResult() {
        val intent = Intent()
        intent.putStringArrayListExtra("setpic", ArrayList(croppedPaths.map { it!! }))
        intent.putStringArrayListExtra("setpic2", paths)
        intent.putExtra("postcover", coverIndex)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * The row of pictures under the crop view; a tap shows that picture (PositionTagClickListener).
     */
    class ThumbAdapter(@JvmField val imageCropFragment: ImageCropFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return imageCropFragment.paths.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_photo_item, parent, false)
            imageCropFragment.screenUtil.setViewSize(view.findViewById(R.id.photo_image_container), 120, 120)
            imageCropFragment.screenUtil.setViewSize(view.findViewById(R.id.photo_image_view), 110, 110)
            view.findViewById<View>(R.id.photo_image_container).setOnClickListener(PositionTagClickListener(this))
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val container = holder.itemView.findViewById<View>(R.id.photo_image_container)
            container.setTag(R.id.photo_image_container, position)
            // The picture in the crop view is opaque, the others faded; the badge marks the cover.
            container.alpha = if (position == imageCropFragment.currentPage) 1f else 0.5f
            holder.itemView.findViewById<View>(R.id.photo_check_view).visibility =
                if (position == imageCropFragment.coverIndex) View.VISIBLE else View.GONE
            Glide.with(container).load(File(imageCropFragment.paths[position]))
                .into(holder.itemView.findViewById<ImageView>(R.id.photo_image_view))
        }
    }
}
