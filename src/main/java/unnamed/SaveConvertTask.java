/*
 * Converts one track's audio document into a new temporary file, then rebinds that track, and
 * optionally the other waves on the same timeline that share its source file, to the new file.
 * Callers must assign track, progressDialog and exporter before run, which uses them at once;
 * window supplies the timeline arrays and the final refresh. The steps run in order: write the
 * temporary file through exporter.convert, find the track's timeline, ask once about same-file
 * waves, register a TrackEditHandler with the undo manager, then remove, reopen and re-add each
 * affected document while keeping its volume, position and rate. Early failures close the target
 * and dispose the progress dialog; later ones show a message and stop.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class SaveConvertTask implements Runnable {
    public AudioInput track;
    public ProgressDialog2 progressDialog;
    public AudioConverter2 exporter;
    private Project2 window;

    SaveConvertTask(Project2 window) {
        this.window = window;
    }

    @Override
    public final void run() {
        /** Filename of a temporary file */
        String tempName = FirDesign.tempName(track.getDocument().getPath());
        AudioFormat format = track.getDocument().getFormat();
        AudioDocument targetFile;
        /** Whether to convert remaining wave tracks or not */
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
        /** True if the wave track has been found in the timelines */
        boolean found;

        try {
            // The target document is created with the same AudioFormat as the source.
            targetFile = new AudioDocument(tempName, new PackedTextDecoder(new long[] { -5671197482567098705L, 3675740078169443664L }).toString(),
                    true, format);
            // An unreadable source ends the task silently, with only the progress dialog closed
            // and no undo entry recorded.
            if (!track.getDocument().isReadable()) {
                /* Files aren't ready */
                targetFile.close();
                progressDialog.dispose();
                return;
            }

            if (!track.getDocument().prepare(new PackedTextDecoder(new long[] { 4431828364992517070L, -1356222414110095932L }).toString())) {
                targetFile.close();
                progressDialog.dispose();
                return;
            }

            // finish is checked both before and after convert; a false result at either point
            // aborts the same way as the readability and prepare checks.
            if (!targetFile.finish()) {
                targetFile.close();
                progressDialog.dispose();
                return;
            }
            /** Convert the input file */
            exporter.convert(track.getDocument(), targetFile, progressDialog);
            if (!targetFile.finish()) {
                targetFile.close();
                progressDialog.dispose();
                return;
            }
            // Both documents are closed here; the track and its sibling waves are later reopened
            // by path from the new file.
            targetFile.close();
            track.getDocument().close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Cannot save the file", "Error",
                    JOptionPane.ERROR_MESSAGE);
            progressDialog.dispose();
            return;
        }

        // If the track is not found in any timeline, timeline stays 0 and the rest of the method
        // works on the first timeline.
        timeline = 0;
        found = false;
        for (int t = 0; t < Limits.trackCount && !found; t++)
            for (int k = 0; k < window.tracks[t].getInputCount() && !found; k++)
                if (track == window.tracks[t].getTrack(k)) {
                    found = true;
                    timeline = t;
                }
        // convertAll ends the loop as soon as it becomes 1; askedAlready prevents a second prompt
        // after a No, so three other waves sharing the file yield one question either way.
        convertAll = 0;
        boolean askedAlready = false;
        for (int k = 0; k < window.tracks[timeline].getInputCount()
                && convertAll == 0; k++) {
            if (window.tracks[timeline].getTrack(k).getDocument().getPath()
                    .equals(track.getDocument().getPath())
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

        // These settings are saved before the document is swapped so the reopened track gets the
        // same volume, position and rate.
        gain = track.getVolume();
        offset = track.getPosition();
        rate = track.getRate();
        sourceFile = new File(track.getDocument().getPath());
        handler = new TrackEditHandler(window);
        handler.edit.track = window.timeline.getTrack(timeline);
        // The undo edit lists the converted track first, then the same-file waves in descending
        // index order.
        handler.edit.addWave(track);
        if (convertAll == 1) {
            for (int k = window.tracks[timeline].getInputCount() - 1; k >= 0; k--)
                if (window.tracks[timeline].getTrack(k).getDocument()
                        .getPath().equals(sourceFile.getPath())
                        && window.tracks[timeline].getTrack(k) != track)
                    handler.edit.addWave(window.tracks[timeline].getTrack(k));
        }
        // The undo manager receives a one-element array holding the handler, plus a label string.
        args = new Object[1];
        args[0] = handler;
        AppContext.undoManager.addEdit(args, new PackedTextDecoder(new long[] { -2381415627553475384L, -292818181037614303L, 6621958820428335334L }).toString());

        // The old document is taken out of the timeline's track model before reopening and the new
        // one is added back after.
        window.timeline.getTrack(timeline).remove(track.getDocument());

        /* Replace the input file with a new one for all tracks that point to it */

        /** Destination file */
        File targetFileObj = new File(targetFile.getPath());
        // On failure the undo entry is already registered; the progress dialog is closed and the
        // track goes back on its old file.
        if (!track.open(targetFileObj, -1.0F, -1)) {
            progressDialog.dispose();
            // If reopening the source also fails, the track is neither restored nor added back to
            // the timeline model; the error message is shown either way.
            if (track.open(sourceFile, -1.0F, -1)) {
                track.setVolume(gain);
                track.setPosition(offset, false);
                track.getDocument().setRate(rate);
                window.timeline.getTrack(timeline).add(track.getDocument());
                track.refresh();
            }
            JOptionPane.showMessageDialog(AppContext.frame,
                    "Cannot open the file", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        track.setName(targetFileObj.getName());
        track.setVolume(gain);
        track.setPosition(offset, false);
        track.getDocument().setRate(rate);
        window.timeline.getTrack(timeline).add(track.getDocument());
        track.refresh();
        progressDialog.dispose();

        // Each remaining same-file wave gets the same sequence as the main track: save settings,
        // remove the old document, reopen on the target, restore settings, add back and refresh.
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

                    if (!window.tracks[timeline].getTrack(k).open(
                            targetFileObj, -1.0F, -1)) {
                        JOptionPane.showMessageDialog(AppContext.frame,
                                "Cannot open the file", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        // A failure here leaves earlier waves already switched to the new file and
                        // skips window.refresh.
                        return;
                    }
                    window.tracks[timeline].getTrack(k).setName(
                            targetFileObj.getName());
                    window.tracks[timeline].getTrack(k).setVolume(gain);
                    window.tracks[timeline].getTrack(k).setPosition(
                            offset, false);
                    window.tracks[timeline].getTrack(k).getDocument()
                            .setRate(rate);
                    window.timeline.getTrack(timeline).add(window.tracks[timeline].getTrack(k)
                            .getDocument());
                    window.tracks[timeline].getTrack(k).refresh();
                }
            }
        }
        // Refreshes the whole window after all affected waves have been rebound.
        window.refresh();
    }
}
