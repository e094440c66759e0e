/*
 * Builds a small three-track Standard MIDI file and opens it in the editor of a fresh MainFrame.
 * Each test then drives one editing dialog and checks the result by saving the document to a new
 * file and reading it back with MidiSystem. Setup and teardown run on the event thread and share
 * AppContext.frame and the editor field. Modal dialogs block the thread that opens them, so tests
 * start the action with invokeLater, poll for the window from the test thread and fill it on the
 * event thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MIDI editor as the menus build it, on a file written by MidiSystem: each event dialog edits
 * its event, the saved file holds the new values at the new ticks, a note edit is undone, and a
 * time of 60 seconds is refused. The modal dialogs are driven from the test thread.
 */
public class MidiEditorTest {

   /**
    * Holds song.mid and every file savedTrack writes, and is removed after each test.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private MidiEditor editor;

   /**
    * The low nibble of status is the channel, so 0x91 below is a note on for channel 1.
    */
   private static MidiEvent event(int status, int data1, int data2, long tick) throws Exception {
      return new MidiEvent(new ShortMessage(status, data1, data2), tick);
   }

   private static MidiEvent meta(int type, byte[] data, long tick) throws Exception {
      return new MidiEvent(new MetaMessage(type, data, data.length), tick);
   }

   @Before
   public void openFile() throws Exception {
      // 480 ticks per quarter note at 500000 microseconds: 1/960 second per tick.
      Sequence sequence = new Sequence(Sequence.PPQ, 480);
      Track conductor = sequence.createTrack();
      conductor.add(meta(0x51, new byte[] {0x07, (byte) 0xA1, 0x20}, 0));
      // Key signature of two zero bytes at tick 480; by the MIDI file standard, the bytes are the
      // count of sharps or flats and major or minor.
      conductor.add(meta(0x59, new byte[] {0, 0}, 480));
      // Time signature 3/4: numerator 3, denominator as the power of two 2, 24 clocks per click
      // and 8 thirty-second notes per quarter.
      conductor.add(meta(0x58, new byte[] {3, 2, 24, 8}, 480));
      // Second tempo, 700000 microseconds per quarter, and the only tempo whose first byte is
      // 0x0A; two tests find it by that byte.
      conductor.add(meta(0x51, new byte[] {0x0A, (byte) 0xAE, 0x60}, 1920));
      Track piano = sequence.createTrack();
      piano.add(event(0xC0, 0, 0, 0));
      // Controller 7 (volume) and controller 10 (pan) on channel 0 at tick 10.
      piano.add(event(0xB0, 7, 100, 10));
      piano.add(event(0xB0, 10, 64, 10));
      piano.add(event(0x90, 60, 100, 480));
      // Pitch bend bytes 0 and 64 give 64 times 128 = 8192, the centre value.
      piano.add(event(0xE0, 0, 64, 600));
      piano.add(event(0xD0, 50, 0, 700));
      piano.add(event(0x80, 60, 0, 960));
      Track bass = sequence.createTrack();
      bass.add(event(0xC1, 33, 0, 0));
      // The bass note is 40, so a note 36 found on this track can only be one moved there.
      bass.add(event(0x91, 40, 90, 480));
      File file = folder.newFile("song.mid");
      // Type 1 keeps the three tracks apart, so track indices in the saved files match those used
      // here.
      MidiSystem.write(sequence, 1, file);
      MidiDocument document = new MidiDocument(file);
      SwingUtilities.invokeAndWait(() -> {
         AppContext.frame = new MainFrame();
         editor = AppContext.frame.midiEditor();
         editor.setDocument(document, file);
      });
   }

