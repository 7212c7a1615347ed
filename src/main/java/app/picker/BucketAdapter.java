/*
 * List adapter for the album popup, with one row per bucket. Each row shows the bucket's name and
 * its image count in parentheses. A check mark appears only on the bucket whose ID equals
 * selectedBucketId. Rows are recycled through a view holder kept in the row view's tag, and that
 * holder scales margins, text and sizes once, when a row is first inflated. Callers change the
 * list or the selection by writing the public fields and then calling notifyDataSetChanged.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wt.vote.R;
import com.wt.vote.album.AlbumContentData;

import java.util.List;

import app.util.ViewUtil;

public class BucketAdapter extends BaseAdapter {

    public List<AlbumContentData.PhotoUpImageBucket> buckets;
    /**
     * Compared in getView by calling equals on each bucket's bucket_ID, so every bucket ID must be
     * non-null; a null selection simply checks no row.
     */
    public String selectedBucketId;
    public LayoutInflater inflater;
    public ViewUtil layoutHelper;

    public BucketAdapter(Context context, String selectedBucketId, List<AlbumContentData.PhotoUpImageBucket> freshList) {
        this.selectedBucketId = selectedBucketId;
        this.buckets = freshList;

        layoutHelper = new ViewUtil(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can exist before any buckets have been
        // loaded.
        return buckets == null ? 0 : buckets.size();
    }

    @Override
    public Object getItem(int position) {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BucketViewHolder holder;
        // Only a freshly inflated row gets a new holder; a recycled row reuses the one stored in
        // its tag, so the scaling in the holder constructor runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_bucket_item, parent, false);
            holder = new BucketViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BucketViewHolder) convertView.getTag();
        }

        AlbumContentData.PhotoUpImageBucket currBucket = buckets.get(position);
        holder.nameView.setText(currBucket.getBucketName());
        holder.countView.setText("(" + currBucket.count + ")");
        if (currBucket.bucket_ID.equals(selectedBucketId)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class BucketViewHolder {
        public TextView nameView;
        public TextView countView;
        public ImageView checkView;

        public BucketViewHolder(View convertView) {
            nameView = convertView.findViewById(R.id.bucket_name_view);
            layoutHelper.setMarginsScaled(nameView, 32, -1, 15, -1);
            layoutHelper.setScaledTextSize(nameView, 28.0f);
            nameView.setMaxWidth(layoutHelper.scale(400));
            nameView.setMinHeight(layoutHelper.scale(100));

            countView = convertView.findViewById(R.id.bucket_count_view);
            layoutHelper.setScaledTextSize(countView, 28.0f);

            checkView = convertView.findViewById(R.id.bucket_check_view);
            layoutHelper.setMarginsScaled(checkView, -1, -1, 32, -1);
            layoutHelper.setViewSize(checkView, 70, 52);
        }
    }
}
