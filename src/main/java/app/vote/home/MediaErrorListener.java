/*
 * Error listener that always returns false, leaving each MediaPlayer error unhandled so the
 * player's completion listener still runs.
 */
package app.vote.home;

import android.media.MediaPlayer;

import org.jetbrains.annotations.Nullable;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(@Nullable MediaPlayer mp, int what, int extra) {
        return false;
    }
}
