/*
 * Drives the real main window through Swing to check the Wave menu's jobs on blocks: Convert, Save
 * Copy, Reverse, Split Stereo, Position and Spectrum, and it also calls the stereo-to-mono
 * converter directly. Most tests write a wave file into a temporary folder with wave() and place
 * it as a selected block with block(). They then pick a menu item with menu(), which is posted for
 * later so that a modal dialog can open without blocking the test thread. waitFor() and window()
 * poll until the dialog, progress box or new file appears. Results are read back with samples()
 * and checked against block positions, track ends and the Undo item, with a fresh frame in the
 * shared AppContext for each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Wave menu's jobs on blocks of the multitrack window, driven through the menu and its dialogs. */
public class WaveMenuTest {

   /**
    * Each test gets a fresh root folder, which is removed afterwards; every wave file and
    * converter target is written there.
    */
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   MainFrame frame;
   Project2 project;

   @Before
   public void openTheProgram() throws Exception {
      // Swing components are built and shown on the event thread; invokeAndWait returns only once
      // frame and project are assigned, so the test thread can use them.
      SwingUtilities.invokeAndWait(() -> {
         // AppContext fields are static and shared; replacing the undo manager for each test keeps
         // undo history from carrying over from an earlier test.
         AppContext.undoManager = new UndoManager();
         AppContext.frame = frame = new MainFrame();
         // A close then only disposes the frame and does not end the test JVM.
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.setVisible(true);
         project = frame.project;
      });
   }

