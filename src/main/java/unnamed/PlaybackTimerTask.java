package unnamed;

import java.util.TimerTask;

/**
 * Runs on each timer tick to follow a playing clip: it reports the position in milliseconds,
 * handles the end of playback, and wraps or steps back the clip position.
 */
final class PlaybackTimerTask extends TimerTask {
    private Player player;
    
    PlaybackTimerTask(Player player) {
    
        super();
        this.player = player;
    }
    
    public final void run() {
    
        if (player.state.clip == null)
            return;
        if (!player.state.paused)
            player.updatePosition((player.state.clip == null ? 0L : player.state.clip.getMicrosecondPosition()) / 1000L);
        if (!player.state.running)
            player.onEnd();
        if (player.state.looping) {
            if (player.state.clip.getMicrosecondPosition() / 1000000.0 > player.state.endSeconds) {
                // Jumps back to the loop start; a startSeconds of 2.5, for example, becomes
                // 2,500,000 microseconds.
                player.state.clip.setMicrosecondPosition((long)(player.state.startSeconds * 1.0E6));
            }
        } else {
            // Playback stops within one millisecond of endSeconds.
            if (player.state.clip.getMicrosecondPosition() / 1000000.0 >= player.state.endSeconds - 0.001) {
                player.state.stop();
                return;
            }
            // Rewinding moves back 300,000 microseconds, which is 0.3 seconds, on each tick.
            if (player.state.rewinding)
                player.state.clip.setMicrosecondPosition(player.state.clip.getMicrosecondPosition() - 300000L); 
        }
    }
}
