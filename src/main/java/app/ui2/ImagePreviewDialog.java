/*
 * Shows a full-width dialog that pages through a list of image addresses in a ViewPager. The
 * constructors only store the list, title and start index. onCreate builds one PreviewItemView per
 * address, loads each through ImageLoader, hands the views to a ViewPagerAdapter and moves to the
 * start page. Tapping a page or the close button dismisses the dialog. dismiss also passes the
 * close button to util.recycleViewBitmap, and util is only set in onCreate.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.image.ImageLoader;
import app.ui.gallery.ViewPagerAdapter;
import app.util.ViewUtil;
import app.util2.CommonHelper;

import com.wt.vote.R;

import java.util.ArrayList;

public class ImagePreviewDialog extends AlertDialog {
    /**
     * Used as the log tag for the CommonHelper messages in onCreate.
     */
    public String tag = ImagePreviewDialog.class.getSimpleName();
    public Context context;
    public ViewPager viewPager;
    public ArrayList<View> imageViews;
    public ArrayList<String> imageUrls;
    public ViewUtil util;
    /**
     * This is the page to open first. -1 means none, and the value is reset to -1 once it has been
     * applied.
     */
    public int startIndex;
    /**
     * When true, each address goes through resizeImageUrl with factor 2 before it is loaded.
     */
    public boolean showIndicator = true;
    public String title;

    public ImagePreviewDialog(Context context, String title, ArrayList<String>
            imgUris, int startIndex) {
        super(context);
        this.context = context;
        imageUrls = imgUris;
        this.title = title;
        this.startIndex = startIndex;
        // A null list is replaced by an empty one, so onCreate adds no pages.
        if (imageUrls == null) imageUrls = new ArrayList<>();
        imageViews = new ArrayList<>();
    }

    public ImagePreviewDialog(Context context, ArrayList<String> imgUris, int startIndex) {
        super(context);
        this.context = context;
        // This form sets no title and turns off showIndicator, which also skips resizeImageUrl in
        // onCreate.
        showIndicator = false;
        imageUrls = imgUris;
        this.startIndex = startIndex;
        imageViews = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // util must be created here, because dismiss also uses it.
        util = new ViewUtil(this.getContext());
        int width = util.getScreenWidth();
        setContentView(R.layout.dialog_preview_image);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        util.setScaledTextSize(titleView, 36f);
        util.setMarginsScaled(titleView, -1, 65, -1, -1);
        titleView.setText(title);
        Button closeBt = (Button) findViewById(R.id.close);
        util.setDrawableBackground(getContext(), closeBt, R.drawable.dialog_close);
        util.setViewSize(closeBt, 73, 71);
        util.setMarginsScaled(closeBt, -1, 32, 32, -1);
        closeBt.setOnClickListener(new DismissClickListener(this));
        //prepare list of views for view pager
        for (int i = 0; i < imageUrls.size(); i++) {
            PreviewItemView imv = new PreviewItemView(getContext());
            // Tapping a page closes the dialog.
            imv.setTabInterface(this::dismiss);
            imv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            String imudStr = imageUrls.get(i);
            CommonHelper.logMessage("imvUrl===", imudStr, tag);
            if (showIndicator) imudStr = util.resizeImageUrl(imudStr, 2);
            CommonHelper.logMessage("transformUri imvUri===", imudStr, tag);
            // Addresses that are null, or five characters or fewer after trimming, get the sample
            // placeholder instead of a load.
            if (imudStr != null && imudStr.trim().length() > 5) {
                ImageLoader.load(context, imudStr).into(imv);
            } else {
                ImageLoader.with(context)
                        .placeholder(R.drawable.ic_sample_image)
                        .into(imv);
            }
            imv.setClickable(false);
            imageViews.add(imv);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        adapter.setViews(imageViews, true);
        viewPager.setAdapter(adapter);
        // The start page is applied only when there is more than one page and the index is in
        // range. For example, with 3 images, startIndex 2 opens the third page, while startIndex 3
        // or -1 leaves page 0.
        if (imageViews != null && imageViews.size() > 1) {
            if (startIndex != -1 && startIndex < imageViews.size()) {
                viewPager.setCurrentItem(startIndex);
                startIndex = -1;
            }
        }
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setWindowAnimations(R.style.dialogAnim);
            // The window width is the screen width read from ViewUtil, and the height fills the
            // parent.
            dialogWindow.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        View closeView = findViewById(R.id.close);
        // This step depends on util, which is set only in onCreate.
        util.recycleViewBitmap(closeView);
    }
}
