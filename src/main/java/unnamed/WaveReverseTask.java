package unnamed;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

/**
 * Copies the track's file through copyFrom into a temporary file, then repoints the track, and
 * optionally the waves sharing its file on the same timeline, at the result.
 */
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
        String tempName = FirDesign.tempName(track.getFile().getPath());
        AudioFormat format = track.getFile().getFormat();
        AudioFile targetFile;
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

        // On an open failure nothing has changed yet, so returning is enough.
        try {
            targetFile = new AudioFile(tempName, "rw", true, format);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        track.getFile().copyFrom(targetFile, progressDialog);

        try {
            targetFile.close();
            // Both files must be closed before the track reopens onto the new file.
            track.getFile().close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Cannot close the file", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // If the track is not found, timeline and trackIndex stay 0.
        timeline = 0;
        trackIndex = 0;
        found = false;
        for (int t = 0; t < Limits.trackCount && !found; t++) {
            for (int k = 0; k < window.timelines[t].size() && !found; k++) {
                if (track == window.timelines[t].getTrack(k)) {
                    found = true;
                    timeline = t;
                    trackIndex = k;
                }
            }
        }
        // Saved before open resets them; sourceFile keeps the old path for matching shared waves.
        gain = track.getGain();
        offset = track.getOffset();
        rate = track.getRate();
        sourceFile = new File(track.getFile().getPath());

        convertAll = 0;
        // askedAlready limits the question to one prompt, whatever the answer.
        boolean askedAlready = false;
        for (int k = 0; k < window.timelines[timeline].size()
                && convertAll == 0; k++) {
            if (window.timelines[timeline].getTrack(k).getFile().getPath()
                    .equals(sourceFile.getPath())
                    && window.timelines[timeline].getTrack(k) != track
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
        // The undo edit covers the main track and, on Yes, every matching wave, before any of them
        // change.
        handler = new TrackEditHandler(window);
        handler.edit.track = window.trackSet.get(timeline);
        handler.edit.addWave(track);
        if (convertAll == 1) {
            for (int k = window.timelines[timeline].size() - 1; k >= 0; k--)
                if (window.timelines[timeline].getTrack(k).getFile()
                        .getPath().equals(sourceFile.getPath())
                        && window.timelines[timeline].getTrack(k) != track)
                    handler.edit.addWave(window.timelines[timeline].getTrack(k));
        }
        args = new Object[1];
        args[0] = handler;
        AppContext.undoManager.addEdit(args, "Undo Reverse Wave");

        window.trackSet.put(timeline, trackIndex);

        /* Replace the input file with a new one for all tracks that point to it */

        /** Destination file */
        File targetFileObj = new File(targetFile.getPath());
        if (!track.open(targetFileObj, -1.0F, -1)) {
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Cannot open the file", "Error",
                    JOptionPane.ERROR_MESSAGE);
            // Unlike the later failure, this path closes the progress dialog before returning.
            progressDialog.dispose();
            return;
        }

        track.setName(targetFileObj.getName());
        track.setGain(gain);
        track.setOffset(offset, false);
        track.getFile().setRate(rate);
        window.trackSet.put(track.getFile(), timeline);
        track.refresh();
        progressDialog.dispose();

        if (convertAll == 1) {
            // Walks backwards through the timeline, reopening each wave that still points at the
            // old path.
            for (int k = window.timelines[timeline].size() - 1; k >= 0; k--) {
                if (window.timelines[timeline].getTrack(k) != track
                        && window.timelines[timeline].getTrack(k).getFile()
                                .getPath().equals(sourceFile.getPath())) {
                    gain = window.timelines[timeline].getTrack(k).getGain();
                    offset = window.timelines[timeline].getTrack(k)
                            .getOffset();
                    rate = window.timelines[timeline].getTrack(k).getRate();
                    window.trackSet.put(timeline, window.timelines[timeline]
                            .getTrack(k).getFile());

                    if (!window.timelines[timeline].getTrack(k).open(targetFileObj,
                            -1.0F, -1)) {
                        JOptionPane.showMessageDialog(AppContext.frame,
                                "Cannot open the file", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        // Waves already reopened keep the new file; the rest keep the old one.
                        return;
                    }
                    window.timelines[timeline].getTrack(k).setName(targetFileObj.getName());
                    window.timelines[timeline].getTrack(k).setGain(gain);
                    window.timelines[timeline].getTrack(k).setOffset(offset,
                            false);
                    window.timelines[timeline].getTrack(k).getFile().setRate(rate);
                    window.trackSet.put(window.timelines[timeline].getTrack(k).getFile(), timeline);
                    window.timelines[timeline].getTrack(k).refresh();
                }
            }
        }
        window.refresh();
    }
}
