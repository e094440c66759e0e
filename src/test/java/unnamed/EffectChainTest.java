/*
 * Drives the multitrack window through its Effects and Edit menus and dialogs, with the
 * Project2Test helper opening the program in a temporary folder. After each test, every window is
 * disposed. wave writes constant-valued files, and addEffect and open pick menu items; open polls
 * for the modal dialog that an item shows. play pulls the whole mix chunk by chunk into
 * interleaved shorts, so the tests can compare sample values together with the effect list and the
 * Undo text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The effect chains of the multitrack window, driven through its Effects menu and dialogs. */
public class EffectChainTest {

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /** The window as Project2Test opens and drives it. */
   Project2Test window = new Project2Test();
   Project2 project;

   @Before
   public void openTheProgram() throws Exception {
      window.dir = dir;
      window.openTheProgram();
      project = window.project;
   }

   @After
   public void closeIt() throws Exception {
      // Every window, including a dialog a failed test left open, is disposed on the event thread
      // before the program is closed.
      for (Window w : Window.getWindows()) {
         SwingUtilities.invokeAndWait(w::dispose);
      }
      window.closeIt();
   }

   /** A stereo 16-bit wave at 44.1 kHz of the given seconds, every sample 1000. */
   File wave(String name, double seconds) throws Exception {
      // 4 bytes per frame, 2 channels of 2 bytes; fractions of a frame are dropped.
      int frames = (int) (seconds * 44100);
      byte[] data = new byte[frames * 4];
      for (int i = 0; i < data.length; i += 2) {
         // Little-endian to match the format below: the low byte comes first, then 1000 >> 8 = 3,
         // so each sample reads back as 3 * 256 + 232 = 1000.
         data[i] = (byte) 1000;
         data[i + 1] = (byte) (1000 >> 8);
      }
      File file = new File(dir.getRoot(), name);
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100f, 16, 2, true, false), frames),
            AudioFileFormat.Type.WAVE, file);
      return file;
   }

   void addEffect(String type) throws Exception {
      window.run(() -> {
         JMenu add = (JMenu) MainFrameTest.item(window.frame, "Effects", "Add");
         // The loop does not stop at a match, so every item with that text is clicked, and a type
         // with no item does nothing.
         for (int i = 0; i < add.getItemCount(); i++) {
            if (add.getItem(i).getText().equals(type)) {
               add.getItem(i).doClick();
            }
         }
      });
   }

   /** Shift+press on a row: the rows from the selected one to it are selected. */
   void shiftPressRow(int row) throws Exception {
      // The press lands 10 pixels into the given row, with Shift held.
      window.run(() -> project.layers.dispatchEvent(new MouseEvent(project.layers, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.SHIFT_DOWN_MASK, 10, row * LayoutMetrics.trackHeight + 10, 1, false)));
   }

   /** The whole mix from the start as the mixer hands it to the sound device: left, right, left… */
   short[] play() {
      // Every track is reset so the mix starts afresh at time 0.
      for (int t = 0; t < Limits.trackCount; t++) {
         project.timeline.getTrack(t).reset();
      }
      AudioBuffer out = Timeline2.chunk(0);
      short[] all = new short[0];
      // Mixing stops when mix returns false; each chunk grows the array by 2 shorts per frame.
      while (project.timeline.mix(out)) {
         short[] more = new short[all.length + 2 * out.frames];
         System.arraycopy(all, 0, more, 0, all.length);
         for (int i = 0; i < 2 * out.frames; i++) {
            // The low byte is masked so its sign does not spread; for example, bytes 0xE8 and 0x03
            // give 232 | 768 = 1000. This assumes 16-bit little-endian stereo output.
            more[all.length + i] = (short) ((out.data[2 * i] & 0xff) | (out.data[2 * i + 1] << 8));
         }
         all = more;
         // The buffer's time is advanced by one chunk before the next call to mix.
         out.time += out.duration;
      }
      return all;
   }

   static short left(short[] mix, double seconds) {
      // Left sample at a time; for example, 0.5 s is frame 22050, which is index 44100. right adds
      // 1.
      return mix[2 * (int) (seconds * 44100)];
   }

   static short[] left(short[] mix) {
      short[] left = new short[mix.length / 2];
      for (int i = 0; i < left.length; i++) {
         left[i] = mix[2 * i];
      }
      return left;
   }

   static short right(short[] mix, double seconds) {
      return mix[2 * (int) (seconds * 44100) + 1];
   }

   /** Opens a modal window from a menu item and waits until a showing window passes the test. */
   <T> T open(String label, Callable<T> found) throws Exception {
      // invokeLater, because a modal dialog opened inside invokeAndWait would block this thread
      // until it closes; the loop then polls every 50 ms, for about 10 s at most.
      SwingUtilities.invokeLater(() -> MainFrameTest.item(window.frame, "Effects", label).doClick());
      for (int tries = 0; tries < 200; tries++) {
         Thread.sleep(50);
         T t = found.call();
         if (t != null) {
            return t;
         }
      }
      throw new AssertionError(label + " did not open");
   }

   /**
    * Gives the first showing window of the type, or null when there is none.
    */
   static <T extends Window> T showing(Class<T> type) {
      for (Window w : Window.getWindows()) {
         if (w.isShowing() && type.isInstance(w)) {
            return type.cast(w);
         }
      }
      return null;
   }

   @Test
   public void addDelayAndEchoHearThemRemoveOneAndUndoBoth() throws Exception {
      window.addWave(wave("a.wav", 1));
      addEffect("Delay");
      addEffect("Echo");
      Track2 track = project.timeline.getTrack(0);
      assertEquals(2, track.effects.size());
      assertEquals("Delay", ((AudioEffect) track.effects.get(0)).getName());
      assertEquals("Echo", ((AudioEffect) track.effects.get(1)).getName());
      // The Delay dialog's title field refreshes the list when it loses the focus, later; the
      // selection is read on the event thread, not in the middle of that refresh.
      int[] selected = new int[1];
      window.run(() -> selected[0] = project.effectsBox.getSelectedIndex());
      assertEquals(1, selected[0]);
      // Both at their defaults (no delay) add the signal to itself: twice, then twice again.
      assertEquals(4000, left(play(), 0.5));

      window.click("Effects", "Remove");
      assertEquals(1, track.effects.size());
      // With Echo removed, only Delay doubles the 1000.
      assertEquals(2000, right(play(), 0.5));

      // The Undo item is fetched once, and its text is read after each step.
      JMenuItem undo = MainFrameTest.item(window.frame, "Edit", "Undo");
      assertEquals("Undo Remove Effect", undo.getText());
      window.click("Edit", "Undo");
      assertEquals(2, track.effects.size());
      assertEquals("Echo", ((AudioEffect) track.effects.get(1)).getName());
      assertEquals(4000, left(play(), 0.5));
      assertEquals("Undo Add Effect", undo.getText());
      // The second undo takes back adding Echo, which leaves only Delay.
      window.click("Edit", "Undo");
      assertEquals(1, track.effects.size());
      assertEquals("Delay", ((AudioEffect) track.effects.get(0)).getName());
      assertEquals(2000, left(play(), 0.5));
   }

   /** An effect that presses Cancel in the progress dialog while it works on the first chunk. */
   static final class PressCancel extends AudioEffect {
      PressCancel() {
         super("Press cancel", (byte) 0, true);
      }

      /**
       * Both report success without writing or reading anything.
       */
      public boolean writeTo(ObjectOutputStream out) { return true; }
      public boolean readFrom(ObjectInputStream in) { return true; }
      public void process32(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }
      public void process24(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }
      public void process8(AudioBuffer buffer, AudioBuffer side, AudioFormat format) { }

      /**
       * Only the 16-bit path acts: on the event thread it clicks the third component of the
       * showing progress dialog's content pane, as Cancel. Any failure of invokeAndWait becomes an
       * AssertionError.
       */
      public void process16(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
         try {
            SwingUtilities.invokeAndWait(() -> ((JButton) showing(ProgressDialog2.class).getContentPane().getComponent(2)).doClick());
         } catch (Exception e) {
            throw new AssertionError(e);
         }
      }
   }

   /** Effects > Apply effects; the click returns once its modal progress dialog has closed. */
   void applyEffects() throws Exception {
      window.click("Effects", "Apply effects");
   }

   @Test
   public void applyEffectsRendersTheBlocksIntoNewFilesAndCancelStopsIt() throws Exception {
      File a = window.wave("a.wav", 2, 44100 * 2, 1);
      window.addWave(a);
      AudioInput block = project.tracks[0].getTrack(0);
      Track2 track = project.timeline.getTrack(0);
      // Added straight to the list on the event thread, without going through the menu.
      window.run(() -> track.effects.add(new PressCancel()));
      applyEffects();
      // After Cancel the chain is kept and the block still reads the original file.
      assertEquals(1, track.effects.size());
      assertEquals(a.getPath(), block.getDocument().getPath());

      window.run(() -> track.effects.clear());
      addEffect("Delay");
      // Recorded while the chain is still in place, for comparison after the apply and after the
      // undo.
      short[] before = play();
      applyEffects();
      // A successful apply empties the chain and points the block at a new, existing file, while
      // the original file keeps its name.
      assertEquals(0, track.effects.size());
      assertTrue(new File(block.getDocument().getPath()).exists());
      assertTrue(!a.getPath().equals(block.getDocument().getPath()));
      assertEquals("a.wav", new File(a.getPath()).getName());
      // The new file holds what the chain made of the old one, so the mix is the same without
      // the chain. (The delay's right channel lags by one chunk, whose size differs here.)
      assertArrayEquals(left(before), left(play()));
      // 2 seconds times 44100 frames times 4 bytes per frame, 352800.
      assertEquals(2 * 44100 * 4, block.getDocument().length());

      assertEquals("Undo Apply Effects", MainFrameTest.item(window.frame, "Edit", "Undo").getText());
      window.click("Edit", "Undo");
      assertEquals(a.getPath(), block.getDocument().getPath());
      assertEquals(1, track.effects.size());
      // The undo restores path and chain, and the full stereo mix matches again.
      assertArrayEquals(before, play());
   }

   @Test
   public void effectTimesLimitTheEffectToTheirSpanAndRefuseAnEndBeforeTheStart() throws Exception {
      window.addWave(wave("a.wav", 3));
      addEffect("Delay");
      AudioEffect delay = (AudioEffect) project.timeline.getTrack(0).effects.get(0);

      EffectTimesDialog dialog = open("Effect times", () -> showing(EffectTimesDialog.class));
      window.run(() -> {
         dialog.endOfSessionBox.doClick();
         dialog.startField.setTime(2);
         dialog.endField.setTime(1);
      });
      // invokeLater, because OK with a bad span shows a modal message that would block the click.
      SwingUtilities.invokeLater(() -> dialog.okButton.doClick());
      JOptionPane message = null;
      // Polls for a showing dialog whose first content component is a JOptionPane.
      for (int tries = 0; message == null && tries < 200; tries++) {
         Thread.sleep(50);
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
               message = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
         }
      }
      assertNotNull(message);
      assertEquals("Please enter an end time that is greater than the start time", message.getMessage());
      JOptionPane box = message;
      window.run(() -> SwingUtilities.getWindowAncestor(box).dispose());
      // The rejected span leaves the end at -1.
      assertEquals(-1.0, delay.getEnd(), 0);

      // A valid span shows no message, so OK can be clicked inside run.
      window.run(() -> {
         dialog.startField.setTime(1);
         dialog.endField.setTime(2);
         dialog.okButton.doClick();
      });
      assertEquals(1.0, delay.getStart(), 0);
      assertEquals(2.0, delay.getEnd(), 0);
      short[] mix = play();
      // Outside 1 s to 2 s only the dry 1000 is heard, while inside the default delay adds a
      // second copy.
      assertEquals(1000, left(mix, 0.5));
      assertEquals(2000, left(mix, 1.5));
      assertEquals(2000, right(mix, 1.5));
      assertEquals(1000, left(mix, 2.5));
      assertEquals("Undo Effect Times", MainFrameTest.item(window.frame, "Edit", "Undo").getText());
   }

   @Test
   public void dryMixOfSeveralEffectsAndPanOfSeveralTracksChangeWhatIsPlayed() throws Exception {
      window.addWave(wave("a.wav", 1));
      addEffect("Delay");
      // Selecting the second row first puts b.wav, and the next two effects, on track 1.
      window.pressRow(1, 0);
      window.addWave(wave("b.wav", 1));
      addEffect("Delay");
      addEffect("Echo");
      window.pressRow(0, 0);
      shiftPressRow(1);
      assertTrue(project.isSelected(project.tracks[0]) && project.isSelected(project.tracks[1]));
      // Track 0's Delay makes 2000, and track 1's Delay then Echo make 4000.
      assertEquals(2000 + 4000, left(play(), 0.5));

      DryWetDialog dry = open("Dry mix", () -> showing(DryWetDialog.class));
      // The dialog's slider, its second component, at 0 sets every effect of both selected tracks
      // to no dry mix.
      window.run(() -> ((JSlider) dry.getContentPane().getComponent(1)).setValue(0));
      for (Object effect : project.timeline.getTrack(1).effects) {
         assertEquals(0f, ((AudioEffect) effect).getDryMix(), 0);
      }
      assertEquals(0f, ((AudioEffect) project.timeline.getTrack(0).effects.get(0)).getDryMix(), 0);
      // Without the dry part each effect passes only its delayed copy.
      assertEquals(1000 + 1000, left(play(), 0.5));

      PanDialog pan = open("Pan", () -> showing(PanDialog.class));
      // Full left pan moves both selected tracks entirely to the left channel.
      window.run(() -> ((JSlider) pan.getContentPane().getComponent(1)).setValue(-100));
      short[] mix = play();
      assertEquals(2000, left(mix, 0.5));
      assertEquals(0, right(mix, 0.5));
      assertEquals("Undo Pan", MainFrameTest.item(window.frame, "Edit", "Undo").getText());
      window.click("Edit", "Undo");
      assertEquals(2000, right(play(), 0.5));
   }
}
