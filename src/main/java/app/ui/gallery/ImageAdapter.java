/*
 * A RecyclerView adapter showing image paths as tiles, followed by one "add" tile while fewer than
 * maxCount images exist. Image tiles load through ImageLoader and open a preview when tapped. When
 * selectable, they also show a delete button wired to RemoveClickListener. The add tile is wired
 * to AddClickListener. Both helpers report back through itemActionListener and read paths
 * directly, so the list is shared state owned by this adapter.
 */
package app.ui.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import app.image.ImageLoader;

import app.util.ViewUtil;

import com.wt.vote.R;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public List<String> paths;
    public final boolean selectable;
    public final int maxCount;
    public ItemActionListener itemActionListener;
    /**
     * The size in use when the holders are created. The holder is 135 wide and 150 tall, the image
     * is 120 square and the delete button 30 square, so any change must happen before the first
     * onCreateViewHolder.
     */
    public int imageSize = 135;

    public ImageAdapter(Context context, int maxCount, boolean selectable) {
        this.context = context;
        this.maxCount = maxCount;
        this.selectable = selectable;
        paths = new ArrayList<>();
    }

    /**
     * 在末尾添加图片并刷新列表
     *
     * @param path 图片地址
     */
    public void addItem(String path) {
        // addItem does not check maxCount. Once paths reaches maxCount, the add tile simply stops
        // being counted.
        if (paths == null) {
            paths = new ArrayList<>();
        }
        paths.add(path);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With maxCount 3, two paths give 3 items, and the last one is the add tile. Three paths
        // give 3 items and no add tile.
        return (paths.size() < maxCount) ? paths.size() + 1 : paths.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just past the last path is type 1, the add tile, which matches the extra
        // item counted above.
        return (position == paths.size()) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ImageViewHolder vh = (ImageViewHolder) holder;

        // Holders are recycled between image and add tiles, so each bind resets the delete
        // button's state instead of relying on the constructor.
        if (getItemViewType(position) == 0) {
            String path = paths.get(position);

            ImageLoader.loadImage(context, path, 0.1f, false)
                    .into(vh.image);
            // The position captured here is the one the preview dialog opens at.
            vh.image.setOnClickListener(new PreviewClickListener(this, position));
            // When selectable is false, the button keeps the invisible, disabled state set in the
            // holder constructor.
            if (selectable) {
                vh.deleteButton.setVisibility(View.VISIBLE);
                vh.deleteButton.setEnabled(true);
                vh.deleteButton.setOnClickListener(new RemoveClickListener(this, position, path));
            }
        } else {
            vh.deleteButton.setVisibility(View.INVISIBLE);
            vh.deleteButton.setEnabled(false);

            // 添加图片按钮
            ImageLoader.with(context)
                    .load(R.drawable.ic_add_variant)
                    .into(vh.image);
            vh.image.setOnClickListener(new AddClickListener(this));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same layout and differ only in how they are bound.
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_item, parent, false));
    }

    /**
     * An inner class, because its constructor reads the adapter's context, imageSize and
     * selectable.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageButton deleteButton;

        public ImageViewHolder(View view) {
            super(view);

            ViewUtil viewUtil = new ViewUtil(context);
            viewUtil.setViewSize(view, imageSize, imageSize + 15);
            viewUtil.setMarginsScaled(view, 0, 0, 20, 0);
            image = (ImageView) view.findViewById(R.id.img_product);
            viewUtil.setViewSize(image, imageSize - 15, imageSize - 15);
            image.setBackgroundResource(0);
            deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
            viewUtil.setViewSize(deleteButton, 30, 30);

            if (selectable) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
                deleteButton.setEnabled(false);
            }

        }
    }

    /**
     * onDeleteClick is called after the path has already been removed from paths and the list
     * refreshed.
     */
    public interface ItemActionListener {
        void onAddClick();

        void onDeleteClick(int position, String url);
    }

}
