/*
 * Exercises the MIDI editor end to end through its menus. Setup builds a two-track sequence, a
 * tempo track and a piano track with three notes, writes it with MidiSystem, keeps each track's
 * events as text, and loads the file into a fresh MainFrame on the event thread. Tests either
 * click menu items or drive modal dialogs from the test thread, then save and compare tracks as
 * tick:hex text. AppContext.frame is static state set in setup and cleared in teardown, which
 * stops the player before disposing the frame. The playback tests rely on real time through
 * sleeps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MIDI menu on a file written by MidiSystem, as the menus build it: tracks added and renamed
 * are saved, playback shows its position through the sequencer and the timer task, Go to
 * position… moves it, and the track edits are undone. The modal dialogs are driven from the test
 * thread.
 */
public class PlayerTest {

   /**
    * Each test gets its own directory for the song and for every copy saved by saved(), all
    * removed after the test.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private MidiEditor editor;
   /**
    * Event text of each track as read back from the written file, in track order; the undo test
    * compares saved tracks against it.
    */
   private final List<String> original = new ArrayList<String>();

   @Before
   public void openFile() throws Exception {
      // 480 ticks per quarter note at 500000 microseconds: 1/960 second per tick; 1360 ticks long.
      Sequence sequence = new Sequence(Sequence.PPQ, 480);
      // The conductor track holds only the tempo meta event; Track adds the end-of-track marker
      // itself.
      Track conductor = sequence.createTrack();
      conductor.add(new MidiEvent(new MetaMessage(0x51, new byte[] {0x07, (byte) 0xA1, 0x20}, 3), 0));
      Track piano = sequence.createTrack();
      // Meta type 3 is the track name, which is what the track box later shows as "2: Piano".
      piano.add(new MidiEvent(new MetaMessage(0x03, "Piano".getBytes(), 5), 0));
      // Program 0 on channel 0, which renders as "0:c000".
      piano.add(new MidiEvent(new ShortMessage(0xC0, 0, 0), 0));
      // Note i starts at tick 480 * i with pitch 60 + 2i and velocity 100 - i, and ends 400 ticks
      // later; for i = 2 the off lands at 960 + 400 = 1360, the song's length.
      for (int i = 0; i < 3; i++) {
         piano.add(new MidiEvent(new ShortMessage(0x90, 60 + 2 * i, 100 - i), 480 * i));
         piano.add(new MidiEvent(new ShortMessage(0x80, 60 + 2 * i, 0), 480 * i + 400));
      }
      File file = folder.newFile("song.mid");
      // File type 1 keeps the two tracks separate, so reading back gives the same track count and
      // order.
      MidiSystem.write(sequence, 1, file);
      // The originals are read back from the file, so both sides of later comparisons have gone
      // through the same write and read.
      for (Track track : MidiSystem.getSequence(file).getTracks()) {
         original.add(events(track));
      }
      MidiDocument document = new MidiDocument(file);
      // The frame is built and the document set on the event thread, as Swing requires; the editor
      // is kept for the tests.
      SwingUtilities.invokeAndWait(() -> {
         AppContext.frame = new MainFrame();
         editor = AppContext.frame.midiEditor();
         editor.setDocument(document, file);
      });
   }

   @After
   public void close() throws Exception {
      // Playback is stopped and the clip closed before the frame is disposed; the clip is null
      // when no test opened one.
      SwingUtilities.invokeAndWait(() -> {
         editor.player.state.stop();
         if (editor.player.state.clip != null) {
            editor.player.state.clip.close();
         }
         AppContext.frame.dispose();
         AppContext.frame = null;
      });
   }

