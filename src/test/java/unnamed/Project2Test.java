/*
 * Drives the multitrack window through MainFrame's menus and synthetic mouse events: it adds
 * generated wave files through the real file chooser, moves blocks by press-and-release, removes
 * and undoes, and mixes with volume, pan and a test effect. Helpers run each action on the event
 * thread and then flush once more, so effects posted later have landed before any assertion. Each
 * test starts from a new UndoManager and a visible frame, and teardown stops the timeline before
 * disposing it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The multitrack window's jobs, driven through MainFrame's menus and mouse events as a user would. */
public class Project2Test {

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   MainFrame frame;
   Project2 project;

   @Before
   public void openTheProgram() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // A fresh UndoManager per test, so the undo chain starts empty; the first test expects
         // Undo disabled after its last step.
         AppContext.undoManager = new UndoManager();
         AppContext.frame = frame = new MainFrame();
         // A close only disposes the frame.
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.setVisible(true);
         project = frame.project;
      });
   }

   @After
   public void closeIt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         project.timeline.stop();
         frame.dispose();
         AppContext.frame = null;
      });
   }

   /** A 16-bit wave file at 44.1 kHz whose frame i holds i * step + channel (as far as it fits). */
   File wave(String name, int channels, int frames, int step) throws Exception {
      // 44.1 kHz, 16-bit signed, little-endian, channels interleaved within each frame.
      AudioFormat format = new AudioFormat(44100f, 16, channels, true, false);
      byte[] data = new byte[frames * 2 * channels];
      for (int i = 0; i < frames; i++) {
         for (int c = 0; c < channels; c++) {
            // The cast wraps values that don't fit; with step 1, frame 40000 becomes -25536.
            short v = (short) (i * step + c);
            // Low byte first, then the high byte, as little-endian requires.
            data[2 * (i * channels + c)] = (byte) v;
            data[2 * (i * channels + c) + 1] = (byte) (v >> 8);
         }
      }
      File file = new File(dir.getRoot(), name);
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
      return file;
   }

   void run(Runnable r) throws Exception {
      SwingUtilities.invokeAndWait(r);
      // The second, empty call flushes anything the action posted with invokeLater.
      SwingUtilities.invokeAndWait(() -> { });
   }

   void click(String menu, String label) throws Exception {
      run(() -> MainFrameTest.item(frame, menu, label).doClick());
   }

   /** A mouse press on a track row at the given time, which selects the row and puts the cursor there. */
   void pressRow(int row, double seconds) throws Exception {
      // x is the time times pixelScale; y sits 10 pixels into the row.
      run(() -> project.layers.dispatchEvent(new MouseEvent(project.layers, MouseEvent.MOUSE_PRESSED, 0, 0,
            (int) (seconds * LayoutMetrics.pixelScale), row * LayoutMetrics.trackHeight + 10, 1, false)));
   }

   /** Presses a block and lets it go dx, dy pixels away. */
   void drag(AudioInput wave, int dx, int dy) throws Exception {
      run(() -> {
         // A press and a release with no drag events between them, so only the two positions
         // matter.
         wave.dispatchEvent(new MouseEvent(wave, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
         wave.dispatchEvent(new MouseEvent(wave, MouseEvent.MOUSE_RELEASED, 0, 0, 5 + dx, 5 + dy, 1, false));
      });
   }

   /** Tracks > Add Wave..., answering the file chooser as a user would. */
   void addWave(File file) throws Exception {
      // invokeLater, because the chooser is modal and would block an invokeAndWait.
      SwingUtilities.invokeLater(() -> MainFrameTest.item(frame, "Tracks", "Add Wave").doClick());
      JFileChooser chooser = null;
      for (int tries = 0; chooser == null && tries < 200; tries++) {
         Thread.sleep(50);
         for (Window w : Window.getWindows()) {
            // Matches a showing dialog whose first content component is a JFileChooser, for up to
            // 200 tries at 50 ms.
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
               chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
            }
         }
      }
      JFileChooser found = chooser;
      run(() -> {
         found.setSelectedFile(file);
         // approveSelection closes the chooser with the chosen file, and the waiting menu action
         // goes on from there.
         found.approveSelection();
      });
   }

   /**
    * The row holds exactly one block at the position, and the timeline's track for that row ends
    * at end.
    */
   void assertBlock(int row, double position, double end) {
      assertEquals(1, project.tracks[row].getInputCount());
      assertEquals(position, project.tracks[row].getTrack(0).getPosition(), 1e-9);
      assertEquals(end, project.timeline.getTrack(row).getEnd(), 1e-9);
   }

   @Test
   public void addDragAlongAndAcrossRemoveAndUndoEachStep() throws Exception {
      // a.wav is 44100 stereo frames, 1 second; b.wav is 88200 mono frames, 2 seconds.
      File a = wave("a.wav", 2, 44100, 1);
      File b = wave("b.wav", 1, 88200, 1);
      addWave(a);
      // The cursor at 1.0 second on row 1 places b there, so it ends at 3.0.
      pressRow(1, 1.0);
      addWave(b);
      assertBlock(0, 0.0, 1.0);
      assertBlock(1, 1.0, 3.0);
      assertEquals("b.wav", project.tracks[1].getTrack(0).getName());

      AudioInput blockA = project.tracks[0].getTrack(0);
      AudioInput blockB = project.tracks[1].getTrack(0);
      // 40 pixels moves A from 0 to 2.0 seconds, and 20 pixels moves B from 1.0 to 2.0, so these
      // asserts imply 20 pixels a second.
      drag(blockA, 40, 0);
      assertBlock(0, 2.0, 3.0);
      // A vertical move of one track height puts B on row 2 and leaves row 1 empty, with end 0.
      drag(blockB, 20, LayoutMetrics.trackHeight);
      assertEquals(0, project.tracks[1].getInputCount());
      assertEquals(0.0, project.timeline.getTrack(1).getEnd(), 1e-9);
      assertBlock(2, 2.0, 4.0);
      assertEquals(project.tracks[2], blockB.getParent());

      // A zero-distance drag selects A for Remove; the five undos below match five edits, so it
      // adds no undo step.
      drag(blockA, 0, 0);
      click("Tracks", "Remove Wave");
      assertEquals(0, project.tracks[0].getInputCount());
      assertEquals(0.0, project.timeline.getTrack(0).getEnd(), 1e-9);

      // The Undo item's text follows the next edit to be undone.
      JMenuItem undo = MainFrameTest.item(frame, "Edit", "Undo");
      assertEquals("Undo Remove Wave", undo.getText());
      click("Edit", "Undo");
      assertBlock(0, 2.0, 3.0);
      assertEquals(blockA, project.tracks[0].getTrack(0));
      assertEquals("Undo Move Wave", undo.getText());
      click("Edit", "Undo");
      assertBlock(1, 1.0, 3.0);
      assertEquals(0, project.tracks[2].getInputCount());
      assertEquals(0.0, project.timeline.getTrack(2).getEnd(), 1e-9);
      click("Edit", "Undo");
      assertBlock(0, 0.0, 1.0);
      assertEquals("Undo Add Wave", undo.getText());
      click("Edit", "Undo");
      assertEquals(0, project.tracks[1].getInputCount());
      assertEquals(0.0, project.timeline.getTrack(1).getEnd(), 1e-9);
      click("Edit", "Undo");
      assertEquals(0, project.tracks[0].getInputCount());
      assertFalse(undo.isEnabled());
   }

   /** Halves the samples it is given; keeps count of the runs and of gaps between chunks. */
   static final class Halve extends AudioEffect {
      int runs;
      int gaps;
      /**
       * -1 means no chunk has been seen since the last reset.
       */
      double next;

      Halve() { super("Halve", (byte) 0, false); }
      public boolean writeTo(java.io.ObjectOutputStream out) { return true; }
      public boolean readFrom(java.io.ObjectInputStream in) { return true; }
      public void reset() { runs++; next = -1; }
      public void process32(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }
      public void process24(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }
      public void process8(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }

      public void process16(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
         if (next >= 0 && Math.abs(buffer.time - next) > 1e-9) {
            gaps++;
         }
         next = buffer.time + buffer.duration;
         for (int i = 0; i < buffer.length; i += 2) {
            // The arithmetic shift rounds toward negative infinity, so -3 becomes -2.
            short v = (short) (((buffer.data[i] & 0xff) | (buffer.data[i + 1] << 8)) >> 1);
            buffer.data[i] = (byte) v;
            buffer.data[i + 1] = (byte) (v >> 8);
         }
      }
   }

   @Test
   public void playWritesTheMixOfBothTracksWithVolumeAndPan() throws Exception {
      // a.wav is 0.5 seconds of stereo with left 2i and right 2i + 1; b.wav is 13230 mono frames
      // of 3i starting at 0.25 seconds, frame 11025.
      addWave(wave("a.wav", 2, 22050, 2));
      pressRow(1, 0.25);
      addWave(wave("b.wav", 1, 13230, 3));
      Halve halve = new Halve();
      Track2 first = project.timeline.getTrack(0);
      Track2 second = project.timeline.getTrack(1);
      // -6 dB gives a gain of 10^(-6/20), about 0.501; as the expected values encode, pan -0.5
      // keeps left and halves right, and 0.5 does the reverse.
      first.setVolume(-6f);
      first.setPan(-0.5f);
      second.setPan(0.5f);
      second.effects.add(halve);

      // What the mixer hands to the sound device, chunk after chunk, from the start.
      AudioBuffer out = Timeline2.chunk(0);
      double g = Math.pow(10, -6 / 20.0);
      int frame = 0;
      // The reset before mixing makes this Halve's first run and clears next, so the first chunk
      // counts no gap.
      second.reset();
      while (project.timeline.mix(out)) {
         for (int i = 0; i < out.frames; i++, frame++) {
            double left = 0;
            double right = 0;
            // Track a, scaled by g, fills frames 0 to 22049; b's halved mono sample goes in full
            // to the right and half to the left; a tolerance of 1 covers rounding.
            if (frame < 22050) {
               left += g * (short) (2 * frame);
               right += g * 0.5 * (short) (2 * frame + 1);
            }
            int f = frame - 11025;
            if (f >= 0 && f < 13230) {
               left += 0.5 * ((short) (3 * f) >> 1);
               right += (short) (3 * f) >> 1;
            }
            assertEquals("left at " + frame, left, (short) ((out.data[4 * i] & 0xff) | (out.data[4 * i + 1] << 8)), 1.0);
            assertEquals("right at " + frame, right, (short) ((out.data[4 * i + 2] & 0xff) | (out.data[4 * i + 3] << 8)), 1.0);
         }
         out.time += out.duration;
      }
      // Mixing stops within one 1024-frame chunk after b ends at frame 24255.
      assertTrue(frame >= 11025 + 13230 && frame < 11025 + 13230 + 1024);
      // No gaps means the chunk times ran back to back.
      assertEquals(0, halve.gaps);

      // Play hands that mix to the sound device and ends by itself; Stop ends it at once.
      pressRow(0, 0);
      click("Tracks", "Play");
      for (int tries = 0; project.timeline.isPlaying() && tries < 100; tries++) {
         Thread.sleep(100);
      }
      assertFalse(project.timeline.isPlaying());
      // Two runs: the manual reset and the one Play made.
      assertEquals(2, halve.runs);
      assertEquals(0, halve.gaps);
      click("Tracks", "Play");
      click("Tracks", "Stop");
      assertFalse(project.timeline.isPlaying());
      // The second Play makes the third run, and Stop ends it at once.
      assertEquals(3, halve.runs);
   }
}
