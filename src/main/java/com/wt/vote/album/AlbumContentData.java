/*
 * Plain holders for the image picker's data. A bucket keeps one folder's id, name, count and its
 * list of items. Each item keeps a file path, a selection flag and a position, which callers set.
 */
package com.wt.vote.album;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums the picker shows: one bucket per media-store folder, each holding its images.
 */
public class AlbumContentData {

    public static class PhotoUpImageBucket {
        public String bucket_ID;
        public String bucketName;
        /**
         * count is its own field and is never derived from imageList.size() here.
         */
        public int count;
        /**
         * Starts as an empty list rather than null, so callers can add or iterate at once.
         */
        public List<PhotoUpImageItem> imageList = new ArrayList<>();

        public String getBucketName() {
            return bucketName;
        }

        public List<PhotoUpImageItem> getImageList() {
            return imageList;
        }
    }

    public static class PhotoUpImageItem {
        public String imagePath;
        /**
         * false until setSelected is called.
         */
        public boolean selected;
        /**
         * Set only through setPosition and never read in this class.
         */
        public int position;

        public String getImagePath() {
            return imagePath;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
