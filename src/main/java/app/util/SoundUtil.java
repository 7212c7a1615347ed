/*
 * Shared static state for one ringtone being played, plus a Runnable that stops it. When isPlaying
 * is true, running stopRunnable increments count and, once count is at least 1, stops and clears
 * the ringtone, sets count to 1, clears isPlaying and zeroes stopCount; when isPlaying is false it
 * does nothing.
 */
package app.util;

import android.media.Ringtone;
import android.os.Handler;

import app.util2.CommonHelper;

public class SoundUtil {
    public static Ringtone ringtone;
    public static boolean isPlaying;
    public static int count;
	public static int stopCount;
	public static SoundUtil instance;
	public Handler handler;
	
	/**
	 * 停止播放
	 */
	public Runnable stopRunnable = new Runnable() {

		@Override
		public void run() {
			Logger.info("SoundUtil", "MaxCountNumber===1");

			if (isPlaying) {
				count++;
				Logger.info("SoundUtil", CommonHelper.newBuilder("countNumber===").append(count).toString());
				if(count>= 1) {
					Logger.debug("SoundUtil", "[MyReceiver] Stop Noti Sound");
					count = 1;
					if (ringtone != null) {
						ringtone.stop();
					}
					ringtone = null;
					isPlaying = false;
					stopCount=0;
				} else {
					if(handler==null) {
						handler = new Handler();
					}
					handler.postDelayed(stopRunnable, 1000);
				}
			}
		}
		
	};
    
}
