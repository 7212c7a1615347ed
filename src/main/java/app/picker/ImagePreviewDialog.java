/*
 * Full-width dialog that pages through a list of drawable resources with a ViewPager. The
 * constructor only stores the resource IDs and the start position. onCreate builds one
 * PreviewItemView per ID, hands the views to the pager adapter, jumps to the requested page and
 * sizes the window to the screen width. Tapping a page or the cancel button dismisses the dialog,
 * and dismiss also recycles the cancel button's background bitmap.
 */
package app.picker;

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

import com.wt.vote.R;

import java.util.ArrayList;
import java.util.List;

import app.ui2.PreviewItemView;
import app.ui.gallery.ViewPagerAdapter;
import app.util.ViewUtil;

public class ImagePreviewDialog extends AlertDialog {

    /**
     * Never null after construction: a null list is replaced with an empty one, which gives a
     * pager with no pages.
     */
    public List<Integer> iconResIds;
    public ArrayList<View> views;
    public ViewUtil layoutHelper;
    public ViewPager viewPager;
    /**
     * Index of the page to open first; it is reset to -1 once it has been applied.
     */
    public int position;

    public ImagePreviewDialog(
            Context context,
            List<Integer> dataIconResIds,
            int dataPosition) {
        super(context);

        iconResIds = dataIconResIds;
        position = dataPosition;

        if (iconResIds == null) {
            iconResIds = new ArrayList<>();
        }
        views = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutHelper = new ViewUtil(getContext());
        // Read before the content is set, and used at the end as the window width.
        int dialogWidth = layoutHelper.getScreenWidth();
        setContentView(R.layout.view_image_preview_dialog);

        viewPager = findViewById(R.id.preview_view_pager);
        layoutHelper.setViewSize(viewPager, 650, -1);

        TextView pageTipView = findViewById(R.id.preview_page_tip);
        layoutHelper.setScaledTextSize(pageTipView, 36.0f);
        layoutHelper.setMarginsScaled(pageTipView, -1, 65, -1, -1);
        pageTipView.setText("");

        Button cancelButton = findViewById(R.id.preview_cancel_button);
        layoutHelper.setDrawableBackground(getContext(),
                cancelButton, R.drawable.item_delete_button);
        layoutHelper.setViewSize(cancelButton, 73, 71);
        layoutHelper.setMarginsScaled(cancelButton, -1, 32, 32, -1);
        cancelButton.setOnClickListener(new DismissClickListener(this));

        for (int i = 0; i < iconResIds.size(); i++) {
            PreviewItemView itemView = new PreviewItemView(getContext());
            // A tap on any page closes the whole dialog.
            itemView.setTabInterface(this::dismiss);
            itemView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            itemView.setImageResource(iconResIds.get(i));
            itemView.setClickable(false);
            views.add(itemView);
        }

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter();
        viewPagerAdapter.setViews(views, true);
        viewPager.setAdapter(viewPagerAdapter);

        // The start page is applied only when there are at least two pages and the index is in
        // range. For example, with 3 views a position of 2 opens the third page, while 5 or -1
        // leaves the pager on its first page.
        if (views != null && views.size() > 1 && position != -1 && position < views.size()) {
            viewPager.setCurrentItem(position);
            position = -1;
        }

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setWindowAnimations(R.style.animation_popup_vertical);
            dialogWindow.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        layoutHelper.recycleViewBitmap(findViewById(R.id.preview_cancel_button));
    }
}
