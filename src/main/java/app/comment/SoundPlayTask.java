package app.comment;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import app.util.ImageFileSaver;
import app.util.Logger;
import app.util.SoundUtil;
import app.util2.CommonHelper;

import com.wt.vote.MyApplication;
import com.wt.vote.R;

public final class SoundPlayTask implements Runnable {
    public static final SoundPlayTask INSTANCE = new SoundPlayTask();

    @Override
    public final void run() {
        // Double-checked creation of the shared SoundUtil. The lock is ImageFileSaver.class, so
        // any other code that creates SoundUtil must use the same lock.
        if (SoundUtil.instance == null) {
            synchronized (ImageFileSaver.class) {
                if (SoundUtil.instance == null) {
                    SoundUtil.instance = new SoundUtil();
                }
            }
        }
        SoundUtil soundUtil = SoundUtil.instance;
        Logger.info("SoundUtil",
                "isStartPlayer===" + SoundUtil.isPlaying + "; mRingtone===" + SoundUtil.ringtone + "; mHandler===" + soundUtil.handler);
        // Counted on every run, including runs while the sound is already playing.
        SoundUtil.stopCount++;
        // A request made while already playing only resets count, so playback runs longer
        // instead of starting a second ringtone.
        if (SoundUtil.isPlaying) {
            SoundUtil.count = 0;
        } else {
            Context context = MyApplication.instance;
            if (SoundUtil.ringtone == null) {
                // raw sound resource bundled with the app
                SoundUtil.ringtone = RingtoneManager.getRingtone(context,
                        Uri.parse(CommonHelper.newBuilder("android.resource://").append(context.getPackageName()).append("/")
                        .append(R.raw.notify_sound).toString()));
            }
            Logger.info("SoundUtil",
                    CommonHelper.newBuilder("playSound: isPlaying===").append(SoundUtil.ringtone.isPlaying()).toString());
            if (!SoundUtil.ringtone.isPlaying()) {
                SoundUtil.ringtone.play();
                if (soundUtil.handler == null) {
                    // Posting to the main looper runs stopRunnable on the main thread, whatever
                    // thread this task runs on.
                    soundUtil.handler = new Handler(context.getMainLooper());
                }
                SoundUtil.isPlaying = true;
                SoundUtil.count = 0;
                // isPlaying is already true here, so later runs take the reset branch. The
                // first tick comes one second after play starts.
                soundUtil.handler.postDelayed(soundUtil.stopRunnable, 1000);
            }
        }
    }
}
