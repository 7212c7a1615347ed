/*
 * Shows a static page that explains how invitations work, sized through the screenUtil helper.
 * onCreateView inflates the layout and keeps it in rootView. onViewCreated then reads its views
 * from rootView and sizes the toolbar, back button, title, image and description.
 * InviteLoginDialog opens this page inside ModalActivity by putting this class name in the
 * "contentFragment" extra.
 */
package app.invite

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base.WebBaseFragment
import com.wt.vote.R

class InviteHowFragment : WebBaseFragment() {

    private lateinit var rootView: View

    override fun  onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be set here, because onViewCreated looks up every view through it rather
        // than through its own view parameter.
        rootView = inflater.inflate(R.layout.invite_how_page, container, false)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState:  Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val countDownHintLayout : View = rootView.findViewById(R.id.inviteHow_naviToolbar)
        // Only the height is scaled here. The width stays MATCH_PARENT so the toolbar spans the
        // screen.
        screenUtil.setViewSize(countDownHintLayout, ViewGroup.LayoutParams.MATCH_PARENT, 110)

        val backButton: Button = rootView.findViewById(R.id.back_btn)
        screenUtil.setDrawableBackground(requireContext(), backButton, R.drawable.back_icon)
        screenUtil.setViewSize(backButton, 72, 72)
        screenUtil.setMarginsScaled(backButton, 32, -1, 32, -1)
        // finish() closes the whole hosting activity, so when the page runs in ModalActivity the
        // user returns to whatever started it.
        backButton.setOnClickListener{requireActivity().finish()}

        val title : TextView = rootView.findViewById(R.id.inviteHow_topDescriTv)
        screenUtil.setScaledTextSize(title, 30F)
        screenUtil.setMarginsScaled(title, 32, 50, 32, 30)

        val inviteImage : ImageView = rootView.findViewById(R.id.inviteHow_qrImv)
        screenUtil.setViewSize(inviteImage, 450, 450)
        // Decode the image as RGB_565 and use it as the view's background
        val context = requireContext()
        val options = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888. This halves the memory
        // of the decoded image but drops the alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.invite_image, options)
        // Set as the background, the bitmap is stretched to the 450 by 450 scaled view size
        // instead of keeping its own pixel size.
        inviteImage.background = BitmapDrawable(context.resources, bitmap)

        val description : TextView = rootView.findViewById(R.id.inviteHow_qrDescriTv)
        screenUtil.setScaledTextSize(description, 28F)
        screenUtil.setMarginsScaled(description, 32, 30, 32, -1)
    }
}
