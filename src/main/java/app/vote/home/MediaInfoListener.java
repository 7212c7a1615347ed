/*
 * Info listener that ignores every MediaPlayer info event, returning false so none counts as
 * handled.
 */
package app.vote.home;

import android.media.MediaPlayer;

import org.jetbrains.annotations.Nullable;

public final class MediaInfoListener implements MediaPlayer.OnInfoListener {
    @Override
    public boolean onInfo(@Nullable MediaPlayer mp, int what, int extra) {
        return false;
    }
}
