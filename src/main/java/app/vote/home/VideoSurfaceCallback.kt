/*
 * Connects a video row's TextureView to the adapter's shared media player. When the surface
 * becomes available, it takes a player from the adapter's listener, registers prepared and
 * completion handlers, wraps the texture in a Surface, sets headerSubtitle as the data source and
 * prepares asynchronously. The prepared handler fills the duration label, and the completion
 * handler restores the play icon and the cover image. When the surface is destroyed, the Surface
 * is released, the controls are reset and the listener's onPlaybackStarted is called.
 */
package app.vote.home

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View

class VideoSurfaceCallback (private val playerHost: HomeVoteAdapter,
                            private val viewHolder: HomeVoteAdapter.VideoItemHolder
)
    : TextureView.SurfaceTextureListener {

    @SuppressLint("Recycle")
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // With no listener, the existing mediaPlayer is used; if that is null, the !! below throws
        // inside the try and setup is skipped.
        playerHost.listener?.let {
            playerHost.mediaPlayer = it.getPlayer()
            playerHost.mediaPlayer!!.setOnPreparedListener { p ->
                val duration = p.duration.toLong()
                // For example, 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05"; 65,000
                // ms shows as "01:05".
                val hours = (duration / 3600000L).toInt()
                val minutes = (duration % 3600000L / 60000L).toInt()
                val seconds = (duration % 60000L / 1000L).toInt()
                // duration shown as [hh:]mm:ss
                viewHolder.videoTimeText.text =
                    (if (hours > 0) (if (hours < 10) "0$hours" else "$hours") + ":" else "") +
                    (if (minutes < 10) "0" else "") + minutes + ":" +
                    (if (seconds < 10) "0$seconds" else seconds.toString())
            }
            // On completion, the row returns to its idle look, so PlayPauseClickListener can start
            // it again.
            playerHost.mediaPlayer!!.setOnCompletionListener {
                viewHolder.playPauseButton.visibility = View.VISIBLE
                viewHolder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)
                viewHolder.utilImage.visibility= View.VISIBLE
            }
        }

        try {
            // The Surface is kept on the holder so onSurfaceTextureDestroyed can release it and
            // clear the reference.
            viewHolder.videoSurface = Surface(surfaceTexture)
            playerHost.mediaPlayer!!.setSurface(viewHolder.videoSurface)
            // The text of headerSubtitle is used as the media path or URL.
            playerHost.mediaPlayer!!.setDataSource(playerHost.headerSubtitle!!.toString())
            playerHost.mediaPlayer!!.prepareAsync()
        }catch (ex: Exception) {
            // playback setup failures are ignored
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The holder's Surface is released and set to null, so a later surface creates a fresh
        // one.
        viewHolder.videoSurface?.release()
        viewHolder.videoSurface = null
        viewHolder.playPauseButton.visibility = View.VISIBLE
        viewHolder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)
        viewHolder.utilImage.visibility=View.VISIBLE
        try {
            // Any exception from the listener call is caught and ignored, so the reset above
            // always stands.
            playerHost.listener?.onPlaybackStarted()
            if (playerHost.mediaPlayer != null) {
            }

        }catch (ex: Exception) {
            // release failures are ignored
        }
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
