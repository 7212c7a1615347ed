/*
 * Toggles the adapter's shared mediaPlayer when a video row is clicked, and does nothing while no
 * player is set. Pausing shows the play icon. Starting hides the cover image, hides the button
 * behind a pause icon and clears the texture view's background.
 */
package app.vote.home

import android.view.View

class PlayPauseClickListener(
    private val playerHost: HomeVoteAdapter,
    private val viewHolder: HomeVoteAdapter.VideoItemHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        // mediaPlayer stays null until VideoSurfaceCallback assigns one when a surface becomes
        // available.
        if (playerHost.mediaPlayer == null) return
        if (playerHost.mediaPlayer !!.isPlaying) {
            playerHost.mediaPlayer !!.pause()
            viewHolder.playPauseButton.visibility = View.VISIBLE
            viewHolder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)
        }
        else {
            playerHost.mediaPlayer !!.start()
            viewHolder.utilImage.visibility=View.GONE
            viewHolder.playPauseButton.visibility = View.INVISIBLE
            viewHolder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
            viewHolder.videoTextureView.background = null
        }
    }
}
