/*
 * Builds the argument Bundle for a link share. Its keys match the ones ShareWeiboRunnable reads
 * back out of shareParams.
 */
package app.share;

import android.os.Bundle;

public class ShareBundles {
    public static Bundle createShareBundle(String title, String description, String thumbnail, String shareUrl){
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putString("link",shareUrl);
        // isFilePath false with iResouceId -1 sends ShareWeiboRunnable's image branch to the
        // thumbnail URL, so no "imageFilePath" entry is needed.
        bundle.putBoolean("isFilePath", false);
        bundle.putInt("iResouceId", -1);
        bundle.putString("thumbnail", thumbnail);
        return bundle;
    }
}
