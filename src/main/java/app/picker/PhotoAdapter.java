/*
 * RecyclerView adapter for the picker's photo grid. Each cell loads its image file through Glide
 * with a placeholder and full disk caching. Selected items show a numbered badge giving their
 * order in selectedItems. Every bound cell gets a PhotoSelectListener for its position, and that
 * listener does nothing unless selectCallback is set. selectedItems may stay null, in which case
 * selected cells show the badge without updating its number.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wt.vote.R;
import com.wt.vote.album.AlbumContentData;

import java.util.ArrayList;
import java.util.List;

import app.util.ViewUtil;

public class PhotoAdapter extends RecyclerView.Adapter {

    public List<AlbumContentData.PhotoUpImageItem> items;
    public Context context;
    public LayoutInflater inflater;
    public ViewUtil layoutHelper;
    /**
     * Marker interface: the click listener casts it to PickerCallbackImpl to reach the picker, so
     * any other implementation fails that cast with a ClassCastException.
     */
    public PhotoSelectCallback selectCallback;
    public ArrayList<AlbumContentData.PhotoUpImageItem> selectedItems;

    public PhotoAdapter(List<AlbumContentData.PhotoUpImageItem> items, Context context) {
        this.items = items;

        layoutHelper = new ViewUtil(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.view_photo_item, parent, false);
        PhotoViewHolder holder = new PhotoViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        PhotoViewHolder holder = (PhotoViewHolder) vh;
        final AlbumContentData.PhotoUpImageItem currItem = items.get(position);
        currItem.setPosition(position);
        String filePath = currItem.getImagePath();
        String fileUri = "file://" + filePath;
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().
                diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).placeholder(R.drawable.icon_insert_photo_default);
        com.bumptech.glide.Glide.with(context).
                asBitmap().load(fileUri).apply(options).into(holder.imageView);
        if (currItem.isSelected()) {
            holder.indexView.setVisibility(View.VISIBLE);
            if (selectedItems != null) {
                // indexOf is zero-based, so the first selected photo shows 1 and the third shows
                // 3; an item missing from the list would show 0.
                holder.indexView.setText("" + (selectedItems.indexOf(currItem) + 1));
            }
        } else {
            holder.indexView.setVisibility(View.GONE);
        }

        // A new listener is made on each bind and keeps the position this cell was bound at.
        holder.imageContainer.setOnClickListener(new PhotoSelectListener(this, position));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public View imageContainer;
        public ImageView imageView;
        public TextView indexView;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            imageContainer = itemView.findViewById(R.id.photo_image_container);
            // The image is set 10 units smaller than its container in each dimension.
            layoutHelper.setViewSize(imageContainer, 200, 200);
            imageView = itemView.findViewById(R.id.photo_image_view);
            layoutHelper.setViewSize(imageView, 190, 190);

            indexView = itemView.findViewById(R.id.photo_check_view);
            layoutHelper.setDrawableBackground(context, indexView, R.drawable.background_oval_red);
            layoutHelper.setViewSize(indexView, 36, 36);
            layoutHelper.setScaledTextSize(indexView, 20.0f);
        }
    }

    public interface PhotoSelectCallback {
    }

}
