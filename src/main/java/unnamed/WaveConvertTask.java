/*
 * Waits in its own thread for an AudioConverter2 session to end, then points the converted track,
 * and optionally the other waves on its timeline that share its source path, at the session's
 * target file. Callers set session, track and trackModel before run. run polls session.running
 * every 500 ms, quits if interrupted or if session.done is false, finds the track's timeline, asks
 * once about same-file waves and registers a MoveWaveEdit for undo. Then for each affected wave it
 * removes the document from trackModel, clears and reopens the wave on the target, restores
 * volume, position and rate, and adds the new document back.
 */
package unnamed;

import java.io.File;

import javax.swing.JOptionPane;

public final class WaveConvertTask implements Runnable {
    public AudioConverter2 session;
    public AudioInput track;
    public Track2 trackModel;
    private Project2 window;

    public WaveConvertTask(Project2 window) {
        this.window = window;
    }

    @Override
    public final void run() {
        /** Whether to convert tracks or not */
        int convertAll;
        /** Converted file */
        File tempFile;
        /** Timeline index of track */
        int timeline;
        /** Indicates whether the track has been found or not */
        boolean found;
        MoveWaveEdit edit;
        Object[] args;
        double gain;
        double offset;
        double rate;

        try {
            // Thread.sleep blocks the calling thread for the whole conversion, so run needs a
            // thread other than the one driving the converter.
            while (session.running)
                Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }

        // A session that stopped without setting done is left without any change or message.
        if (!session.done)
            return;
        tempFile = new File(session.target.getPath());

        // If the track is not found, timeline stays 0 and the first timeline is searched for
        // same-file waves.
        timeline = 0;
        found = false;
        for (int t = 0; t < Limits.trackCount && !found; t++) {
            for (int k = 0; k < window.tracks[t].getInputCount() && !found; k++) {
                if (window.tracks[t].getTrack(k) == track) {
                    timeline = t;
                    found = true;
                }
            }
        }

        // -1 means not asked yet; if no other wave shares the path it stays -1 and acts like No in
        // the checks below.
        convertAll = -1;

        // The user is asked at most once: convertAll turns 1 on Yes or 0 on No, either of which
        // ends the loop.
        for (int k = 0; k < window.tracks[timeline].getInputCount() && convertAll < 0; k++) {
            if (window.tracks[timeline].getTrack(k) != track
                    && convertAll < 0
                    && window.tracks[timeline].getTrack(k).getDocument()
                            .getPath().equals(track.getDocument().getPath())) {
                Object[] options = { "Yes", "No" };
                int result = JOptionPane
                        .showOptionDialog(
                                AppContext.frame,
                                "Do you want to convert the remaining wave blocks using the same file?",
                                "Convert", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, options,
                                options[1]);
                if (result == JOptionPane.YES_OPTION)
                    convertAll = 1;
                else
                    convertAll = 0;
            }
        }

        // The edit goes to the undo manager directly here, not wrapped in a TrackEditHandler; its
        // track is the caller's trackModel.
        edit = new MoveWaveEdit();
        edit.track = trackModel;
        edit.addWave(track);

        if (convertAll == 1) {
            // Same-file waves are added to the edit in ascending index order, while the reopening
            // loop below walks them in descending order.
            for (int k = 0; k < window.tracks[timeline].getInputCount(); k++) {
                if (window.tracks[timeline].getTrack(k) != track
                        && window.tracks[timeline].getTrack(k).getDocument()
                                .getPath().equals(track.getDocument().getPath()))
                    edit.addWave(window.tracks[timeline].getTrack(k));
            }
        }
        args = new Object[1];
        args[0] = edit;
        AppContext.undoManager.addEdit(args, "Undo Convert Wave");

        /* Remove the old input from the track model */
        trackModel.remove(track.getDocument());

        // Settings are captured before clear so they can be reapplied to the reopened wave.
        gain = track.getVolume();
        offset = track.getPosition();
        rate = track.getRate();
        track.clear();

        // On failure the undo entry is already registered and the old document is already out of
        // trackModel; the method returns without re-adding it or refreshing the window.
        if (!track.open(tempFile, -1.0F, -1)) {
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Error when opening wave", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        track.setVolume(gain);
        track.setPosition(offset, false);
        track.getDocument().setRate(rate);

        // Let the track model know about the new input file
        trackModel.add(track.getDocument());

        track.setName(tempFile.getName());
        track.refresh();
        if (convertAll == 1) {
            for (int k = window.tracks[timeline].getInputCount() - 1; k >= 0; k--) {
                // Compares against session.source because track's own document now points at
                // tempFile.
                if (window.tracks[timeline].getTrack(k) != track
                        && window.tracks[timeline].getTrack(k).getDocument()
                                .getPath().equals(session.source.getPath())) {
                    /* Remove the old input from the track model */
                    trackModel.remove(window.tracks[timeline].getTrack(k)
                            .getDocument());

                    gain = window.tracks[timeline].getTrack(k).getVolume();
                    offset = window.tracks[timeline].getTrack(k).getPosition();
                    rate = window.tracks[timeline].getTrack(k).getRate();
                    window.tracks[timeline].getTrack(k).clear();

                    if (!window.tracks[timeline].getTrack(k).open(tempFile,
                            -1.0F, -1)) {
                        JOptionPane.showMessageDialog(AppContext.frame,
                                "Error when opening wave", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        // A failure stops the remaining waves and skips window.refresh, leaving
                        // earlier waves already switched.
                        return;
                    }
                    window.tracks[timeline].getTrack(k).setVolume(gain);
                    window.tracks[timeline].getTrack(k).setPosition(offset,
                            false);
                    window.tracks[timeline].getTrack(k).getDocument()
                            .setRate(rate);

                    /* Let the track model know about the new input file */
                    trackModel.add(window.tracks[timeline].getTrack(k)
                            .getDocument());

                    window.tracks[timeline].getTrack(k).setName(
                            tempFile.getName());
                    window.tracks[timeline].getTrack(k).refresh();
                }
            }
        }
        window.refresh();
    }
}
