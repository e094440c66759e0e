/*
 * Tests the wave editor end to end by opening a real MainFrame, clicking File, Edit and Editor
 * menu items, and filling the choosers and dialogs they show. Each test then checks the wave files
 * written to a temporary folder, the editor's documents and track settings, and the mixed output.
 * Setup builds a fresh UndoManager and frame on the Swing event thread, and teardown disposes
 * every window. Because menu actions finish later and may open modal dialogs, the helpers click
 * from the event thread and then poll with WaveMenuTest.waitFor until the expected window,
 * document or state appears.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wave editor's jobs, driven through the File and Editor menus, their choosers and the mixer strip. */
public class WaveEditorTest {

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /**
    * Assigned on the event thread in setup but read from the test thread by the helpers and waits.
    */
   MainFrame frame;
   /**
    * Used for its helpers that write waves, read samples back and find windows and components.
    */
   WaveMenuTest files = new WaveMenuTest();

   @Before
   public void openTheProgram() throws Exception {
      files.dir = dir;
      SwingUtilities.invokeAndWait(() -> {
         // A new UndoManager per test keeps undo history and labels from leaking between tests, so
         // the null-label check after the last undo holds.
         AppContext.undoManager = new UndoManager();
         AppContext.frame = frame = new MainFrame();
         // Dispose on close, so closing the frame only disposes it and cannot end the test JVM.
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.setVisible(true);
      });
   }

