/*
 * Converts the file behind one wave into a new file and switches the wave over to it. Optionally
 * it also switches the other waves on the same track that read the same file. The caller must fill
 * wave, progressDialog and waveSaver before run, since the constructor sets only the project. The
 * steps are: write the converted file, locate the wave's track, ask once about the sibling waves,
 * register an undo edit, then reopen each affected wave on the new file while keeping its volume,
 * position and rate.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class SaveWaveTask implements Runnable {

    private Project2 owner;

    public AudioInput wave;
    public ProgressDialog2 progressDialog;
    public AudioConverter2 waveSaver;

    SaveWaveTask(Project2 project) {
        owner = project;
    }

    @Override
    public final void run() {
        AudioDocument targetDoc;
        // The target path is derived from the source path by FirDesign.tempName, and the target
        // uses the source's AudioFormat.
        String path = FirDesign.tempName(wave.getDocument().getPath());
        // create a new file writer to write
        // the audio samples of the wave
        AudioFormat fo = wave.getDocument().getFormat();
        try {
            targetDoc = new AudioDocument(path, "rw", true, fo);
            // An unreadable source, a failed prepare("data"), or a false finish on the target each
            // close the target and dispose the progress dialog before any conversion runs.
            if (!wave.getDocument().isReadable()) {
                targetDoc.close();
                progressDialog.dispose();
                return;
            }
            if (!wave.getDocument().prepare("data")) {
                targetDoc.close();
                progressDialog.dispose();
                return;
            }
            if (targetDoc.finish() == false) {
                targetDoc.close();
                progressDialog.dispose();
                return;
            }
            // finish is called again after convert. A false result there also aborts, and the
            // source document is left open.
            waveSaver.convert(wave.getDocument(),targetDoc,progressDialog);
            if (targetDoc.finish() == false) {
                targetDoc.close();
                progressDialog.dispose();
                return;
            }
            targetDoc.close();
            wave.getDocument().close();
            int i;
            int j;
            int found = 0;
            int trackIndex = 0;
            i = 0;
            // Finds the first track whose inputs contain this exact wave object. If no track does,
            // trackIndex stays 0.
            while ((i < Limits.trackCount) && (found == 0)) {
                j = 0;
                while ((j < owner.tracks[i].getInputCount()) && (found == 0)) {
                    if (wave == owner.tracks[i].getTrack(j)) {
                        found = 1;
                        trackIndex = i;
                    }
                    j++;
                }
                i++;
            }
            int convertAll = 0;
            int confirmed = 0;
            // Asks at most once. The loop stops at the first other wave on the track with the same
            // path, whatever the answer, and "No" is the default option.
            for (j = 0; (j < owner.tracks[trackIndex].getInputCount()) && (convertAll == 0) && (confirmed == 0);j++) {
                if (((owner.tracks[trackIndex].getTrack(j).getDocument(). getPath()).equals(wave.getDocument().getPath())) && (owner.tracks[trackIndex].getTrack(j) != wave)) {
                    Object[] options = new Object[2];
                    options[0] = "Yes";
                    options[1] = "No";
                    int reply = JOptionPane.showOptionDialog(AppContext.frame, "Do you want to convert the remaining waves that use the same file?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                    if (reply == JOptionPane.YES_OPTION) {
                        convertAll = 1;
                    }
                    confirmed = 1;
                }
            }
            double volume = wave.getVolume();
            double offset = wave.getPosition();
            double rate = wave.getRate();
            // Captured while the wave still points at its old file; every sibling test below
            // compares against this old path.
            File f = new File(wave.getDocument().getPath());
            TrackEditHandler edit = new TrackEditHandler(owner);
            edit.edit.track = owner.timeline.getTrack(trackIndex);
            edit.edit.addWave(wave);
            if (convertAll != 0) {
                for (j = owner.tracks[trackIndex].getInputCount()-1; j >= 0; j--) {
                    if (((owner.tracks[trackIndex].getTrack(j). getDocument().getPath()).equals(f.getPath())) && (owner.tracks[trackIndex].getTrack(j) != wave)) {
                        edit.edit.addWave(owner.tracks[trackIndex].
                                getTrack(j));
                    }
                }
            }
            // The edit, holding the wave and (with convertAll) its siblings, is registered before
            // the timeline is changed.
            AppContext.undoManager.addEdit(new Object[] { edit }, new PackedTextDecoder(new long[]{-2381415627553475384L, -292818181037614303L, 6621958820428335334L}).toString());
            owner.timeline.getTrack(trackIndex).remove(wave.getDocument());
            File f2 = new File(targetDoc.getPath());
            // If the new file cannot be opened, the wave is reopened on its old file. It gets back
            // its saved volume, position and rate and is put back on the timeline before the error
            // is shown.
            if (!wave.open(f2, -1.0f, -1)) {
                progressDialog.dispose();
                if (wave.open(f, -1.0f, -1)) {
                    wave.setVolume(volume);
                    wave.setPosition(offset, false);
                    wave.getDocument().setRate(rate);
                    owner.timeline.getTrack(trackIndex).add(wave.getDocument());
                    wave.refresh();
                }
                JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            wave.setName(f2.getName());
            wave.setVolume(volume);
            wave.setPosition(offset, false);
            wave.getDocument().setRate(rate);
            owner.timeline.getTrack(trackIndex).add(wave.getDocument());
            wave.refresh();
            progressDialog.dispose();
            // Siblings are walked from the last input backwards. Each one is taken off the
            // timeline, reopened on the new file and given back its own volume, position and rate.
            // A failed open shows an error and returns at once.
            if (convertAll != 0) {
                for (j = owner.tracks[trackIndex].getInputCount()-1; j >= 0; j--) {
                    if (owner.tracks[trackIndex].getTrack(j) != wave) {
                        if ((owner.tracks[trackIndex].getTrack(j). getDocument().getPath()).equals(f.getPath())) {
                            double volume2 = owner.tracks[trackIndex]. getTrack(j).getVolume();
                            double offset2 = owner.tracks[trackIndex]. getTrack(j).getPosition();
                            double rate2 = owner.tracks[trackIndex]. getTrack(j).getRate();
                            owner.timeline.getTrack(trackIndex).remove(owner.tracks[trackIndex]. getTrack(j).getDocument());
                            if (!owner.tracks[trackIndex].getTrack(j). open(f2, -1.0f, -1)) {
                                JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            owner.tracks[trackIndex].getTrack(j).setName(f2.getName());
                            owner.tracks[trackIndex].getTrack(j).setVolume(volume2);
                            owner.tracks[trackIndex].getTrack(j).setPosition(offset2, false);
                            owner.tracks[trackIndex].getTrack(j).getDocument().setRate(rate2);
                            owner.timeline.getTrack(trackIndex).add(owner.tracks[trackIndex].getTrack(j).getDocument());
                            owner.tracks[trackIndex].getTrack(j).refresh();
                        }
                    }
                }
            }
            owner.refresh();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot save the file", "Error", JOptionPane.ERROR_MESSAGE);
            progressDialog.dispose();
            return;
        }
    }
}