   /**
    * Renders each event as "tick:hex " with a space after every event, the last one included,
    * which the expected strings depend on; a program change at tick 0 gives "0:c000 ".
    */
   private static String events(Track track) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < track.size(); i++) {
         text.append(track.get(i).getTick()).append(':');
         for (byte b : track.get(i).getMessage().getMessage()) {
            text.append(String.format("%02x", b));
         }
         text.append(' ');
      }
      return text.toString();
   }

   /**
    * Assertions go through a real save and MidiSystem read, so they check what lands on disk, not
    * the editor's memory.
    */
   private Track[] saved() throws Exception {
      File saved = folder.newFile();
      editor.getDocument().save(saved);
      return MidiSystem.getSequence(saved).getTracks();
   }

   private static void click(String menu, String label) throws Exception {
      // invokeAndWait returns once the action is done; it would block on an item that opens a
      // modal dialog, which is why drive is used for those.
      SwingUtilities.invokeAndWait(() -> MainFrameTest.item(AppContext.frame, menu, label).doClick());
   }

   /** Chooses a menu item that opens a modal dialog of the type, then fills it on the event thread. */
   private static <T extends JDialog> void drive(String menu, String label, Class<T> type, Consumer<T> fill)
         throws Exception {
      // Counted down only when doClick returns, which for a modal dialog is after it closes.
      CountDownLatch done = new CountDownLatch(1);
      // invokeLater, because doClick blocks until the modal dialog closes and the test thread must
      // stay free to find and fill it.
      SwingUtilities.invokeLater(() -> {
         MainFrameTest.item(AppContext.frame, menu, label).doClick();
         done.countDown();
      });
      T dialog = null;
      // Polls up to 400 times at 25 ms, about 10 seconds; if nothing shows, fill receives null.
      for (int i = 0; i < 400 && dialog == null; i++) {
         for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
               dialog = type.cast(window);
            }
         }
         Thread.sleep(25);
      }
      T shown = dialog;
      // The modal dialog's own event loop keeps the event thread pumping, so this call runs and
      // returns while the dialog is open.
      SwingUtilities.invokeAndWait(() -> fill.accept(shown));
      // Waits for the menu action itself to finish after the dialog has closed.
      assertTrue(done.await(20, TimeUnit.SECONDS));
   }

   /** The position shown, in seconds. */
   private double shown() throws Exception {
      String[] text = new String[1];
      SwingUtilities.invokeAndWait(() -> text[0] = editor.player.position.getText());
      // The text is split on ':' and '.' into minutes, seconds and thousandths; "1:02.500" gives
      // 60 + 2 + 0.5 = 62.5.
      String[] parts = text[0].split("[:.]");
      return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + Integer.parseInt(parts[2]) / 1000.0;
   }

   @Test
   public void twoTracksAreSavedWithTheirSettingsAndOneIsRenamed() throws Exception {
      drive("MIDI", "Add MIDI track", AddTrackDialog.class, d -> {
         d.titleField.setText("Bass");
         // The expected saved events mirror these values: program index 33 is 0x21, channel index
         // 2 is the '2' in c2 and b2, volume 90 is controller 7 value 0x5a, and pan 20 is
         // controller 10 value 0x14.
         d.instrumentBox.setSelectedIndex(33);
         d.channelBox.setSelectedIndex(2);
         d.volumeSpinner.setValue(90);
         d.panSpinner.setValue(20);
         d.okButton.doClick();
      });
      drive("MIDI", "Add MIDI track", AddTrackDialog.class, d -> {
         d.titleField.setText("Strings");
         d.instrumentBox.setSelectedIndex(48);
         d.channelBox.setSelectedIndex(4);
         d.volumeSpinner.setValue(70);
         d.panSpinner.setValue(100);
         d.okButton.doClick();
      });
      // Rename acts on the selected track, which after adding is the last one added, as the
      // "Strings" title check confirms.
      drive("MIDI", "Rename track", AddTrackDialog.class, d -> {
         assertEquals("Strings", d.getTrackTitle());
         d.titleField.setText("Violins");
         d.okButton.doClick();
      });
      Track[] tracks = saved();
      // The two tracks from the file plus the two added, saved after the originals in the order
      // they were added.
      assertEquals(4, tracks.length);
      assertEquals("0:ff030442617373 0:c221 0:b2075a 0:b20a14 0:ff2f00 ", events(tracks[2]));
      assertEquals("0:ff030756696f6c696e73 0:c430 0:b40746 0:b40a64 0:ff2f00 ", events(tracks[3]));
   }

   @Test
   public void playEndsAtTheEndLoopRepeatsRewindStepsBackStopStops() throws Exception {
      // 1360 ticks at 960 ticks a second, about 1.417 seconds.
      double end = 1360 / 960.0;
      click("MIDI", "Play");
      Thread.sleep(400);
      assertTrue("moves", shown() > 0.1 && shown() < end);
      Thread.sleep(1600);
      // Playback stops at the end and the shown position stays there, within one millisecond.
      assertEquals(end, shown(), 0.001);
      assertFalse(editor.player.state.clip.isRunning());

      click("MIDI", "Loop");
      double last = 0;
      boolean repeated = false;
      // 25 samples over about 2.5 seconds outlast the 1.417-second song, so looping must wrap at
      // least once; a drop in position marks the wrap, and the position never passes the end.
      for (int i = 0; i < 25; i++) {
         Thread.sleep(100);
         repeated |= shown() < last;
         last = shown();
         assertTrue(last <= end + 0.001);
      }
      assertTrue("back to the span's start", repeated);

      // Waiting for at least 0.9 seconds leaves room for a step back of more than 0.3 seconds
      // without reaching zero.
      while (shown() < 0.9) {
         Thread.sleep(20);
      }
      double before = shown();
      click("MIDI", "Rewind");
      Thread.sleep(400);
      assertTrue("steps back", shown() < before - 0.3);

      click("MIDI", "Stop");
      Thread.sleep(300);
      // After Stop the position must hold still across 400 ms.
      before = shown();
      Thread.sleep(400);
      assertEquals(before, shown(), 0);
      assertFalse(editor.player.state.clip.isRunning());
   }

   @Test
   public void goToPositionMovesThePositionAndRefusesOnePastTheEnd() throws Exception {
      drive("MIDI", "Go to position", BeatPositionDialog.class, d -> {
         // The OK button is the content pane's second component.
         JButton ok = (JButton) d.getContentPane().getComponent(1);
         // 1.5 seconds is past the 1.417-second end, so OK must leave the dialog open; 0.75
         // seconds is then accepted.
         d.timeField.setTime(1.5);
         ok.doClick();
         assertTrue("refused", d.isShowing());
         d.timeField.setTime(0.75);
         ok.doClick();
         assertFalse(d.isShowing());
      });
      assertEquals(0.75, shown(), 0);
      // 0.75 seconds at 960 ticks a second gives 720 ticks.
      assertEquals(720, editor.player.state.clip.getTickPosition());
   }

   @Test
   public void renameMoveAndDeleteNotesAreUndone() throws Exception {
      // Index 1 is the piano track; index 0 is the conductor.
      SwingUtilities.invokeAndWait(() -> editor.trackBox.setSelectedIndex(1));
      drive("MIDI", "Rename track", AddTrackDialog.class, d -> {
         d.titleField.setText("Keys");
         d.okButton.doClick();
      });
      click("MIDI", "Move track up");
      // After the rename and the move up, the piano track comes first, and its first event is the
      // new name meta, the first 17 characters of its text.
      assertEquals("0:ff03044b657973 ", events(saved()[0]).substring(0, 17));
      SwingUtilities.invokeAndWait(() -> editor.eventList.setSelectedIndices(new int[] {2, 6}));
      click("MIDI", "Delete notes");
      // The notes starting at ticks 0 and 960 are gone along with their note-offs, and the end of
      // track stays at 1360.
      assertEquals("0:ff03044b657973 0:c000 480:903e63 880:803e00 1360:ff2f00 ", events(saved()[0]));

      // Undone in reverse order of the edits, and each Undo item is labelled with its edit.
      click("Edit", "Undo Delete Notes");
      click("Edit", "Undo Move Track");
      click("Edit", "Undo Rename Track");
      Track[] tracks = saved();
      for (int t = 0; t < tracks.length; t++) {
         assertEquals(original.get(t), events(tracks[t]));
      }
      // The track box label comes back to "2: Piano" at index 1.
      SwingUtilities.invokeAndWait(() -> assertEquals("2: Piano", editor.trackBox.getItemAt(1)));
   }

   @Test
   public void shiftTabFromOkReachesTheTitleWhenOnlyTheTitleShows() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // With the argument true, the traversal runs title, OK, Cancel, then back to title; the
         // policy also reports the title as both the component before OK and the last component.
         AddTrackDialog dialog = new AddTrackDialog(true);
         FocusTraversalPolicy policy = dialog.getFocusTraversalPolicy();
         assertSame(dialog.titleField, policy.getComponentBefore(dialog, dialog.okButton));
         assertSame(dialog.titleField, policy.getLastComponent(dialog));
         assertArrayEquals(new Object[] {dialog.cancelButton, dialog.titleField, dialog.okButton},
               new Object[] {policy.getComponentAfter(dialog, dialog.okButton),
                  policy.getComponentAfter(dialog, dialog.cancelButton),
                  policy.getComponentAfter(dialog, dialog.titleField)});
         dialog.dispose();
      });
   }
}