   @After
   public void closeIt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // Disposes every window, including dialogs a failed test left open; window() looks only
         // at showing windows, so these cannot be found by the next test.
         for (Window w : Window.getWindows()) {
            w.dispose();
         }
         AppContext.frame = null;
      });
   }

   /** A 16-bit wave file at 44.1 kHz whose channel c of frame i holds sample(i, c). */
   File wave(String name, int channels, int frames, IntBinaryOperator sample) throws Exception {
      // Signed 16-bit little-endian PCM, so a frame is 2 * channels bytes with the low byte first.
      AudioFormat format = new AudioFormat(44100f, 16, channels, true, false);
      // For example, 1 channel and 4410 frames take 8820 bytes.
      byte[] data = new byte[frames * 2 * channels];
      for (int i = 0; i < frames; i++) {
         for (int c = 0; c < channels; c++) {
            int v = sample.applyAsInt(i, c);
            // Samples are interleaved: in stereo, channel 1 of frame 3 starts at byte 2 * (3 * 2 +
            // 1) = 14; the casts keep the low 8 bits, so values outside the short range wrap.
            data[2 * (i * channels + c)] = (byte) v;
            data[2 * (i * channels + c) + 1] = (byte) (v >> 8);
         }
      }
      File file = new File(dir.getRoot(), name);
      // The length is given in frames, so the stream yields frames times frame size bytes.
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
      return file;
   }

   /** The 16-bit samples of a wave file, read by Java Sound. */
   static short[] samples(String path) throws Exception {
      AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
      // The byte pairing below assumes 16-bit little-endian data, as wave() writes it.
      byte[] data = in.readAllBytes();
      in.close();
      // An odd trailing byte, if any, is dropped.
      short[] s = new short[data.length / 2];
      for (int i = 0; i < s.length; i++) {
         // The low byte is masked to 0..255 and the high byte stays signed to carry the sign;
         // bytes 0xFE, 0xFF give 0xFE | (-1 << 8) = -2.
         s[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
      }
      return s;
   }

   /** Puts a block of the file on a row at a time, as Tracks > Add Wave does, and selects it. */
   AudioInput block(File file, int row, double at) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // insertWave runs with this row active and the cursor at the wanted start, and the tests
         // later find the block's position equal to at.
         project.activeTrack = project.tracks[row];
         project.cursor = at;
         project.insertWave(file);
      });
      // The new block is taken as the last input on that row, read once invokeAndWait has
      // returned.
      AudioInput wave = project.tracks[row].getTrack(project.tracks[row].getInputCount() - 1);
      select(wave);
      return wave;
   }

   void select(AudioInput wave) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // A press and release at (5, 5) with one click, sent straight to the block on the event
         // thread, so that menu items act on it.
         wave.dispatchEvent(new MouseEvent(wave, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
         wave.dispatchEvent(new MouseEvent(wave, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
      });
   }

   /** Chooses an item of the Wave menu; it may open a modal dialog, so the test goes on beside it. */
   void menu(String label) {
      // invokeAndWait would hang here until a modal dialog closed; the test finds the dialog
      // afterwards with window().
      SwingUtilities.invokeLater(() -> MainFrameTest.item(frame, "Wave", label).doClick());
   }

   void undo() throws Exception {
      // Undo has finished before the caller's assertions run.
      SwingUtilities.invokeAndWait(() -> MainFrameTest.item(frame, "Edit", "Undo").doClick());
   }

   static void waitFor(String what, BooleanSupplier done) throws Exception {
      // Polls every 25 ms and fails after 400 tries, about 10 seconds.
      for (int tries = 0; !done.getAsBoolean(); tries++) {
         assertTrue("waiting for " + what, tries < 400);
         Thread.sleep(25);
      }
      // An empty task drains events already queued on the event thread, so work the condition set
      // off has run before the test reads state.
      SwingUtilities.invokeAndWait(() -> { });
   }

   static boolean noProgressShows() {
      for (Window w : Window.getWindows()) {
         if (w instanceof ProgressDialog2 && w.isShowing()) {
            return false;
         }
      }
      return true;
   }

   /** The showing window of the given type (a question box is a JDialog holding a JOptionPane). */
   static <T extends Window> T window(Class<T> type, boolean question) throws Exception {
      // A one-element array, because the lambda cannot assign a local variable.
      Window[] found = new Window[1];
      waitFor(type.getSimpleName(), () -> {
         for (Window w : Window.getWindows()) {
            // The last match in getWindows order wins; with question true, only dialogs holding a
            // JOptionPane count.
            if (w.isShowing() && type.isInstance(w) && (!question || find(w, JOptionPane.class, null) != null)) {
               found[0] = w;
            }
         }
         return found[0] != null;
      });
      return type.cast(found[0]);
   }

   /** The first component of the given type in a container (and with the given text, for buttons). */
   static <T extends Component> T find(Container in, Class<T> type, String text) {
      for (Component c : in.getComponents()) {
         // A text may be given only with a button type, since it is read through the
         // AbstractButton cast.
         if (type.isInstance(c) && (text == null || ((AbstractButton) c).getText().equals(text))) {
            return type.cast(c);
         }
         if (c instanceof Container) {
            T t = find((Container) c, type, text);
            if (t != null) {
               return t;
            }
         }
      }
      return null;
   }

   /** Answers the question box that shows up with the given button. */
   static String answer(String button) throws Exception {
      JDialog box = window(JDialog.class, true);
      // The message is read before the click, which closes the box.
      String message = String.valueOf(find(box, JOptionPane.class, null).getMessage());
      SwingUtilities.invokeAndWait(() -> find(box, AbstractButton.class, button).doClick());
      return message;
   }

   /** Convert… to 22050 Hz 8-bit, answering the question about the other block with the given button. */
   void convert(String answer) throws Exception {
      menu("Convert");
      AudioFormatDialog dialog = window(AudioFormatDialog.class, false);
      SwingUtilities.invokeAndWait(() -> {
         // The rate is chosen by its item label, and the bit size by its button text.
         find(dialog, JComboBox.class, null).setSelectedItem("22050 Hz");
         find(dialog, AbstractButton.class, "8-bit").doClick();
         find(dialog, AbstractButton.class, "OK").doClick();
      });
      // The question comes up because the other blocks use the same file.
      assertEquals("Do you want to convert the remaining wave blocks using the same file?", answer(answer));
   }

   @Test
   public void convertMakesAFileInTheChosenFormatForTheBlockOrAllOnItAndUndoes() throws Exception {
      // 4410 frames at 44.1 kHz last 0.1 s; with blocks at 0, 1.0 and 2.0 s the track ends at 2.1.
      File a = wave("a.wav", 1, 4410, (i, c) -> (int) (10000 * Math.sin(i * 0.1)));
      AudioInput first = block(a, 0, 0);
      AudioInput second = block(a, 0, 1.0);
      AudioInput third = block(a, 0, 2.0);
      // block() left the third block selected, so the first is clicked again.
      select(first);

      // No converts the selected block alone; its name moving away from a.wav marks it done.
      convert("No");
      waitFor("the converted block", () -> !first.getName().equals("a.wav"));
      String converted = first.getDocument().getPath();
      AudioFormat format = AudioSystem.getAudioFileFormat(new File(converted)).getFormat();
      assertEquals(22050f, format.getSampleRate(), 0);
      assertEquals(8, format.getSampleSizeInBits());
      assertEquals(2, format.getChannels());
      assertEquals(0.1, first.getLength(), 0.001);
      assertEquals(0.0, first.getPosition(), 0);
      assertEquals(a.getPath(), second.getDocument().getPath());
      assertEquals(a.getPath(), third.getDocument().getPath());
      // Only the first block changed file, so the end is still 2.0 + 0.1.
      assertEquals(2.1, project.timeline.getTrack(0).getEnd(), 1e-9);
      undo();
      assertEquals(a.getPath(), first.getDocument().getPath());
      assertEquals(0.0, first.getPosition(), 0);

      // Yes converts every block on a.wav to one new file, which is shared as the next assertions
      // show.
      convert("Yes");
      waitFor("the converted blocks", () -> !second.getName().equals("a.wav") && !third.getName().equals("a.wav"));
      assertEquals(first.getDocument().getPath(), second.getDocument().getPath());
      assertEquals(first.getDocument().getPath(), third.getDocument().getPath());
      assertEquals(22050f, second.getDocument().getFormat().getSampleRate(), 0);
      assertEquals(1.0, second.getPosition(), 0);
      assertEquals("Undo Convert Wave", MainFrameTest.item(frame, "Edit", "Undo").getText());
      undo();
      assertEquals(a.getPath(), first.getDocument().getPath());
      assertEquals(a.getPath(), second.getDocument().getPath());
      assertEquals(a.getPath(), third.getDocument().getPath());
   }

   @Test
   public void saveCopyOfAFileThatIsNoLongerAWaveClosesItsProgressAndKeepsTheBlock() throws Exception {
      File a = wave("a.wav", 1, 4410, (i, c) -> 1000);
      AudioInput block = block(a, 0, 0);
      // The file stops being a wave file after it became a block, so Save Copy fails when it reads
      // it.
      Files.write(a.toPath(), "this is not a wave file at all".getBytes("US-ASCII"));
      menu("Save Copy");
      // Lets the menu click posted by invokeLater run before polling starts.
      SwingUtilities.invokeAndWait(() -> { });
      waitFor("the progress dialog closed", WaveMenuTest::noProgressShows);
      assertEquals(a.getPath(), block.getDocument().getPath());
   }

   @Test
   public void saveCopyWhileTheBlockPlaysCopiesItsSamplesAsTheyAre() throws Exception {
      // 441000 stereo frames play for 10 s, so playback is still running during the copy.
      File a = wave("a.wav", 2, 441000, (i, c) -> (7 * i + c) % 20000);
      AudioInput block = block(a, 0, 0);
      SwingUtilities.invokeAndWait(() -> MainFrameTest.item(frame, "Tracks", "Play").doClick());
      waitFor("play", project.timeline::isPlaying);
      menu("Save Copy");
      // Waits for both the new path and the progress box to be gone, so the copy is complete
      // before it is read.
      waitFor("the copy", () -> !block.getDocument().getPath().equals(a.getPath()) && noProgressShows());
      assertArrayEquals(samples(a.getPath()), samples(block.getDocument().getPath()));
   }

   @Test
   public void reverseGivesTheBlockItsSamplesBackwardsAndUndoes() throws Exception {
      // Sample i is 3 * i, up to 2997; the block sits on row 2 at 0.5 s.
      File a = wave("a.wav", 1, 1000, (i, c) -> 3 * i);
      AudioInput block = block(a, 2, 0.5);
      menu("Reverse");
      waitFor("the reversed block", () -> !block.getName().equals("a.wav"));
      short[] reversed = samples(block.getDocument().getPath());
      assertEquals(1000, reversed.length);
      for (int i = 0; i < 1000; i++) {
         // For example, reversed[0] must be 3 * 999 = 2997.
         assertEquals(3 * (999 - i), reversed[i]);
      }
      assertEquals(0.5, block.getPosition(), 0);
      undo();
      assertEquals(a.getPath(), block.getDocument().getPath());
      // The original file is untouched: its last sample is still 2997.
      assertEquals(3 * 999, samples(a.getPath())[999]);
   }

   @Test
   public void splitStereoPutsTheRightChannelOnTheNextTrackAndUndoRemovesIt() throws Exception {
      // Left holds i and right holds -i, so each output file can be told apart.
      File a = wave("a.wav", 2, 500, (i, c) -> c == 0 ? i : -i);
      AudioInput block = block(a, 0, 0.25);
      menu("Split Stereo");
      waitFor("the right block", () -> project.tracks[1].getInputCount() == 1 && !block.getName().equals("a.wav"));
      AudioInput right = project.tracks[1].getTrack(0);
      short[] l = samples(block.getDocument().getPath());
      short[] r = samples(right.getDocument().getPath());
      assertEquals(1, block.getDocument().getFormat().getChannels());
      assertEquals(1, right.getDocument().getFormat().getChannels());
      assertEquals(500, l.length);
      assertEquals(500, r.length);
      for (int i = 0; i < 500; i++) {
         assertEquals(i, l[i]);
         assertEquals(-i, r[i]);
      }
      assertEquals(0.25, right.getPosition(), 0);
      // The right block starts at 0.25 s and lasts 500 / 44100 s, about 0.01134 s.
      assertEquals(0.25 + 500 / 44100.0, project.timeline.getTrack(1).getEnd(), 1e-9);
      undo();
      assertEquals(0, project.tracks[1].getInputCount());
      assertEquals(0.0, project.timeline.getTrack(1).getEnd(), 0);
      assertEquals(a.getPath(), block.getDocument().getPath());
      assertEquals(2, block.getDocument().getFormat().getChannels());
   }

   @Test
   public void splitStereoWhereNoFileCanBeMadeSaysSoAndClosesItsProgress() throws Exception {
      File folder = dir.newFolder("gone");
      AudioInput block = block(wave("gone/a.wav", 2, 500, (i, c) -> i), 0, 0);
      // With the file and its folder deleted, the split finds no file to work on.
      new File(folder, "a.wav").delete();
      folder.delete();
      menu("Split Stereo");
      assertEquals("Cannot open the file", answer("OK"));
      waitFor("the progress dialog closed", WaveMenuTest::noProgressShows);
      assertEquals(0, project.tracks[1].getInputCount());
      assertEquals(2, block.getDocument().getFormat().getChannels());
   }

   @Test
   public void positionMovesTheBlockToTheTypedStartRefusesSeconds75AndUndoes() throws Exception {
      AudioInput block = block(wave("a.wav", 1, 4410, (i, c) -> i), 0, 0);
      menu("Position");
      WaveMoveDialog dialog = window(WaveMoveDialog.class, false);
      TimeField start = find(dialog, TimeField.class, null);
      SwingUtilities.invokeAndWait(() -> start.getSecondsField().setText("75"));
      // Calls focusLost directly, posted for later, because the error box it opens is modal; 75
      // lies outside the seconds range.
      SwingUtilities.invokeLater(() -> dialog.focusLost(new FocusEvent(start.getSecondsField(), FocusEvent.FOCUS_LOST)));
      assertEquals("Please enter a number between 0 and 59", answer("OK"));
      // The rejected seconds are put back to 0.
      waitFor("the start put back", () -> "0".equals(start.getSecondsField().getText()));
      assertEquals(0.0, start.getTime(), 0);
      SwingUtilities.invokeAndWait(() -> {
         start.getSecondsField().setText("5");
         start.getMillisField().setText("250");
         find(dialog, AbstractButton.class, "OK").doClick();
      });
      waitFor("the dialog to close", () -> !dialog.isShowing());
      // 5 s and 250 ms give 5.25; the 0.1 s block then ends at 5.35.
      assertEquals(5.25, block.getPosition(), 1e-9);
      assertEquals(5.35, project.timeline.getTrack(0).getEnd(), 1e-9);
      assertEquals("Undo Move Wave", MainFrameTest.item(frame, "Edit", "Undo").getText());
      undo();
      assertEquals(0.0, block.getPosition(), 0);
   }

   @Test
   public void spectrumOfASinePeaksAtItsFrequencyAndKeepsTheEndAfterTheStart() throws Exception {
      // Half a second of a 1000 Hz sine at amplitude 1600, placed at 2.0 s.
      block(wave("a.wav", 1, 22050, (i, c) -> (int) (1600 * Math.sin(2 * Math.PI * 1000 * i / 44100.0))), 0, 2.0);
      menu("Spectrum");
      SpectrumDialog dialog = window(SpectrumDialog.class, false);
      ProgressDialog2 first = window(ProgressDialog2.class, false);
      // The first progress box is disposed once the first picture is drawn.
      waitFor("the first picture", () -> !first.isDisplayable());
      // The start reads 0 even though the block sits at 2.0 s on the timeline.
      assertEquals(0.0, dialog.startTimeField.getTime(), 0);

      // 0.1 s from the start and 1 to 2000 Hz, so the columns lie a few hertz apart.
      SwingUtilities.invokeAndWait(() -> {
         dialog.endTimeField.setTime(0.1);
         // Fires the field's action listeners as Enter would, so the dialog takes the new end.
         dialog.endTimeField.getMillisField().postActionEvent();
         dialog.highFreqSpinner.setValue(2000);
      });
      SwingUtilities.invokeLater(() -> dialog.updateButton.doClick());
      // Passes once no progress box other than the first is displayable, which can happen before
      // the update's box appears; the sleep and the event drain below give the picture time to
      // finish.
      waitFor("the update", () -> {
         for (Window w : Window.getWindows()) {
            if (w != first && w instanceof ProgressDialog2 && w.isDisplayable()) {
               return false;
            }
         }
         return true;
      });
      Thread.sleep(200);
      SwingUtilities.invokeAndWait(() -> { });
      BufferedImage picture = (BufferedImage) find(dialog, SpectrumPanel.class, null).getCanvas();
      int top = 0;
      int[] bar = new int[picture.getWidth()];
      // bar[x] counts the non-black pixels of column x, and top is the first column with the most.
      for (int x = 0; x < bar.length; x++) {
         for (int y = 0; y < picture.getHeight(); y++) {
            bar[x] += (picture.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
         }
         top = bar[x] > bar[top] ? x : top;
      }
      // The columns span the 1 to 2000 Hz range; with a width of 400, column 199 maps to 1999 *
      // 200 / 400 = 999.5 Hz, inside the 10 Hz allowed.
      assertEquals(1000, 1999.0 * (top + 1) / picture.getWidth(), 10);

      // An end typed before the start pulls the start back before it.
      SwingUtilities.invokeAndWait(() -> {
         // The start is set first, to 0.3, then the end to 0.2, so the end lands before the start.
         dialog.startTimeField.setTime(0.3);
         dialog.startTimeField.getMillisField().postActionEvent();
         dialog.endTimeField.setTime(0.2);
         dialog.endTimeField.getMillisField().postActionEvent();
      });
      assertEquals(0.2, dialog.endTimeField.getTime(), 1e-6);
      assertTrue(dialog.startTimeField.getTime() < 0.2);
   }

   @Test
   public void spectrumFromALowBoundShowsTheLeftSineAtItsFrequencyAndLevel() throws Exception {
      // Only the left channel carries the sine; the right is silent.
      block(wave("b.wav", 2, 22050, (i, c) -> c == 0 ? (int) (1600 * Math.sin(2 * Math.PI * 1000 * i / 44100.0)) : 0), 0, 2.0);
      menu("Spectrum");
      SpectrumDialog dialog = window(SpectrumDialog.class, false);
      ProgressDialog2 first = window(ProgressDialog2.class, false);
      waitFor("the first picture", () -> !first.isDisplayable());

      // The left channel, 0.1 s and 500 to 2000 Hz.
      SwingUtilities.invokeAndWait(() -> {
         dialog.leftChannelButton.doClick();
         dialog.endTimeField.setTime(0.1);
         dialog.endTimeField.getMillisField().postActionEvent();
         dialog.highFreqSpinner.setValue(2000);
         dialog.lowFreqSpinner.setValue(500);
      });
      assertTrue(dialog.leftChannelButton.isSelected());
      SwingUtilities.invokeLater(() -> dialog.updateButton.doClick());
      // The first box is no longer showing, so this finds the update's own box and waits for it.
      ProgressDialog2 update = window(ProgressDialog2.class, false);
      waitFor("the update", () -> !update.isDisplayable());
      BufferedImage picture = (BufferedImage) find(dialog, SpectrumPanel.class, null).getCanvas();
      int top = 0;
      int[] bar = new int[picture.getWidth()];
      for (int x = 0; x < bar.length; x++) {
         for (int y = 0; y < picture.getHeight(); y++) {
            bar[x] += (picture.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
         }
         top = bar[x] > bar[top] ? x : top;
      }
      // The axis now runs from 500 to 2000 Hz, so a column maps to 500 plus its share of 1500 Hz.
      assertEquals(1000, 500 + 1500.0 * (top + 1) / picture.getWidth(), 10);
      // 1600 of 32767 is -26 dB, whatever the length analysed.
      assertEquals(-26.2, -60.0 * (picture.getHeight() - bar[top]) / picture.getHeight(), 2);
   }

   @Test
   public void convertingStereoToMonoAveragesTheChannelsAtEveryRate() throws Exception {
      // The channels hold 1000 and 3000, so a mono mix should read 2000.
      File source = wave("s.wav", 2, 8000, (i, c) -> c == 0 ? 1000 : 3000);
      for (float rate : new float[] {44100f, 88200f, 22050f}) {
         // Calls the converter without the menu, once each at the source rate, double it and half
         // it.
         AudioDocument in = new AudioDocument(source.getPath(), "r", false, null);
         File out = dir.newFile();
         AudioDocument target = new AudioDocument(out.getPath(), "rw", true, new AudioFormat(rate, 16, 1, true, false));
         assertTrue(new AudioConverter2().convert(in, target, null));
         // Both documents are closed before the output is read back.
         in.close();
         target.close();
         short[] s = samples(out.getPath());
         // The middle sample is checked, wherever it falls in each rate's output length, and may
         // be off by 2.
         assertEquals("at " + rate, 2000, s[s.length / 2], 2);
      }
   }
}