   @After
   public void closeIt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // Disposes dialogs and strips too, including any a failed test left open, so the next
         // test's window searches find only its own windows.
         for (Window w : Window.getWindows()) {
            w.dispose();
         }
         AppContext.frame = null;
      });
   }

   /**
    * The operator receives the frame index and channel and returns that sample's value.
    */
   File wave(String name, int channels, int frames, IntBinaryOperator sample) throws Exception {
      return files.wave(name, channels, frames, sample);
   }

   /** Chooses a File menu item, then the given file in the chooser it shows (none: no chooser). */
   void file(String label, File chosen) throws Exception {
      // Clicked with invokeLater, not invokeAndWait, because the item may block the event thread
      // in a modal chooser and the test thread must stay free to fill it in.
      SwingUtilities.invokeLater(() -> MainFrameTest.item(frame, "File", label).doClick());
      if (chosen != null) {
         JFileChooser[] shown = new JFileChooser[1];
         // Scans the showing dialogs for a file chooser. If several are showing, the last one
         // found wins.
         WaveMenuTest.waitFor("the file chooser", () -> {
            for (Window w : Window.getWindows()) {
               if (w.isShowing() && w instanceof javax.swing.JDialog) {
                  shown[0] = WaveMenuTest.find((javax.swing.JDialog) w, JFileChooser.class, null);
               }
            }
            return shown[0] != null;
         });
         JFileChooser chooser = shown[0];
         SwingUtilities.invokeAndWait(() -> {
            // Selecting the file and then approving acts like pressing the chooser's OK button,
            // which closes it and lets the menu action go on.
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
         });
      }
   }

   /** Opens a wave with File ▸ Open wave… and waits for its display. */
   Project open(File file) throws Exception {
      file("Open wave", file);
      // Loading is asynchronous, so the wait needs both the new document's path and an input that
      // is no longer busy.
      WaveMenuTest.waitFor("the wave", () -> frame.input != null && frame.input.getDocument() != null
            && frame.input.getDocument().getPath().equals(file.getPath()) && !frame.input.isBusy());
      // The editor frame is returned, not a new one per file: the undo test relies on a second
      // open reusing the same Project.
      return frame.editorFrame;
   }

   void undo() throws Exception {
      SwingUtilities.invokeAndWait(() -> MainFrameTest.item(frame, "Edit", "Undo").doClick());
   }

   /**
    * Clicks every Add effect item whose text equals the type. If none matches, nothing is added
    * and nothing fails here.
    */
   void addEffect(String type) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         javax.swing.JMenu add = (javax.swing.JMenu) MainFrameTest.item(frame, "Editor", "Add effect");
         for (int i = 0; i < add.getItemCount(); i++) {
            if (add.getItem(i).getText().equals(type)) {
               add.getItem(i).doClick();
            }
         }
      });
   }

   TrackControls strip() throws Exception {
      SwingUtilities.invokeAndWait(() -> MainFrameTest.item(frame, "Editor", "Mixer strip").doClick());
      // The strip dialog is found among the open windows after the menu click, and only its
      // controls are returned.
      return WaveMenuTest.window(TrackDialog.class, false).getControls();
   }

   /** The 16-bit stereo mix of the document's first chunk. */
   static short[] played(Project document) {
      // The first track is reset before each mix, and the tests compare the results of repeated
      // calls on one document.
      document.timeline.getTrack(0).reset();
      AudioBuffer out = Timeline2.chunk(0);
      document.timeline.mix(out);
      short[] s = new short[out.length / 2];
      for (int i = 0; i < s.length; i++) {
         // Bytes are little-endian: the low byte is masked to stay unsigned, while the high byte
         // keeps its sign. For 0x18 and 0xFC this gives 24 | (-4 << 8) = -1000.
         s[i] = (short) ((out.data[2 * i] & 0xff) | (out.data[2 * i + 1] << 8));
      }
      return s;
   }

   @Test
   public void saveAsWritesACopyThatOpensWithTheSameEffectsAndLevels() throws Exception {
      // Channels get distinct values. At frame 1000, channel 1 holds (7000 + 1000) % 20000 = 8000,
      // so a swapped or dropped channel would fail the sample compare.
      File a = wave("a.wav", 2, 4410, (i, c) -> (i * 7 + c * 1000) % 20000);
      Project document = open(a);
      addEffect("Delay");
      Track2 track = document.timeline.getTrack(0);
      AudioEffect delay = track.effects.get(0);
      delay.setDryMix(0.25f);
      track.leftLevel = -3;
      track.rightLevel = -6;

      File copy = new File(dir.getRoot(), "copy.wav");
      file("Save as", copy);
      // Save as opens the copy as a new document, so the wait is for the editor frame to change
      // and the copy to finish loading.
      WaveMenuTest.waitFor("the copy's document", () -> frame.editorFrame != document && frame.input != null && !frame.input.isBusy());
      assertArrayEquals(WaveMenuTest.samples(a.getPath()), WaveMenuTest.samples(copy.getPath()));
      Project saved = frame.editorFrame;
      assertEquals("copy.wav", saved.getTitle());
      assertEquals(copy.getPath(), saved.getTrack().getDocument().getPath());
      Track2 savedTrack = saved.timeline.getTrack(0);
      assertEquals(1, savedTrack.effects.size());
      // The delay is a separate instance with the same type and dry mix, not the original object
      // carried across.
      assertNotSame(delay, savedTrack.effects.get(0));
      assertEquals("Delay", savedTrack.effects.get(0).getTypeName());
      assertEquals(0.25f, savedTrack.effects.get(0).getDryMix(), 0);
      assertEquals(-3f, savedTrack.leftLevel, 0);
      assertEquals(-6f, savedTrack.rightLevel, 0);
      // The copy plays as the original does.
      assertArrayEquals(played(document), played(saved));
   }

   @Test
   public void openWaveIsUndoneToTheEarlierWaveOrToNone() throws Exception {
      File a = wave("a.wav", 1, 4410, (i, c) -> 1000);
      File b = wave("b.wav", 1, 2205, (i, c) -> -1000);
      Project document = open(a);
      // Opening b replaces a inside the same Project, and the first mixed sample becomes b's
      // constant -1000.
      assertSame(document, open(b));
      assertEquals(-1000, played(document)[0]);

      // The first undo brings back a, with its name and its constant 1000. The second removes the
      // wave entirely.
      undo();
      assertEquals(a.getPath(), document.getTrack().getName());
      assertEquals(1000, played(document)[0]);
      // Back to no wave at all: nothing is shown or played, and nothing fails for the missing one.
      undo();
      assertFalse(document.isLoaded());
      assertEquals(0, played(document)[0]);
      assertNull(AppContext.undoManager.getLabel());
   }

   @Test
   public void exportToWavWritesTheConvertedFileAndOpensIt() throws Exception {
      File a = wave("a.wav", 2, 4410, (i, c) -> (i * 3 + c) % 30000);
      Project document = open(a);
      // No chooser here: the target name comes from the source, as a-1.wav beside a.wav.
      file("Export to WAV", null);
      WaveMenuTest.waitFor("the converted document", () -> frame.editorFrame != document && frame.input != null && !frame.input.isBusy());
      String converted = frame.input.getDocument().getPath();
      assertEquals(new File(dir.getRoot(), "a-1.wav").getPath(), converted);
      assertArrayEquals(WaveMenuTest.samples(a.getPath()), WaveMenuTest.samples(converted));
      // The converted file took the place of the one it came from.
      WaveMenuTest.waitFor("the old window closed", () -> !document.isDisplayable());
   }

   @Test
   public void exportToWavOfAFileThatIsNoLongerAWaveGivesTheTaskMessageAndClosesItsProgress() throws Exception {
      File a = wave("a.wav", 1, 4410, (i, c) -> 1000);
      Project document = open(a);
      // Overwriting the file after it opened makes the export's read fail while the document still
      // looks loaded.
      Files.write(a.toPath(), "this is not a wave file at all".getBytes("US-ASCII"));
      file("Export to WAV", null);
      javax.swing.JDialog box = WaveMenuTest.window(javax.swing.JDialog.class, true);
      assertEquals(JOptionPane.ERROR_MESSAGE, WaveMenuTest.find(box, JOptionPane.class, null).getMessageType());
      // The message box's first button dismisses it. After that, the export's progress dialog must
      // also stop showing.
      SwingUtilities.invokeAndWait(() -> WaveMenuTest.find(box, AbstractButton.class, null).doClick());
      WaveMenuTest.waitFor("the progress dialog closed", () -> {
         for (Window w : Window.getWindows()) {
            if (w instanceof ProgressDialog2 && w.isShowing()) {
               return false;
            }
         }
         return true;
      });
      // A failed export keeps the original document in the editor.
      assertSame(document, frame.editorFrame);
   }

   @Test
   public void convertWritesTheChosenFormatAndOpensIt() throws Exception {
      File a = wave("a.wav", 2, 4410, (i, c) -> (int) (8000 * Math.sin(i * 0.05)));
      Project document = open(a);
      file("Convert", null);
      AudioFormatDialog dialog = WaveMenuTest.window(AudioFormatDialog.class, false);
      SwingUtilities.invokeAndWait(() -> {
         // Picks 22050 Hz from the first combo box and 8-bit by its button label, then confirms.
         WaveMenuTest.find(dialog, JComboBox.class, null).setSelectedItem("22050 Hz");
         WaveMenuTest.find(dialog, AbstractButton.class, "8-bit").doClick();
         WaveMenuTest.find(dialog, AbstractButton.class, "OK").doClick();
      });
      WaveMenuTest.waitFor("the converted document", () -> frame.editorFrame != document && frame.input != null && !frame.input.isBusy());
      AudioFormat format = AudioSystem.getAudioFileFormat(new File(frame.input.getDocument().getPath())).getFormat();
      assertEquals(22050f, format.getSampleRate(), 0);
      assertEquals(8, format.getSampleSizeInBits());
      // Length must still come out as 0.1 within a thousandth after the rate and depth change.
      assertEquals(0.1, frame.input.getLength(), 0.001);
   }

   @Test
   public void exportChannelsWritesALeftAndARightMonoFileAndOpensBoth() throws Exception {
      // The left channel holds the frame index and the right channel its negation, so frame 1234
      // reads 1234 and -1234 in the split files.
      File a = wave("a.wav", 2, 4410, (i, c) -> c == 0 ? i : -i);
      open(a);
      file("Export channels", new File(dir.getRoot(), "parts.wav"));
      File left = new File(dir.getRoot(), "parts-left.wav");
      File right = new File(dir.getRoot(), "parts-right.wav");
      // Only the left file's document is waited for. The count below then checks that both split
      // files have their own window on the desktop.
      WaveMenuTest.waitFor("the left document", () -> frame.input != null && frame.input.getDocument().getPath().equals(left.getPath()));
      short[] l = WaveMenuTest.samples(left.getPath());
      short[] r = WaveMenuTest.samples(right.getPath());
      assertEquals(1, AudioSystem.getAudioFileFormat(left).getFormat().getChannels());
      assertEquals(1, AudioSystem.getAudioFileFormat(right).getFormat().getChannels());
      assertEquals(4410, l.length);
      assertEquals(4410, r.length);
      assertEquals(1234, l[1234]);
      assertEquals(-1234, r[1234]);
      int opened = 0;
      for (javax.swing.JInternalFrame w : frame.desktop.getAllFrames()) {
         if (w instanceof Project && ((Project) w).getTrack() != null
               && (w.getTitle().equals("parts-left.wav") || w.getTitle().equals("parts-right.wav"))) {
            opened++;
         }
      }
      assertEquals(2, opened);
   }

   @Test
   public void stripVolumePanDryAndWetChangeWhatIsPlayedAndAreUndone() throws Exception {
      Project document = open(wave("a.wav", 2, 4410, (i, c) -> 8000));
      addEffect("Delay");
      TrackControls controls = strip();
      short[] before = played(document);

      // Volume by the slider, committed when the mouse is let go.
      SwingUtilities.invokeAndWait(() -> {
         JSlider slider = controls.getVolumeSlider();
         // The slider value -60 is expected to act as -6 dB, a gain of 10^(-6/20) ≈ 0.501, so the
         // first sample roughly halves, within 1.
         slider.setValue(-60);
         // The change is only committed and recorded for undo on mouse release, so the test sends
         // that event by hand.
         slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
      });
      assertEquals(before[0] * Math.pow(10, -6 / 20.0), played(document)[0], 1);
      assertEquals("Undo Volume", AppContext.undoManager.getLabel());
      undo();
      assertEquals("0.0", controls.getVolumeField().getText());
      assertArrayEquals(before, played(document));

      // Pan, dry and wet by their fields, committed by Enter.
      type(controls.getPanField(), "50");
      short[] panned = played(document);
      assertEquals(before[0] / 2.0, panned[0], 1);
      assertEquals(before[1], panned[1], 1);
      undo();
      assertArrayEquals(before, played(document));
      // With dry mix 0 the output differs from before, and undo restores a dry mix of exactly 1.
      type(controls.getDryField(), "0");
      assertFalse(java.util.Arrays.equals(before, played(document)));
      assertEquals("Undo Dry Mix", AppContext.undoManager.getLabel());
      undo();
      assertEquals(1f, document.timeline.getTrack(0).effects.get(0).getDryMix(), 0);
      assertArrayEquals(before, played(document));
      // The wet field is in percent: -100 becomes a wet mix of -1, and undo restores both the
      // field text "100.0" and the value 1.
      type(controls.getWetField(), "-100");
      assertEquals(-1f, document.timeline.getTrack(0).effects.get(0).getWetMix(), 0);
      assertFalse(java.util.Arrays.equals(before, played(document)));
      undo();
      assertEquals("100.0", controls.getWetField().getText());
      assertEquals(1f, document.timeline.getTrack(0).effects.get(0).getWetMix(), 0);
   }

   static void type(JTextField field, String text) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         field.setText(text);
         // Posting the action event stands in for pressing Enter, which is what commits a typed
         // value.
         field.postActionEvent();
      });
   }

   @Test
   public void metersMoveDuringPlayAndTheClipLatchesUntilClicked() throws Exception {
      // Full scale on the left, quiet on the right.
      Project document = open(wave("a.wav", 2, 88200, (i, c) -> c == 0 ? ((i / 50) % 2 == 0 ? 32767 : -32767) : 1000));
      // The left channel is a full-scale square wave switching every 50 frames. The right channel
      // is a steady 1000, about 0.03 of full scale.
      VuMeterPanel meters = strip().getVuMeter();
      // The strip's meter components are indexed: 0 and 1 are the clip buttons, 2 and 3 the level
      // bars.
      VuMeterBar left = (VuMeterBar) meters.getComponent(2);
      VuMeterBar right = (VuMeterBar) meters.getComponent(3);
      AbstractButton leftClip = (AbstractButton) meters.getComponent(0);
      AbstractButton rightClip = (AbstractButton) meters.getComponent(1);
      Color idle = leftClip.getBackground();

      TrackDialog dialog = WaveMenuTest.window(TrackDialog.class, false);
      // Starts play with the strip's transport button, found by its label.
      SwingUtilities.invokeAndWait(() -> WaveMenuTest.find(dialog, AbstractButton.class, "\u25b6").doClick());
      WaveMenuTest.waitFor("the meters", () -> left.level > 0.99f);
      // The quiet right channel must register a level but stay far below clipping, and its clip
      // light stays idle.
      assertTrue(right.level > 0 && right.level < 0.1f);
      assertEquals(VuMeterPanel.clipColor, leftClip.getBackground());
      assertEquals(idle, rightClip.getBackground());

      // After play ends the left level falls to 0 while its clip light stays latched. Only a click
      // on the light returns it to the idle color.
      WaveMenuTest.waitFor("the end of play", () -> !document.timeline.isPlaying() && left.level == 0);
      assertEquals(VuMeterPanel.clipColor, leftClip.getBackground());
      SwingUtilities.invokeAndWait(() -> leftClip.doClick());
      assertEquals(idle, leftClip.getBackground());
   }
}
