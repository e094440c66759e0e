package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The recorder of the multitrack window. Record captures from the input device chosen with Input
 * device…, in its channel mode, into a new wave file for the selected track, or for every track
 * when the dialog's All tracks box was on; Stop puts each file on its track as a block at the
 * cursor where the recording began. Buffers… sets the buffers of the player and the recorder.
 */
public final class Recorder implements BufferListener {

   /** Where the recorded files go. */
   File folder = new File(System.getProperty("user.home"));
   /** The input device; null for the system's default one. */
   Mixer.Info device;
   /** 0 records both channels, 1 the left one only, 2 the right one only. */
   int channelMode;
   /** Whether Record records on every track. */
   boolean allTracks;
   /** Open while recording. */
   TargetDataLine line;
   /** The files being recorded, one per track in targets. */
   AudioDocument[] files;

   private final Project2 project;
   /** The buffer settings; recording uses the record ones. */
   private final Preferences2 buffers = new Preferences2();
   private int[] targets;
   private double start;
   private volatile boolean failed;
   private Thread capture;
   private Thread writer;

   Recorder(Project2 project) {
      this.project = project;
   }

   /** Record, then Input device… and Buffers…, at the end of the window's menu. */
   void addItems(JMenu menu) {
      JMenuItem item = new JMenuItem("Record");
      item.addActionListener(e -> record());
      menu.add(item);
      menu.addSeparator();
      item = new JMenuItem("Input device…");
      item.addActionListener(e -> chooseDevice());
      menu.add(item);
      item = new JMenuItem("Buffers…");
      item.addActionListener(e -> editBuffers());
      menu.add(item);
   }

   /** Buffers…: the settings of the player and the recorder. */
   void editBuffers() {
      // Both the timeline and this recorder get the new settings through applyBuffers.
      BufferPreferencesDialog dialog = new BufferPreferencesDialog(new BufferListener[] {project.timeline, this},
            project.preferences);
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
   }

   /** The mixers that can capture in the mixer's format. */
   static Mixer.Info[] captureDevices() {
      Vector found = new Vector();
      for (Mixer.Info info : AudioSystem.getMixerInfo()) {
         if (AudioSystem.getMixer(info).isLineSupported(new DataLine.Info(TargetDataLine.class, Timeline2.format))) {
            found.add(info);
         }
      }
      return (Mixer.Info[]) found.toArray(new Mixer.Info[0]);
   }

   /** Input device…: the choice of device, channel mode and all tracks for the next Record. */
   void chooseDevice() {
      Mixer.Info[] devices = captureDevices();
      InputDeviceDialog dialog = new InputDeviceDialog(devices, device, channelMode);
      dialog.setModal(true);
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
      if (dialog.isConfirmed()) {
         device = devices[dialog.getSelectedIndex()];
         channelMode = dialog.getChannelMode();
         allTracks = dialog.isApplyToAll();
      }
   }

