/*
 * Builds a Weibo share message from the activity's shareParams Bundle and hands it to the
 * activity's weiboApi. shareType 1 sends text only. shareType 0 also loads an image, compresses it
 * and attaches it together with a webpage object and its thumbnail. Any other type finishes the
 * activity. An exception anywhere sends a local failure broadcast and finishes the activity. After
 * either normal completion or that failure, a message goes to the activity's handler, but the two
 * early returns skip it.
 */
package app.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import app.util.BitmapCompressor;
import app.util.Logger;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.wt.vote.R;
import com.wt.vote.MyApplication;
import com.wt.vote.wxapi.ShareWBEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class ShareWeiboRunnable implements Runnable {
    public final ShareWBEntryActivity activity;

    public void run() {
        Bitmap weiBoBitmap;
        ByteArrayOutputStream os;
        String title = this.activity.shareParams.getString("title");
        String description = this.activity.shareParams.getString("description");
        String targetUrl = this.activity.shareParams.getString("link");

        // These defaults make a Bundle without these keys fall through to the thumbnail-URL branch
        // below.
        boolean isFilePath = this.activity.shareParams.getBoolean("isFilePath", false);
        int iReousceId = this.activity.shareParams.getInt("iResouceId", -1);
        try {
            WeiboMultiMessage msg = new WeiboMultiMessage();
            if (this.activity.shareType == 1) {
                TextObject textObject = new TextObject();
                // Java string concatenation writes a missing value as "null", so a title "A",
                // description "B" and link "u" give "A B u".
                textObject.text = title + " " + description + " " + targetUrl;
                textObject.schema = this.activity.getString(R.string.app_name);
                msg.textObject = textObject;


            } else if (this.activity.shareType == 0) {
                // The image source is picked in order: a local file path, then a resource id, then
                // the thumbnail URL, then the app icon when the URL is null or empty.
                if (isFilePath) {
                    weiBoBitmap = BitmapFactory.decodeFile(this.activity.shareParams.getString("imageFilePath"));
                } else if (iReousceId != -1) {
                    weiBoBitmap = BitmapFactory.decodeResource(this.activity.getResources(), iReousceId);

                } else {
                    String mImageUrl = this.activity.shareParams.getString("thumbnail");
                    if (mImageUrl == null || mImageUrl.isEmpty()) {
                        // 默认图片
                        weiBoBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.app_icon);
                    } else {
                        // The URL goes through resizeImageUrl first, and the result is downloaded.
                        // The stream is closed in the finally block even when decoding throws.
                        String thumbnailUrl = this.activity.viewUtil.resizeImageUrl(mImageUrl, 2);

                        URL mURL = new URL(thumbnailUrl);
                        InputStream aInput = mURL.openStream();
                        try {
                            weiBoBitmap = BitmapFactory.decodeStream(aInput);
                        } finally {
                            try {
                                aInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The compression result replaces the bitmap. If it is null, the activity finishes
                // with no share, no broadcast and no handler message.
                weiBoBitmap = BitmapCompressor.getInstance().compressBitmap(weiBoBitmap, 1024.0);
                if (weiBoBitmap == null) {
                    this.activity.finish();
                    return;
                }
                // 设置文字
                TextObject textObject = new TextObject();
                // Unlike the text-only branch, the link is not in the text here, because it
                // travels in the webpage object's actionUrl.
                textObject.text = title + " " + description;
                msg.textObject = textObject;

                // 设置 Bitmap 类型的图片到图片对象里
                ImageObject imageObject = new ImageObject();
                imageObject.setImageData(weiBoBitmap);

                msg.imageObject = imageObject;
                WebpageObject mediaObject = new WebpageObject();
                // Each share gets a fresh random identify value.
                mediaObject.identify = UUID.randomUUID().toString();
                mediaObject.description = description;

                mediaObject.actionUrl = targetUrl;
                // 生成网页对象的缩略图
                Bitmap thumb = BitmapCompressor.getInstance().compressBitmap(weiBoBitmap, 32.0);
                // The thumbnail is compressed again with 32.0 instead of 1024.0 and written as
                // JPEG at quality 85. If that fails, only the stack trace is printed and the
                // message is sent without thumbData.
                os = null;
                try {
                    os = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 85, os);
                    mediaObject.thumbData = os.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                msg.mediaObject = mediaObject;

            } else {
                // An unknown shareType finishes the activity without sharing and without the
                // handler message.
                this.activity.finish();
                return;
            }
            // The third argument is true only when clientOnlyMode equals 1.
            this.activity.weiboApi.shareMessage(this.activity, msg, this.activity.clientOnlyMode == 1);
        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.error(this.activity.logTag, "_____e__" + e2);

            // A failure is reported through LocalBroadcastManager with sharesuccess "-1" and
            // share_where "shareSina". Receivers must register for action "com.wt.vote.share".
            Intent shareIntent = new Intent("com.wt.vote.share");
            shareIntent.putExtra("sharesuccess", "-1");
            shareIntent.putExtra("share_where", "shareSina");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(shareIntent);
            this.activity.finish();
        }
        // This is reached after a successful share call and also after the catch block, so the
        // handler hears about both outcomes.
        Message msgDialog = this.activity.handler.obtainMessage();
        this.activity.handler.sendMessage(msgDialog);
    }

    public ShareWeiboRunnable(ShareWBEntryActivity activity) {
        this.activity = activity;
    }
}
