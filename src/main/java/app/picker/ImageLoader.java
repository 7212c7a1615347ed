/*
 * Turns the media store's image rows into folder buckets for the album picker. run must be called
 * after contentResolver is set, and the result reaches callback only if it is set too. The query
 * runs synchronously, so the caller chooses the thread.
 */
package app.picker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.wt.vote.album.AlbumContentData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Album scanner: reads the images from the media store, newest first, groups them by folder and
 * hands the folders to callback on the calling thread.
 */
public class ImageLoader {

    public Context context;
    public ContentResolver contentResolver;
    public TimeSelectListener callback;

    public void run() {
        // Insertion order is kept, and because rows come newest first, the folder holding the
        // newest image comes first.
        LinkedHashMap<String, AlbumContentData.PhotoUpImageBucket> buckets = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With a null cursor no rows are read, and the callback gets an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the file path, 1 the bucket id and 2
                // the folder name.
                String bucketId = cursor.getString(1);
                AlbumContentData.PhotoUpImageBucket bucket = buckets.get(bucketId);
                if (bucket == null) {
                    bucket = new AlbumContentData.PhotoUpImageBucket();
                    bucket.bucket_ID = bucketId;
                    bucket.bucketName = cursor.getString(2);
                    buckets.put(bucketId, bucket);
                }
                AlbumContentData.PhotoUpImageItem item = new AlbumContentData.PhotoUpImageItem();
                item.imagePath = cursor.getString(0);
                bucket.imageList.add(item);
                // count rises by one for each image added to the bucket's list.
                bucket.count++;
            }
            cursor.close();
        }
        if (callback != null) {
            callback.onLoaded(new ArrayList<>(buckets.values()));
        }
    }

    public interface TimeSelectListener {
        void onLoaded(List<AlbumContentData.PhotoUpImageBucket> buckets);
    }
}