   /** Starts recording, unless it already does. */
   void record() {
      if (line != null) {
         return;
      }
      AudioFormat format = Timeline2.format;
      try {
         // A non-null line means recording, so it is cleared on failure to let Record be tried
         // again.
         line = device == null ? AudioSystem.getTargetDataLine(format) : AudioSystem.getTargetDataLine(format, device);
         line.open(format, buffers.recordAudioSize);
      } catch (LineUnavailableException | IllegalArgumentException e) {
         line = null;
         JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the input device", "Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      // With All tracks there is one file per track index; otherwise one for the selected track.
      targets = new int[allTracks ? project.tracks.length : 1];
      for (int i = 0; i < targets.length; i++) {
         targets[i] = allTracks ? i : project.getSelectedTrack();
      }
      files = new AudioDocument[targets.length];
      try {
         for (int i = 0; i < targets.length; i++) {
            String path = new File(folder, "Track " + (targets[i] + 1) + ".wav").getPath();
            files[i] = new AudioDocument(FirDesign.tempName(path), "rw", true,
                  channelMode == 0 ? format : new AudioFormat(format.getSampleRate(), 16, 1, true, false));
         }
      } catch (IOException e) {
         // Closing the line and clearing it lets the next Record start again.
         line.close();
         line = null;
         JOptionPane.showMessageDialog(AppContext.frame, "Cannot create the file", "Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      // Every block is placed at the cursor as it stood when recording began.
      start = project.cursor;
      failed = false;
      // Copies taken now, so later changes to the line, channel mode or buffer settings do not
      // reach the running threads.
      final TargetDataLine in = line;
      final int size = buffers.recordBufferSize;
      final int mode = channelMode;
      // At most recordBuffers buffers wait; put blocks the capture thread while the writer lags.
      final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(buffers.recordBuffers);
      // The capture thread fills disk buffers from the device, the writer writes them to the files;
      // a short one, read once the device is stopped, is the last.
      capture = new Thread(() -> {
         try {
            int n;
            do {
               byte[] data = new byte[size];
               n = in.read(data, 0, size);
               // After line.stop() the read returns fewer bytes; that shorter copy, even empty, is
               // the last one queued.
               queue.put(n == size ? data : Arrays.copyOf(data, n));
            } while (n == size);
         } catch (InterruptedException e) {
         }
      });
      writer = new Thread(() -> {
         try {
            byte[] data;
            do {
               data = queue.take();
               byte[] samples = data;
               if (mode != 0) {
                  // Mono: the left or the right sample of each 4-byte stereo frame.
                  samples = new byte[data.length / 2];
                  for (int i = 0; i < samples.length; i += 2) {
                     // Mode 1 copies bytes 0 and 1 of each frame, mode 2 bytes 2 and 3; output
                     // bytes 2 and 3 come from frame 1, at bytes 4 and 5 for the left. A 4096-byte
                     // buffer gives 2048 bytes.
                     samples[i] = data[2 * i + 2 * mode - 2];
                     samples[i + 1] = data[2 * i + 2 * mode - 1];
                  }
               }
               for (AudioDocument file : files) {
                  try {
                     file.write(samples);
                     // The length grows by the bytes just written.
                     file.setLength(file.length() + samples.length);
                  } catch (IOException e) {
                     // Writing goes on; the failure is reported at stop.
                     failed = true;
                  }
               }
            } while (data.length == size);
         } catch (InterruptedException e) {
         }
      });
      line.start();
      capture.start();
      writer.start();
   }

   /** Ends the recording: each file becomes a block on its track; one Undo Record takes them off. */
   void stop() {
      if (line == null) {
         return;
      }
      // Stopping the line makes the pending read come back short, which ends both threads.
      line.stop();
      try {
         capture.join();
         writer.join();
      } catch (InterruptedException e) {
         // Keeps the interrupt status for the caller.
         Thread.currentThread().interrupt();
      }
      line.close();
      line = null;
      for (AudioDocument file : files) {
         // Every file is finished and closed, even after a failure.
         failed |= !file.finish();
         try {
            file.close();
         } catch (IOException e) {
            failed = true;
         }
      }
      if (failed) {
         JOptionPane.showMessageDialog(AppContext.frame, "Cannot write the recorded file", "Error", JOptionPane.ERROR_MESSAGE);
         // On failure no block is added and no undo step is recorded.
         return;
      }
      Object[] edits = new Object[targets.length];
      for (int i = 0; i < targets.length; i++) {
         // Built before the blocks are added, from each target's block count at this moment.
         edits[i] = new RemoveNoteCommand(project, targets[i], project.tracks[targets[i]].getInputCount());
      }
      AppContext.undoManager.addEdit(edits, "Undo Record");
      for (int i = 0; i < targets.length; i++) {
         File file = new File(files[i].getPath());
         AudioInput wave = new AudioInput();
         wave.open(file, -1.0f, -1);
         wave.setName(file.getName());
         wave.setPosition(start, false);
         wave.addMouseListener(project);
         wave.addMouseMotionListener(project);
         project.tracks[targets[i]].addWave(wave);
         // The file also goes into the mixer's track, not only the row.
         project.timeline.getTrack(targets[i]).add(wave.getDocument());
      }
      project.refresh();
   }

   @Override
   public void applyBuffers(int playBuffers, int playBufferSize, int recordBuffers, int recordBufferSize, int playAudioSize,
         int recordAudioSize) {
      // Only the record settings are kept; the timeline takes the play ones.
      buffers.recordBuffers = recordBuffers;
      buffers.recordBufferSize = recordBufferSize;
      buffers.recordAudioSize = recordAudioSize;
   }

   @Override
   public boolean write(DataStream stream) {
      return buffers.write(stream);
   }

   @Override
   public boolean read(DataStream stream) {
      return buffers.read(stream);
   }
}