   @After
   public void close() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // Disposing and clearing the shared frame keeps windows and state from carrying over into
         // the next test.
         AppContext.frame.dispose();
         AppContext.frame = null;
      });
   }

   /** The listed entry of the track's first event the test accepts; runs on the event thread. */
   private TimedEvent entry(int track, Predicate<MidiMessage> test) {
      // The events list is read right after selecting the track, so this relies on the selection
      // reloading the list.
      editor.trackBox.setSelectedIndex(track);
      for (int i = 0; i < editor.events.size(); i++) {
         TimedEvent entry = (TimedEvent) editor.events.get(i);
         if (test.test(entry.event.getMessage())) {
            return entry;
         }
      }
      throw new AssertionError("no such event on track " + track);
   }

   private static Predicate<MidiMessage> isMeta(int type) {
      return m -> m instanceof MetaMessage && ((MetaMessage) m).getType() == type;
   }

   private static Predicate<MidiMessage> isShort(int command, int data1) {
      // getCommand drops the channel bits, and a negative data1 matches any first data byte; for
      // example, isShort(0xE0, -1) finds any pitch bend.
      return m -> m instanceof ShortMessage && ((ShortMessage) m).getCommand() == command
            && (data1 < 0 || ((ShortMessage) m).getData1() == data1);
   }

   private static <T extends Window> T waitFor(Class<T> type, Predicate<T> test) throws InterruptedException {
      // Polls the open windows from the test thread 400 times at 25 ms, so a window has about ten
      // seconds to show.
      for (int i = 0; i < 400; i++) {
         for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
               return type.cast(window);
            }
         }
         Thread.sleep(25);
      }
      throw new AssertionError(type.getSimpleName() + " did not open");
   }

   /** Runs an action that opens a modal dialog of the type, then fills it on the event thread. */
   private static <T extends JDialog> void drive(Runnable action, Class<T> type, Consumer<T> fill) throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      // invokeLater, not invokeAndWait, because the action blocks inside the modal dialog; the
      // latch only drops once that dialog has closed and the action has returned.
      SwingUtilities.invokeLater(() -> {
         action.run();
         done.countDown();
      });
      T dialog = waitFor(type, d -> true);
      SwingUtilities.invokeAndWait(() -> fill.accept(dialog));
      // Proves the modal call came back within 20 seconds after fill closed the dialog.
      assertTrue(done.await(20, TimeUnit.SECONDS));
   }

   /**
    * Searches depth-first in container order, so earlier components come first; the SMPTE test
    * depends on this order for its fields and button.
    */
   private static <T extends Component> List<T> find(Container container, Class<T> type) {
      List<T> found = new ArrayList<T>();
      for (Component c : container.getComponents()) {
         if (type.isInstance(c)) {
            found.add(type.cast(c));
         }
         if (c instanceof Container) {
            found.addAll(find((Container) c, type));
         }
      }
      return found;
   }

   private Track savedTrack(int index) throws Exception {
      // Each call saves the whole document to a new file, so a test can save more than once and
      // read different tracks.
      File saved = folder.newFile();
      editor.getDocument().save(saved);
      return MidiSystem.getSequence(saved).getTracks()[index];
   }

   /**
    * Fails on a second match and returns null when nothing matches, which lets assertNull prove
    * that an event was removed.
    */
   private static MidiEvent only(Track track, Predicate<MidiMessage> test) {
      MidiEvent found = null;
      for (int i = 0; i < track.size(); i++) {
         if (test.test(track.get(i).getMessage())) {
            assertNull("one event of the kind", found);
            found = track.get(i);
         }
      }
      return found;
   }

   private static byte[] data(MidiEvent event) {
      return ((MetaMessage) event.getMessage()).getData();
   }

   @Test
   public void keySignatureIsSavedWithItsNewKeyAndTick() throws Exception {
      // Key box index 7 is expected to save 4 as the first data byte and 0 as the second, at the
      // new tick 720.
      drive(() -> editor.edit(entry(0, isMeta(0x59))), KeySignatureDialog.class, d -> {
         d.keyBox.setSelectedIndex(7);
         d.tickField.setText("720");
         d.okButton.doClick();
      });
      MidiEvent saved = only(savedTrack(0), isMeta(0x59));
      assertEquals(720, saved.getTick());
      assertArrayEquals(new byte[] {4, 0}, data(saved));
   }

   @Test
   public void tempoMovedKeepsItsMicrosecondsAsTheFileHasThem() throws Exception {
      // Picks the second tempo by its first byte 0x0A; the field shows its bytes 0x0AAE60 as
      // 700000.
      drive(() -> editor.edit(entry(0, m -> isMeta(0x51).test(m) && ((MetaMessage) m).getData()[0] == 0x0A)),
            TempoDialog.class, d -> {
               assertEquals("700000", d.microsecondsField.getText());
               d.tickField.setText("2400");
               d.okButton.doClick();
            });
      MidiEvent moved = only(savedTrack(0), m -> isMeta(0x51).test(m) && ((MetaMessage) m).getData()[0] == 0x0A);
      assertEquals(2400, moved.getTick());
      // Moving the event leaves its three data bytes unchanged.
      assertArrayEquals(new byte[] {0x0A, (byte) 0xAE, 0x60}, data(moved));
   }

   @Test
   public void tempoStaysAtTheStartWhenTheQuestionIsClosed() throws Exception {
      MidiEvent[] tempo = new MidiEvent[1];
      CountDownLatch done = new CountDownLatch(1);
      // Started with invokeLater because edit blocks until the tempo dialog closes; the array
      // carries the event out of the lambda.
      SwingUtilities.invokeLater(() -> {
         TimedEvent entry = entry(0, isMeta(0x51));
         tempo[0] = entry.event;
         editor.edit(entry);
         done.countDown();
      });
      TempoDialog dialog = waitFor(TempoDialog.class, d -> true);
      // OK is also clicked with invokeLater, since it opens a modal question and would otherwise
      // block this thread.
      SwingUtilities.invokeLater(() -> {
         dialog.tickField.setText("100");
         dialog.okButton.doClick();
      });
      JDialog question = waitFor(JDialog.class, d -> !find(d.getContentPane(), JOptionPane.class).isEmpty());
      // Closing the question window without choosing must leave the tempo dialog open, which shows
      // that OK was refused; Cancel then closes the dialog.
      SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
      SwingUtilities.invokeAndWait(() -> {
         assertTrue("OK refused", dialog.isShowing());
         dialog.cancelButton.doClick();
      });
      assertTrue(done.await(20, TimeUnit.SECONDS));
      // The first tempo has to stay at tick 0 after the refused move to 100.
      assertEquals(0, tempo[0].getTick());
   }

   @Test
   public void timeSignatureTakesClocksWrittenAsDecimals() throws Exception {
      drive(() -> editor.edit(entry(0, isMeta(0x58))), TimeSignatureDialog.class, d -> {
         // Numerator 6 and denominator index 3 are expected as bytes 6 and 3 (2 to the power 3, so
         // 6/8). Clocks given as 24.0 must be read as 24, and the last byte keeps 8.
         d.numeratorSpinner.setValue(6);
         d.denominatorCombo.setSelectedIndex(3);
         d.clocksPerTickField.setText("24.0");
         d.tickField.setText("960");
         d.okButton.doClick();
      });
      MidiEvent saved = only(savedTrack(0), isMeta(0x58));
      assertEquals(960, saved.getTick());
      assertArrayEquals(new byte[] {6, 3, 24, 8}, data(saved));
   }

   @Test
   public void smpteOffsetIsInsertedFromTheMenuAtTheStart() throws Exception {
      // The five text fields, in container order, get 1 to 5, and the first button found is
      // clicked; the offset is expected on track 0 at tick 0 with those five bytes.
      drive(() -> MainFrameTest.item(AppContext.frame, "Insert", "SMPTE Offset").doClick(),
            SmpteOffsetDialog.class, d -> {
               List<JTextField> fields = find(d.getContentPane(), JTextField.class);
               for (int i = 0; i < 5; i++) {
                  fields.get(i).setText(Integer.toString(i + 1));
               }
               find(d.getContentPane(), JButton.class).get(0).doClick();
            });
      MidiEvent saved = only(savedTrack(0), isMeta(0x54));
      assertEquals(0, saved.getTick());
      assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, data(saved));
   }

   @Test
   public void pitchBendIsSavedAsFourteenBits() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xE0, -1))), PitchBendDialog.class, d -> {
         // The expected bytes 0 and 96 show that the spinner value is counted from the centre:
         // 4096 + 8192 = 12288, whose low seven bits are 0, and 12288 >> 7 is 96.
         d.pitchSpinner.setValue(4096);
         d.tickField.setText("650");
         d.okButton.doClick();
      });
      ShortMessage saved = (ShortMessage) only(savedTrack(1), isShort(0xE0, -1)).getMessage();
      assertEquals(0, saved.getData1());
      assertEquals(96, saved.getData2());
   }

   @Test
   public void pitchBendIsSavedOnTheChosenChannel() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xE0, -1))), PitchBendDialog.class, d -> {
         // Channel box index 3 is expected to save channel 3; the same index-to-channel match
         // holds in the other channel tests.
         d.channelBox.setSelectedIndex(3);
         d.okButton.doClick();
      });
      assertEquals(3, ((ShortMessage) only(savedTrack(1), isShort(0xE0, -1)).getMessage()).getChannel());
   }

   @Test
   public void channelPressureIsSavedAtItsNewTick() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xD0, -1))), ChannelPressureEditor.class, d -> {
         d.pressureSpinner.setValue(90);
         d.tickField.setText("1000");
         d.okButton.doClick();
      });
      Track saved = savedTrack(1);
      MidiEvent pressure = only(saved, isShort(0xD0, -1));
      assertEquals(1000, pressure.getTick());
      assertEquals(90, ((ShortMessage) pressure.getMessage()).getData1());
      // A Track always keeps its end-of-track meta event last, so size() - 2 is the last real
      // event, which must come after the note off at 960.
      assertTrue("after the note off at 960", saved.get(saved.size() - 2) == pressure);
   }

   @Test
   public void channelPressureIsSavedOnTheChosenChannel() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xD0, -1))), ChannelPressureEditor.class, d -> {
         d.channelBox.setSelectedIndex(5);
         d.okButton.doClick();
      });
      assertEquals(5, ((ShortMessage) only(savedTrack(1), isShort(0xD0, -1)).getMessage()).getChannel());
   }

   @Test
   public void volumeIsMovedToTheTrackItsDialogChose() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xB0, 7))), VolumeEventDialog.class, d -> {
         // Track box index 2 is the bass track; the piano track must lose the event, and each
         // savedTrack call below writes its own file.
         d.trackBox.setSelectedIndex(2);
         d.volumeSpinner.setValue(80);
         d.tickField.setText("20");
         d.okButton.doClick();
      });
      assertNull(only(savedTrack(1), isShort(0xB0, 7)));
      MidiEvent moved = only(savedTrack(2), isShort(0xB0, 7));
      assertEquals(20, moved.getTick());
      assertEquals(80, ((ShortMessage) moved.getMessage()).getData2());
   }

   @Test
   public void volumeIsSavedOnTheChosenChannel() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xB0, 7))), VolumeEventDialog.class, d -> {
         d.channelBox.setSelectedIndex(9);
         d.okButton.doClick();
      });
      assertEquals(9, ((ShortMessage) only(savedTrack(1), isShort(0xB0, 7)).getMessage()).getChannel());
   }

   @Test
   public void panIsInsertedAtTheSelectedEventsTick() throws Exception {
      drive(() -> {
         // Selects the pitch bend at tick 600 before inserting, so the new pan is expected at that
         // tick.
         editor.eventList.setSelectedValue(entry(1, isShort(0xE0, -1)), false);
         editor.insert(7);
      }, PanEventDialog.class, d -> {
         d.panSpinner.setValue(20);
         d.okButton.doClick();
      });
      // Value 20 tells the inserted pan apart from the one at tick 10, which holds 64.
      MidiEvent pan = only(savedTrack(1), m -> isShort(0xB0, 10).test(m) && ((ShortMessage) m).getData2() == 20);
      assertEquals(600, pan.getTick());
   }

   @Test
   public void panIsSavedOnTheChosenChannel() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0xB0, 10))), PanEventDialog.class, d -> {
         d.channelBox.setSelectedIndex(12);
         d.okButton.doClick();
      });
      assertEquals(12, ((ShortMessage) only(savedTrack(1), isShort(0xB0, 10)).getMessage()).getChannel());
   }

   @Test
   public void noteInTheTopOctaveKeepsItsPitch() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0x90, -1))), NoteEditDialog.class, d -> {
         // Octave index 10 with C is expected as note 120, that is 10 times 12 plus 0 for C.
         d.octaveBox.setSelectedIndex(10);
         d.noteBox.setSelectedItem("C");
         d.velocitySpinner.setValue(90);
         d.tickField.setText("500");
         d.okButton.doClick();
      });
      MidiEvent note = only(savedTrack(1), isShort(0x90, -1));
      assertEquals(500, note.getTick());
      assertEquals(120, ((ShortMessage) note.getMessage()).getData1());
      assertEquals(90, ((ShortMessage) note.getMessage()).getData2());
   }

   @Test
   public void undoPutsAnEditedNoteBackAsItWas() throws Exception {
      drive(() -> editor.edit(entry(1, isShort(0x90, -1))), NoteEditDialog.class, d -> {
         // The note box is left alone and note 60 is a C, so octave index 3 is expected to give
         // 36, that is 3 times 12; track index 2 moves the note to the bass track.
         d.octaveBox.setSelectedIndex(3);
         d.velocitySpinner.setValue(30);
         d.tickField.setText("100");
         d.trackBox.setSelectedIndex(2);
         d.okButton.doClick();
      });
      MidiEvent moved = only(savedTrack(2), isShort(0x90, 36));
      assertEquals(100, moved.getTick());
      assertEquals(30, ((ShortMessage) moved.getMessage()).getData2());
      // The undo item carries the edit's label, here Undo Move Note, and is clicked on the event
      // thread.
      SwingUtilities.invokeAndWait(() -> MainFrameTest.item(AppContext.frame, "Edit", "Undo Move Note").doClick());
      assertNull(only(savedTrack(2), isShort(0x90, 36)));
      MidiEvent note = only(savedTrack(1), isShort(0x90, -1));
      assertEquals(480, note.getTick());
      // Undo must put back the original status, pitch and velocity bytes at tick 480 on track 1.
      assertArrayEquals(new byte[] {(byte) 0x90, 60, 100}, note.getMessage().getMessage());
   }

   @Test
   public void sixtySecondsGivesTheMessageAndChangesNothing() throws Exception {
      MidiEvent[] tempo = new MidiEvent[1];
      CountDownLatch done = new CountDownLatch(1);
      SwingUtilities.invokeLater(() -> {
         TimedEvent entry = entry(0, isMeta(0x51));
         tempo[0] = entry.event;
         editor.edit(entry);
         done.countDown();
      });
      TempoDialog dialog = waitFor(TempoDialog.class, d -> true);
      JTextField seconds = dialog.timeField.getSecondsField();
      SwingUtilities.invokeAndWait(() -> {
         seconds.setText("60");
         // OK must not accept 60 seconds, so the dialog stays open.
         dialog.okButton.doClick();
         assertTrue("OK refused", dialog.isShowing());
      });
      // What leaving the field does: its own focus listeners hear of it.
      SwingUtilities.invokeLater(() -> {
         // Sent inside invokeLater because a listener opens a modal message, which would block an
         // invokeAndWait call from this thread.
         for (FocusListener listener : seconds.getFocusListeners()) {
            listener.focusLost(new FocusEvent(seconds, FocusEvent.FOCUS_LOST));
         }
      });
      JDialog message = waitFor(JDialog.class, d -> !find(d.getContentPane(), JOptionPane.class).isEmpty());
      JOptionPane pane = find(message.getContentPane(), JOptionPane.class).get(0);
      assertEquals("Please enter a number between 0 and 59", pane.getMessage());
      // Setting the option pane's value closes its dialog as if OK were pressed; after that, the
      // field must have been reset to 0.
      SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
      SwingUtilities.invokeAndWait(() -> {
         assertEquals("0", seconds.getText());
         dialog.cancelButton.doClick();
      });
      assertTrue(done.await(20, TimeUnit.SECONDS));
      // After Cancel, the first tempo keeps tick 0 and its original bytes.
      assertEquals(0, tempo[0].getTick());
      assertArrayEquals(new byte[] {0x07, (byte) 0xA1, 0x20}, data(tempo[0]));
   }
}
