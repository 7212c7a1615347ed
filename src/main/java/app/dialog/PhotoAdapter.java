/*
 * Backs a RecyclerView of photo thumbnails taken from paths, followed by one add cell while fewer
 * than maxCount paths are held. onBindViewHolder loads each thumbnail and attaches a preview
 * listener, plus a delete listener when editable; the add cell gets an add listener instead. Those
 * listeners read the adapter's shared fields (paths, listener, context) only when clicked. Adding
 * paths is left to callers, and DeleteClickListener removes a path without notifying the adapter.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.util.ViewUtil;

import com.wt.vote.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the view type codes. The add cell is always the row at index paths.size().
     */
    private static final int POST_ITEM = 0;
    private static final int ADD_ITEM = 1;
    public final Context context;
    public final int maxCount;
    public final boolean editable;
    public String hint;
    public PhotoAdapterListener listener;
    public List<String> paths;
    /**
     * This is the row whose hint tip is shown; -1 matches no row.
     */
    public int selectedIndex = -1;
    /**
     * Base cell size given to the ViewUtil sizing calls. Each holder derives 150 and 120 from the
     * default of 135 when it is constructed, so a later change only affects new holders.
     */
    public int thumbSize = 135;

    public PhotoAdapter(Context context, int maxCount, boolean editable, String hint) {
        this.context = context;
        this.maxCount = maxCount;
        this.editable = editable;
        this.hint = hint;
        paths = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate
                (R.layout.item_photo_view, parent, false);
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder pholder = (PhotoViewHolder) holder;
        if (getItemViewType(position) == POST_ITEM) {
            String path = paths.get(position);
            ImageLoader.loadImage(context, path, 0.1f, false).into(pholder.imageView);
            // The preview opens at this position within the whole paths list.
            pholder.imageView.setOnClickListener(new PreviewClickListener(this, position));
            // The tip shows only on the selected row, and only when the hint has non-blank text.
            if (hint != null && !TextUtils.isEmpty(hint.trim()) && (position == selectedIndex)) {
                pholder.tipView.setVisibility(View.VISIBLE);
                pholder.tipView.setText(hint);
            } else {
                pholder.tipView.setVisibility(View.GONE);
            }
            // Non-editable rows keep the hidden, disabled button set up in the holder constructor.
            if (editable) {
                pholder.deleteButton.setVisibility(View.VISIBLE);
                pholder.deleteButton.setEnabled(true);
                // The delete listener keeps the path so it can find that path's current index on
                // click.
                pholder.deleteButton.setOnClickListener(new DeleteClickListener(this, position, path));
            }
        } else {
            // A recycled holder may still show an enabled delete button from a photo row, so the
            // add cell hides and disables it explicitly.
            pholder.deleteButton.setVisibility(View.INVISIBLE);
            pholder.deleteButton.setEnabled(false);
            ImageLoader.with(context).placeholder(R.drawable.ic_add_variant).into(pholder.imageView);
            pholder.imageView.setOnClickListener(new AddClickListener(this));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 paths, positions 0 to 2 are photos and position 3 is the add cell.
        return position == paths.size() ? ADD_ITEM : POST_ITEM;
    }

    @Override
    public int getItemCount() {
        // With maxCount 9, 8 paths give 9 rows including the add cell, while 9 paths give 9 photo
        // rows and no add cell.
        return paths.size() < maxCount ? paths.size() + 1 : paths.size();
    }

    public interface PhotoAdapterListener {
        void onItemDeleted(int index, String path);

        void onAddRequested();
    }

    /**
     * Inner, non-static class, so it can read context, thumbSize and editable from the adapter.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton deleteButton;
        public TextView tipView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            ViewUtil util = new ViewUtil(context);
            // With the default thumbSize of 135, the cell is sized 135 and 150 and the image 120
            // by 120.
            int thumbWidth = thumbSize + 15;
            util.setViewSize(itemView, thumbSize, thumbWidth);
            util.setMarginsScaled(itemView, 0, 0, 20, 0);
            imageView = itemView.findViewById(R.id.img);
            int imgSize = thumbSize - 15;
            util.setViewSize(imageView, imgSize, imgSize);
            imageView.setBackgroundResource(0);
            deleteButton = itemView.findViewById(R.id.delete);
            util.setViewSize(deleteButton, 30, 30);
            tipView = itemView.findViewById(R.id.hint);
            util.setPaddingScaled(tipView, 5, 5, 5, 5);
            util.setScaledTextSize(tipView, 20f);
            if (editable) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                deleteButton.setEnabled(false);
            }
        }
    }
}
