/*
 * Hands a new temporary document to the track document's copyFrom together with the progress
 * dialog, then rebinds the track, and optionally the other waves on its timeline that use the same
 * file, to that new file. Callers set track and progressDialog before run. After both documents
 * are closed, it finds the track's timeline, asks once about same-file waves and records a
 * TrackEditHandler for undo. It then removes, reopens and re-adds each affected document on the
 * timeline model, keeping volume, position and rate. An error in opening or closing the files ends
 * the task with a message and the progress dialog closed.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class WaveReverseTask implements Runnable {
    public AudioInput track;
    public ProgressDialog2 progressDialog;
    private Project2 window;

    WaveReverseTask(Project2 window) {
        this.window = window;
    }

    @Override
    public final void run() {
        /** Filename of a temporary file */
        String tempName = FirDesign.tempName(track.getDocument().getPath());
        AudioFormat format = track.getDocument().getFormat();
        AudioDocument targetFile;
        int convertAll;
        TrackEditHandler handler;
        Object[] args;
        /** Track source file */
        File sourceFile;
        /** Gain of the track */
        double gain;
        /** Offset of the track */
        double offset;
        /** Playback rate */
        double rate;

        /** Timeline ID of track */
        int timeline;
        /** Track ID within the timeline */
        int trackIndex;
        /** True if the wave track has been found in the timelines */
        boolean found;

        try {
            // The temporary document is opened with "rw" in the same AudioFormat as the source.
            targetFile = new AudioDocument(tempName, "rw", true, format);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
            progressDialog.dispose();
            return;
        }
        track.getDocument().copyFrom(targetFile, progressDialog);

        // Both files are closed before any wave is reopened on the new path.
        try {
            targetFile.close();
            track.getDocument().close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Cannot close the file", "Error",
                    JOptionPane.ERROR_MESSAGE);
            progressDialog.dispose();
            return;
        }

        // If the track is not found, timeline and trackIndex stay 0.
        timeline = 0;
        trackIndex = 0;
        found = false;
        for (int t = 0; t < Limits.trackCount && !found; t++) {
            for (int k = 0; k < window.tracks[t].getInputCount() && !found; k++) {
                if (track == window.tracks[t].getTrack(k)) {
                    found = true;
                    timeline = t;
                    trackIndex = k;
                }
            }
        }
        gain = track.getVolume();
        offset = track.getPosition();
        rate = track.getRate();
        sourceFile = new File(track.getDocument().getPath());

        // Same single-prompt rule as the save task: convertAll becomes 1 only on Yes, and
        // askedAlready blocks a second prompt after No.
        convertAll = 0;
        boolean askedAlready = false;
        for (int k = 0; k < window.tracks[timeline].getInputCount()
                && convertAll == 0; k++) {
            if (window.tracks[timeline].getTrack(k).getDocument().getPath()
                    .equals(sourceFile.getPath())
                    && window.tracks[timeline].getTrack(k) != track
                    && !askedAlready) {
                Object[] options = { "Yes", "No" };
                int result = JOptionPane
                        .showOptionDialog(
                                AppContext.frame,
                                "Do you want to convert the remaining waves that use the same file?",
                                "Warning", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, options,
                                options[1]);
                if (result == JOptionPane.YES_OPTION)
                    convertAll = 1;
                askedAlready = true;
            }
        }
        handler = new TrackEditHandler(window);
        handler.edit.track = window.timeline.getTrack(timeline);
        handler.edit.addWave(track);
        if (convertAll == 1) {
            for (int k = window.tracks[timeline].getInputCount() - 1; k >= 0; k--)
                if (window.tracks[timeline].getTrack(k).getDocument()
                        .getPath().equals(sourceFile.getPath())
                        && window.tracks[timeline].getTrack(k) != track)
                    handler.edit.addWave(window.tracks[timeline].getTrack(k));
        }
        args = new Object[1];
        args[0] = handler;
        AppContext.undoManager.addEdit(args, "Undo Reverse Wave");

        // Removed from the timeline model before reopening; added back once the new file is open.
        window.timeline.getTrack(timeline).remove(track.getDocument());

        /* Replace the input file with a new one for all tracks that point to it */

        /** Destination file */
        File targetFileObj = new File(targetFile.getPath());
        // Unlike the save task, a failure here does not reopen the source file; the undo entry is
        // registered and the old document is already out of the timeline model.
        if (!track.open(targetFileObj, -1.0F, -1)) {
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Cannot open the file", "Error",
                    JOptionPane.ERROR_MESSAGE);
            progressDialog.dispose();
            return;
        }

        track.setName(targetFileObj.getName());
        track.setVolume(gain);
        track.setPosition(offset, false);
        track.getDocument().setRate(rate);
        window.timeline.getTrack(timeline).add(track.getDocument());
        track.refresh();
        progressDialog.dispose();

        // Each same-file wave repeats the main track's steps: save settings, remove, reopen on the
        // new file, restore settings, add back and refresh.
        if (convertAll == 1) {
            for (int k = window.tracks[timeline].getInputCount() - 1; k >= 0; k--) {
                if (window.tracks[timeline].getTrack(k) != track
                        && window.tracks[timeline].getTrack(k).getDocument()
                                .getPath().equals(sourceFile.getPath())) {
                    gain = window.tracks[timeline].getTrack(k).getVolume();
                    offset = window.tracks[timeline].getTrack(k)
                            .getPosition();
                    rate = window.tracks[timeline].getTrack(k).getRate();
                    window.timeline.getTrack(timeline).remove(window.tracks[timeline]
                            .getTrack(k).getDocument());

                    if (!window.tracks[timeline].getTrack(k).open(targetFileObj,
                            -1.0F, -1)) {
                        JOptionPane.showMessageDialog(AppContext.frame,
                                "Cannot open the file", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        // A failure stops the remaining waves and skips window.refresh.
                        return;
                    }
                    window.tracks[timeline].getTrack(k).setName(targetFileObj.getName());
                    window.tracks[timeline].getTrack(k).setVolume(gain);
                    window.tracks[timeline].getTrack(k).setPosition(offset,
                            false);
                    window.tracks[timeline].getTrack(k).getDocument().setRate(rate);
                    window.timeline.getTrack(timeline).add(window.tracks[timeline].getTrack(k).getDocument());
                    window.tracks[timeline].getTrack(k).refresh();
                }
            }
        }
        window.refresh();
    }
}
