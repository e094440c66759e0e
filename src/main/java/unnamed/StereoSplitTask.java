/*
 * Splits a stereo wave into a left file and a right file. The left channel stays in the wave's own
 * place, and the right channel goes to a neighbouring track. leftPath, rightPath, format, wave and
 * progressDialog must be set before run. The task locates the wave's track and asks once whether
 * other waves there reading the same file should be split too. It then records a StereoSplitEdit
 * whose right-channel waves are created up front, writes both files in one pass, and reopens each
 * affected wave on the left file with a matching right-channel wave, carrying over volume,
 * position and rate.
 */
package unnamed;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class StereoSplitTask implements Runnable {

    private Project2 owner;

    public AudioInput wave;
    public ProgressDialog2 progressDialog;
    public String leftPath;
    public String rightPath;
    public AudioFormat format;

    StereoSplitTask(Project2 project) {
        owner = project;
    }

    @Override
    public final void run() {
        // split the wave into two waves
        try {
            // Both writers are created first, so a failure to create either one reaches the
            // IOException handler before the project is touched.
            AudioDocument leftWaveWriter = new AudioDocument(leftPath, "rw", true, format);
            AudioDocument rightWaveWriter = new AudioDocument(rightPath, "rw", true, format);
            AudioInput newWave;
            newWave = new AudioInput();
            int i;
            int j;
            int found = 0;
            int trackIndex = 0;
            int waveIndex = 0;
            i = 0;
            // Finds the first track holding this exact wave object; trackIndex stays 0 if none
            // does.
            while ((i < Limits.trackCount) && (found == 0)) {
                j = 0;
                while ((j < owner.tracks[i].getInputCount()) && (found == 0)) {
                    if (wave == owner.tracks[i].getTrack(j)) {
                        found = 1;
                        trackIndex = i;
                        waveIndex = j;
                    }
                    j++;
                }
                i++;
            }
            File f = new File(wave.getDocument().getPath());
            int convertAll = 0;
            int confirmed = 0;
            j = 0;
            // Asks at most once, at the first other wave on the track that reads the same file;
            // "No" is the default.
            while ((j < owner.tracks[trackIndex].getInputCount()) && (convertAll == 0) && (confirmed == 0)) {
                if (((owner.tracks[trackIndex].getTrack(j). getDocument().getPath()).equals(f.getPath())) && (owner.tracks[trackIndex].getTrack(j) != wave)) {
                    Object[] options = new Object[2];
                    options[0] = "Yes";
                    options[1] = "No";
                    int reply = JOptionPane.showOptionDialog(AppContext.frame, "Do you want to convert the remaining waves that use the same file?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                    if (reply == JOptionPane.YES_OPTION) {
                        convertAll = 1;
                    }
                    confirmed = 1;
                }
                j++;
            }
            StereoSplitEdit edit = new StereoSplitEdit(owner); 
            edit.history.track = owner.timeline.getTrack(trackIndex);
            edit.history.addWave(wave);
            // newWave is created here so the undo edit can hold it before it is opened. Its track
            // index is the neighbour used below; for example, with a track count of 4, track 3
            // sends it to 2, and track 1 also sends it to 2.
            edit.items.add(newWave);
            edit.sourceIndices.add(new Integer(trackIndex < Limits.trackCount - 1 ? trackIndex + 1 : trackIndex - 1));
            if (convertAll != 0) {
                // Sibling right-channel waves are created and stored in backward order over the
                // track inputs. The later pass walks the same inputs in the same order and picks
                // them up through index k.
                for (j = owner.tracks[trackIndex].getInputCount()-1; j >= 0; j--) {
                    if (((owner.tracks[trackIndex].getTrack(j). getDocument().getPath()).equals(f.getPath())) && (owner.tracks[trackIndex].getTrack(j) != wave)) {
                        edit.history.addWave(owner.tracks[trackIndex].getTrack(j));
                        AudioInput rightBlock;        
                        rightBlock = new AudioInput();
                        edit.items.add(rightBlock);
                        edit.sourceIndices.add(new Integer(trackIndex < Limits.trackCount - 1 ? trackIndex + 1 : trackIndex - 1));
                    }
                }
            }
            // The edit is registered before splitStereo runs, so it is already in the undo manager
            // if the split throws.
            AppContext.undoManager.addEdit(new Object[] { edit }, "Undo Split Stereo Wave");
            // One pass over the source writes the two channels into the two writers. The writers
            // are closed before their files are reopened as waves.
            wave.getDocument().splitStereo(leftWaveWriter, rightWaveWriter, progressDialog);
            leftWaveWriter.close();
            rightWaveWriter.close();
            double volume = wave.getVolume();
            double offset = wave.getPosition();
            double rate = wave.getRate();
            // Volume, position and rate were read above because the wave is reopened on the left
            // file here, and they are reapplied afterwards.
            owner.timeline.getTrack(trackIndex).remove(wave.getDocument());
            File leftFile = new File(leftWaveWriter.getPath());
            if (!wave.open(leftFile, -1.0f, -1)) {
                JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
                progressDialog.dispose();
                return;
            }
            wave.setName(leftFile.getName());
            wave.setVolume(volume);
            wave.setPosition(offset, false);
            wave.getDocument().setRate(rate);
            owner.timeline.getTrack(trackIndex).add(wave.getDocument());
            wave.refresh();
            // the right channel goes to the next track, or to the previous one on the last track
            int trackIndex2;
            if (trackIndex < Limits.trackCount - 1) {
                trackIndex2 = trackIndex + 1;
            } else {
                trackIndex2 = trackIndex -1;
            }
            File rightFile = new File(rightWaveWriter.getPath());
            newWave.setName(rightFile.getName());
            // The right-channel wave receives the same mouse and mouse-motion listeners as the
            // source wave, so it reacts to the same handlers on its new track.
            MouseListener[] mouseListeners = wave.getMouseListeners();
            for (int k = 0; k < mouseListeners.length; k++) {
                newWave.addMouseListener(mouseListeners[k]);
            }
            MouseMotionListener[] mouseMotionListeners = wave.getMouseMotionListeners();
            for (int k = 0; k < mouseMotionListeners.length; k++) {
                newWave.addMouseMotionListener(mouseMotionListeners[k]);
            }
            if (!newWave.open(rightFile, -1.0f, -1)) {
                JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
                progressDialog.dispose();
                return;
            }
            newWave.setVolume(volume);
            newWave.setPosition(offset, false);
            newWave.getDocument().setRate(rate);
            // The right wave is added both to the neighbouring track's components and to that
            // track's timeline.
            owner.tracks[trackIndex2].addWave(newWave);
            owner.timeline.getTrack(trackIndex2).add(newWave.getDocument());
            progressDialog.dispose();
            // All siblings read the same source, so the left and right files already serve them
            // and no further split is needed. Each sibling is reopened on leftFile and paired with
            // the pre-created block at edit.items index k, which starts at 1 because index 0 holds
            // newWave.
            if (convertAll != 0) {
                AudioInput rightBlock;
                int k = 1;
                for (j = owner.tracks[trackIndex].getInputCount()-1; j >= 0; j--) {
                    if (((owner.tracks[trackIndex].getTrack(j). getDocument().getPath()).equals(f.getPath())) && (owner.tracks[trackIndex].getTrack(j) != wave)) {
                        double otherVolume = owner.tracks[trackIndex].getTrack(j). getVolume();
                        double otherOffset = owner.tracks[trackIndex].getTrack(j). getPosition();
                        double otherRate = owner.tracks[trackIndex].getTrack(j). getRate();
                        owner.timeline.getTrack(trackIndex).remove(owner.tracks[trackIndex].getTrack(j). getDocument());
                        // A failed open here shows an error and moves on to the next sibling
                        // instead of returning.
                        if (!owner.tracks[trackIndex].getTrack(j).open(leftFile, -1.0f, -1)) {
                            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
                        } else {
                            owner.tracks[trackIndex].getTrack(j). setName(leftFile.getName());
                            owner.tracks[trackIndex].getTrack(j). setVolume(otherVolume);
                            owner.tracks[trackIndex].getTrack(j). setPosition(otherOffset, false);
                            owner.tracks[trackIndex].getTrack(j). getDocument().setRate(otherRate);
                            owner.timeline.getTrack(trackIndex).add(owner.tracks[trackIndex].getTrack(j). getDocument());
                            owner.tracks[trackIndex].getTrack(j). refresh();
                            int rightTrack;
                            if (trackIndex < Limits.trackCount - 1) {
                                rightTrack = trackIndex + 1;
                            } else {
                                rightTrack = trackIndex -1;
                            }
                            rightBlock = (AudioInput)edit.items.get(k);
                            rightBlock.setName(rightFile.getName());
                            mouseListeners = owner.tracks[trackIndex].getTrack(j). getMouseListeners();
                            for (int k2 = 0; k2 < mouseListeners.length; k2++) {
                                rightBlock.addMouseListener(mouseListeners[k2]);
                            }
                            mouseMotionListeners = owner.tracks[trackIndex].getTrack(j). getMouseMotionListeners();
                            for (int k2 = 0; k2 < mouseMotionListeners.length; k2++) {
                                rightBlock.addMouseMotionListener(mouseMotionListeners[k2]);
                            }
                            if (!rightBlock.open(rightFile, -1.0f, -1)) {
                                JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
                            } else {
                                rightBlock.setVolume(otherVolume);
                                rightBlock.setPosition(otherOffset, false);
                                rightBlock.getDocument().setRate(otherRate);
                                owner.tracks[rightTrack].addWave(rightBlock);
                                owner.timeline.getTrack(rightTrack).add(rightBlock.getDocument());
                                // k advances only when this block opens successfully.
                                k++;
                            }
                        }
                    }
                }
            }
            owner.refresh();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
            progressDialog.dispose();
            return;
        }
    }
}
