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
                "isStartPlayer===" + SoundUtil.isStartPlayer + "; mRingtone===" + SoundUtil.mRingtone + "; mHandler===" + soundUtil.mHandler);
        // Counted on every run, including runs while the sound is already playing.
        SoundUtil.playCount++;
        // A request made while already playing only resets playSeconds, so playback runs longer
        // instead of starting a second ringtone.
        if (SoundUtil.isStartPlayer) {
            SoundUtil.playSeconds = 0;
        } else {
            Context context = MyApplication.instance.getAppContext();
            if (SoundUtil.mRingtone == null) {
                // raw sound resource bundled with the app
                SoundUtil.mRingtone = RingtoneManager.getRingtone(context,
                        Uri.parse(CommonHelper.newBuilder("android.resource://").append(context.getPackageName()).append("/")
                        .append(2131689472).toString()));
            }
            Logger.info("SoundUtil",
                    CommonHelper.newBuilder("playSound: isPlaying===").append(SoundUtil.mRingtone.isPlaying()).toString());
            if (!SoundUtil.mRingtone.isPlaying()) {
                SoundUtil.mRingtone.play();
                if (soundUtil.mHandler == null) {
                    // Posting to the main looper runs tickRunnable on the main thread, whatever
                    // thread this task runs on.
                    soundUtil.mHandler = new Handler(context.getMainLooper());
                }
                SoundUtil.isStartPlayer = true;
                SoundUtil.playSeconds = 0;
                // isStartPlayer is already true here, so later runs take the reset branch. The
                // first tick comes one second after play starts.
                soundUtil.mHandler.postDelayed(soundUtil.tickRunnable, 1000);
            }
        }
    }
}
