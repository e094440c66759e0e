/*
 * Drives the recorder of the multitrack window through the Tracks menu: choosing the capture
 * device and channel mode, recording onto the selected track at the cursor, undoing a recording,
 * and setting buffer sizes that play and record then use. A signal of known stereo samples is
 * written to a fixed capture file before recording, and assertHolds reads the recorded block's
 * document back sample by sample. Dialogs are opened with invokeLater and found by polling, since
 * they are modal. Recordings go to the test's temporary folder, and teardown stops the recorder,
 * then the timeline, before disposing the frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Input device…, Record and Stop, and Buffers… of the multitrack window, driven through its menu. */
public class RecorderTest {

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   MainFrame frame;
   Project2 project;

   @Before
   public void openTheProgram() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         AppContext.undoManager = new UndoManager();
         AppContext.frame = frame = new MainFrame();
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.setVisible(true);
         project = frame.project;
         // Recorded files land in the test's temporary folder.
         project.recorder.folder = dir.getRoot();
      });
   }

   @After
   public void closeIt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         project.recorder.stop();
         project.timeline.stop();
         frame.dispose();
         AppContext.frame = null;
      });
   }

   void run(Runnable r) throws Exception {
      SwingUtilities.invokeAndWait(r);
      SwingUtilities.invokeAndWait(() -> { });
   }

   void click(String label) throws Exception {
      run(() -> MainFrameTest.item(frame, "Tracks", label).doClick());
   }

   /** The showing dialog of the given type, once it is up. */
   JDialog await(Class<?> type) throws Exception {
      // Up to 200 tries at 50 ms; a dialog matches by its own class or by the class of its first
      // content component, as with JOptionPane.
      for (int tries = 0; tries < 200; tries++) {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog
                  && (type.isInstance(w) || type.isInstance(((JDialog) w).getContentPane().getComponents()[0]))) {
               return (JDialog) w;
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError(type + " not shown");
   }

   /** Puts frames of stereo sound (left 7 * i, right -3 * i) in the sound stand-in's capture file. */
   static short[][] signal(int frames) throws Exception {
      short[][] s = new short[2][frames];
      byte[] raw = new byte[4 * frames];
      for (int i = 0; i < frames; i++) {
         s[0][i] = (short) (7 * i);
         s[1][i] = (short) (-3 * i);
         for (int c = 0; c < 2; c++) {
            raw[4 * i + 2 * c] = (byte) s[c][i];
            raw[4 * i + 2 * c + 1] = (byte) (s[c][i] >> 8);
         }
      }
      // A fixed path, interleaved left then right, little-endian; each call overwrites what an
      // earlier one wrote.
      try (FileOutputStream out = new FileOutputStream("/tmp/sound-in.raw")) {
         out.write(raw);
      }
      return s;
   }

   /** Record, then Stop once the first file holds the given frames. */
   void record(int frames) throws Exception {
      click("Record");
      File file = new File(project.recorder.files[0].getPath());
      // In Left mode the file is mono, so 2000 frames need 2000 * 2 * 1 = 4000 bytes after the
      // 44-byte header.
      int bytes = frames * 2 * project.recorder.files[0].getFormat().getChannels();
      // Waits up to 200 times 20 ms, then stops whether or not the file has filled.
      for (int tries = 0; file.length() < 44 + bytes && tries < 200; tries++) {
         Thread.sleep(20);
      }
      click("Stop");
   }

   /** Checks that the block holds the given channels of the signal from its start. */
   static void assertHolds(AudioInput block, short[]... channels) throws Exception {
      AudioDocument file = block.getDocument();
      assertEquals(channels.length, file.getFormat().getChannels());
      byte[] data = new byte[channels[0].length * 2 * channels.length];
      // Reading starts at the document's offset, the start of the samples, and must return exactly
      // the bytes asked for.
      file.seek(file.getOffset());
      assertEquals(data.length, file.read(data, 0, data.length));
      for (int i = 0; i < channels[0].length; i++) {
         for (int c = 0; c < channels.length; c++) {
            int at = 2 * (i * channels.length + c);
            // Each sample is decoded little-endian and compared with the signal, channel by
            // channel.
            assertEquals("frame " + i, channels[c][i], (short) ((data[at] & 0xff) | (data[at + 1] << 8)));
         }
      }
   }

   @Test
   public void inputDeviceListsTheCaptureDevicesAndTheNextRecordUsesItsChoice() throws Exception {
      short[][] signal = signal(2000);
      // invokeLater, because the dialog is modal.
      SwingUtilities.invokeLater(() -> MainFrameTest.item(frame, "Tracks", "Input device").doClick());
      InputDeviceDialog dialog = (InputDeviceDialog) await(InputDeviceDialog.class);
      Mixer.Info[] devices = Recorder.captureDevices();
      assertTrue(devices.length > 0);
      assertEquals(devices.length, dialog.deviceList.getModel().getSize());
      for (int i = 0; i < devices.length; i++) {
         assertEquals(devices[i].getName(), dialog.deviceList.getModel().getElementAt(i));
      }

      // OK without a choice gives the dialog's message and leaves it open.
      SwingUtilities.invokeLater(() -> dialog.okButton.doClick());
      JDialog message = await(JOptionPane.class);
      assertEquals("Please make a selection", ((JOptionPane) message.getContentPane().getComponent(0)).getMessage());
      run(() -> message.dispose());
      assertTrue(dialog.isShowing());

      run(() -> {
         // First device, Left channel and All tracks, then OK.
         dialog.deviceList.setSelectedIndex(0);
         dialog.leftButton.doClick();
         dialog.allTracksBox.setSelected(true);
         dialog.okButton.doClick();
      });
      assertFalse(dialog.isShowing());
      // The chosen device is stored on the recorder.
      assertEquals(devices[0], project.recorder.device);

      // Left and All tracks: every track gets a mono block of the left channel.
      record(2000);
      for (int t = 0; t < project.tracks.length; t++) {
         assertEquals(1, project.tracks[t].getInputCount());
         assertHolds(project.tracks[t].getTrack(0), signal[0]);
      }
   }

   @Test
   public void recordThenStopPutsTheCapturedSoundOnTheSelectedTrackAtTheCursor() throws Exception {
      short[][] signal = signal(3000);
      // A press at 1.5 seconds on row 2, which selects the third track and puts the cursor there.
      run(() -> project.layers.dispatchEvent(new MouseEvent(project.layers, MouseEvent.MOUSE_PRESSED, 0, 0,
            (int) (1.5 * LayoutMetrics.pixelScale), 2 * LayoutMetrics.trackHeight + 10, 1, false)));
      record(3000);
      for (int t = 0; t < project.tracks.length; t++) {
         // Only the selected track gets a block.
         assertEquals(t == 2 ? 1 : 0, project.tracks[t].getInputCount());
      }
      AudioInput block = project.tracks[2].getTrack(0);
      assertEquals(1.5, block.getPosition(), 1e-9);
      // The name starts with the one-based number of row 2.
      assertTrue(block.getName().startsWith("Track 3"));
      assertHolds(block, signal[0], signal[1]);
      // The track ends at the block's position plus its length.
      assertEquals(1.5 + block.getLength(), project.timeline.getTrack(2).getEnd(), 1e-9);

      assertEquals("Undo Record", MainFrameTest.item(frame, "Edit", "Undo").getText());
      run(() -> MainFrameTest.item(frame, "Edit", "Undo").doClick());
      // Undo removes the block and puts the track's end back to 0.
      assertEquals(0, project.tracks[2].getInputCount());
      assertEquals(0.0, project.timeline.getTrack(2).getEnd(), 1e-9);
   }

   /** Notes the chunk size the player mixes and the buffer of its sound device. */
   static final class Probe extends AudioEffect {
      Timeline2 timeline;
      int frames;
      int device;

      Probe() { super("Probe", (byte) 0, false); }
      public boolean writeTo(java.io.ObjectOutputStream out) { return true; }
      public boolean readFrom(java.io.ObjectInputStream in) { return true; }
      public void process32(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }
      public void process24(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }
      public void process8(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }

      public void process16(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
         frames = buffer.frames;
         device = timeline.line.getBufferSize();
      }
   }

   /** Plays, then gives the chunk frames and the play device buffer, and the record device buffer. */
   int[] playAndRecord(Probe probe) throws Exception {
      // Plays to the end, waiting up to 100 times 50 ms, then starts Record only to read its
      // line's buffer size, then stops.
      click("Play");
      for (int tries = 0; project.timeline.isPlaying() && tries < 100; tries++) {
         Thread.sleep(50);
      }
      click("Record");
      int record = project.recorder.line.getBufferSize();
      click("Stop");
      return new int[] {probe.frames, probe.device, record};
   }

   @Test
   public void buffersChangeTheSixSettingsPlayAndRecordUseThemAndUndoPutsThemBack() throws Exception {
      File wave = new File(dir.getRoot(), "a.wav");
      // 88200 zero bytes hold 22050 frames, so Timeline2.format uses 4 bytes a frame.
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[88200]), Timeline2.format, 22050),
            AudioFileFormat.Type.WAVE, wave);
      run(() -> project.insertWave(wave));
      Probe probe = new Probe();
      probe.timeline = project.timeline;
      project.timeline.getTrack(0).effects.add(probe);

      click("Buffers");
      BufferPreferencesDialog dialog = (BufferPreferencesDialog) await(BufferPreferencesDialog.class);
      run(() -> {
         dialog.playBuffersSpinner.setValue(12);
         // Size indices 2 and 1 give 6144 and 3072, as the check below shows.
         dialog.playSizeCombo.setSelectedIndex(2);
         dialog.recordBuffersSpinner.setValue(16);
         dialog.recordSizeCombo.setSelectedIndex(1);
         dialog.playAudioSizeSpinner.setValue(8192);
         dialog.recordAudioSizeSpinner.setValue(12288);
         dialog.okButton.doClick();
      });
      Preferences2 p = project.preferences;
      assertEquals("12 6144 16 3072 8192 12288", p.playBuffers + " " + p.playBufferSize + " " + p.recordBuffers + " "
            + p.recordBufferSize + " " + p.playAudioSize + " " + p.recordAudioSize);
      int[] used = playAndRecord(probe);
      // 6144 bytes at 4 bytes a frame is 1536 frames a chunk; the play and record lines get the
      // two audio sizes.
      assertEquals(1536, used[0]);
      assertEquals(8192, used[1]);
      assertEquals(12288, used[2]);

      // Opened again, it shows the new settings, so OK keeps them.
      click("Buffers");
      BufferPreferencesDialog again = (BufferPreferencesDialog) await(BufferPreferencesDialog.class);
      // Reopened, the dialog shows the saved sizes, so OK keeps 8192.
      assertEquals(8192, again.playAudioSizeSpinner.getValue());
      assertEquals(12288, again.recordAudioSizeSpinner.getValue());
      run(() -> again.okButton.doClick());
      assertEquals(8192, p.playAudioSize);

      // Two undos take back the two latest edits, so the next undo is the first Buffers change.
      for (int i = 0; i < 2; i++) {
         run(() -> MainFrameTest.item(frame, "Edit", "Undo").doClick());
      }
      assertEquals("Undo Buffer Preferences", MainFrameTest.item(frame, "Edit", "Undo").getText());
      run(() -> MainFrameTest.item(frame, "Edit", "Undo").doClick());
      // Undoing that change restores the previous settings.
      assertEquals(303104, p.playAudioSize);
      assertEquals(24576, p.recordBufferSize);
      used = playAndRecord(probe);
      // Played again, a chunk is 6144 frames, four times the 1536 before, and both lines get
      // 303104 bytes.
      assertEquals(6144, used[0]);
      assertEquals(303104, used[1]);
      assertEquals(303104, used[2]);
   }
}
