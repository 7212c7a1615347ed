/*
 * Counts down to a fixed point on the elapsed-realtime clock and writes the remaining time into a
 * TextView once per interval. start records the end time and posts message 1 to a Handler. The
 * callback handles each message, schedules the next one, and shows "0s" and stops once the time
 * runs out. start, stop and the callback lock the same instance, so a stop from another thread
 * cannot interleave with a tick. setConfig only stores values, which take effect on the next
 * start.
 */
package app.vote.home;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import app.util.Logger;
import app.util2.CommonHelper;

import com.wt.vote.MyApplication;
import com.wt.vote.R;

public class CountdownTimer {
    public String tag = CountdownTimer.class.getSimpleName();
    public TextView display;
    public long endTime, totalMillis, interval;
    public boolean running = false; //是否开始倒计时
    public int stepIndex;

    public void setConfig(long totalMillis, long interval, int stepIndex) {
        this.totalMillis = totalMillis;
        this.interval = interval;
        this.stepIndex = stepIndex;
    }

    public CountdownTimer(long totalMillis, long interval, TextView display){
        this.totalMillis = totalMillis;
        this.interval = interval;
        this.display = display;
    }

    /**
     * 更新倒计时文本
     * @param millisLeft 剩余时间
     */
    public static void updateText(CountdownTimer countdownTimer, long millisLeft) {
        MyApplication app = MyApplication.instance;
        if (millisLeft <= 0) {
            countdownTimer.display.setText(app.getString(R.string.time_end));
            return;
        }
        // Splits the milliseconds into days and remainders: 90,061,000 gives 1 day, 1 hour, 1
        // minute and 1 second, which selects the day-and-hour string.
        int day = (int) (millisLeft / 86400000);
        int hour = (int) (millisLeft % 86400000 / 3600000);
        int minute = (int) (millisLeft % 3600000 / 60000);
        int second = (int) (millisLeft % 60000 / 1000);
        String date = null;
        if (day > 0) {
            if (hour > 0) {
                date = app.getString(R.string.remaining_d_h, day, hour);
            } else {
                date = app.getString(R.string.remaining_d, day);
            }
        } else if (hour <= 5 && (hour != 5 || minute <= 0 && second <= 0)) {
            // hour is 0 to 5 in this branch, so the fixed "0" prefix always yields two digits: 4 h
            // 7 min 3 s becomes 04:07:03.
            date = CommonHelper.newBuilderFromParts("0", hour, ":")
                .append(minute >= 10 ? minute : CommonHelper.concatInt("0", minute))
                .append(":").append(second >= 10 ? second : CommonHelper.concatInt("0", second)).toString();
        } else if (minute > 0) {
            date = app.getString(R.string.remaining_h_min, hour, minute);
        } else {
            date = app.getString(R.string.remaining_h, hour);
        }
        countdownTimer.display.setText(app.getString(R.string.remaining, date));
    }

    public Handler handler;

    /**
     * 重置开始倒计时
     */
    public final synchronized CountdownTimer start() {
        running = true; //是否开始倒计时
        if (this.totalMillis <= 0) {
            if (display != null) {
                display.setText("0s");
            }
            stop();
            return this;
        }
        endTime = SystemClock.elapsedRealtime() + totalMillis;
        if (handler == null){
            // The handler is created once, on the first start, bound to the Looper of that calling
            // thread, and every tick then runs there.
            handler = new Handler(callback);
        }
        // Clearing queued ticks first keeps a restart from running two tick chains at once.
        handler.removeMessages(1);
        handler.sendMessage(handler.obtainMessage(1));
        return this;
    }

    /**
     * 停止倒计时
     */
    public final synchronized void stop() {
        running = false;
        if (handler != null){
            handler.removeMessages(1);
        }
    }

    public Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            synchronized (CountdownTimer.this) {
                if (!running) {
                    Logger.debug(tag, "isStopHandlerStatus===" + Boolean.FALSE.hashCode());
                    return false;
                }
                final long millisLeft = endTime - SystemClock.elapsedRealtime();
                Logger.info(tag, "millisLeft===" + millisLeft);
                if (millisLeft <= 0) {
                    if (display != null) {
                        display.setText("0s");
                    }
                    stop();
                }else if (millisLeft < interval){
                    // no tick, just delay until done
                    handler.sendMessageDelayed(handler.obtainMessage(1), millisLeft);
                }else {
                    // With an interval of 1000 and an update taking 2,300 ms, delay starts at
                    // -1,300 and is raised to 700, so the next tick lands three intervals after
                    // this one started.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    updateText(CountdownTimer.this, millisLeft);
                    // take into account the time spent updating the text
                    long delay = lastTickStart + interval - SystemClock.elapsedRealtime();
                    // if the update took longer than one interval, skip to the next interval
                    while (delay < 0) delay += interval;
                    handler.sendMessageDelayed(handler.obtainMessage(1), delay);
                }
            }
            return false;
        }
    };
}
