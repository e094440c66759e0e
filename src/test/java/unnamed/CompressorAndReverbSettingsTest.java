package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The multiband compressor's and the room reverb's dialogs, opened by Effects ▸ Add on a track
 * of the multitrack window and driven as a user would: their edits reach the effect and what is
 * played, with undo, presets, checks of typed values and Escape or Close.
 */
public class CompressorAndReverbSettingsTest {

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /** The window with a track's effect chain, as EffectChainTest opens and plays it. */
   EffectChainTest chain = new EffectChainTest();
   Project2Test window;

   @Before
   public void openTheProgram() throws Exception {
      // JUnit applies rules and @Before only to this class, so the chain is handed this test's
      // folder and opened by hand.
      chain.dir = dir;
      chain.openTheProgram();
      window = chain.window;
      // One second of wave on the first track, every sample 1000, so sound that passes unchanged
      // reads 1000.
      window.addWave(chain.wave("a.wav", 1));
   }

   @After
   public void closeIt() throws Exception {
      chain.closeIt();
   }

   /**
    * The Undo item's text names the last recorded edit, which shows whether an edit made an undo
    * entry.
    */
   String undoLabel() {
      return MainFrameTest.item(window.frame, "Edit", "Undo").getText();
   }

   /** What the focus system tells a component's listeners when the user tabs into or out of it. */
   static void focus(Component c, boolean gained) {
      // Calls the listeners directly on the calling thread, so callers run it on the event thread.
      for (FocusListener l : c.getFocusListeners()) {
         if (gained) {
            l.focusGained(new FocusEvent(c, FocusEvent.FOCUS_GAINED));
         } else {
            l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
         }
      }
   }

   /** Types a value into a field and presses Enter. */
   void enter(JTextField field, String text) throws Exception {
      window.run(() -> {
         field.setText(text);
         // postActionEvent fires the field's action listeners, as Enter would.
         field.postActionEvent();
      });
   }

   /** Runs a job that shows a modal message box, returns the message and closes the box. */
   Object message(Runnable job) throws Exception {
      // invokeLater, not run: the box is modal and would block a waiting call, so this thread
      // polls instead, for about 10 s (200 tries of 50 ms).
      SwingUtilities.invokeLater(job);
      for (int tries = 0; tries < 200; tries++) {
         Thread.sleep(50);
         for (Window w : Window.getWindows()) {
            // JOptionPane's dialogs hold the pane as the first child of their content pane.
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
               JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
               // Disposing the box ends its modal loop, so the job goes on.
               window.run(w::dispose);
               return pane.getMessage();
            }
         }
      }
      throw new AssertionError("no message");
   }

   /** Escape as bound in a dialog's window. */
   static void escape(JButton closeButton) {
      // Runs the action bound to Escape in the button's window-wide map, as the key would.
      Object key = closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("ESCAPE"));
      closeButton.getActionMap().get(key).actionPerformed(new ActionEvent(closeButton, ActionEvent.ACTION_PERFORMED, null));
   }

   @Test
   public void compressorDialogEditsItsBandsWithUndoPresetsChecksAndEscape() throws Exception {
      chain.addEffect("Compressor");
      CompressorDialog dialog = EffectChainTest.showing(CompressorDialog.class);
      assertNotNull(dialog);
      CompressorModel compressor = (CompressorModel) chain.project.timeline.getTrack(0).effects.get(0);
      assertTrue(MainFrame.openDialogs.contains(dialog));
      // The preset panel is child 0 and the button panel child 1 of this container.
      Container top = (Container) dialog.getContentPane().getComponent(0);
      PresetPanel presets = (PresetPanel) top.getComponent(0);
      JButton close = ((ButtonPanel) top.getComponent(1)).getCloseButton();
      BandPanel2 band = dialog.bands[0];
      // No point is selected yet, so the knee field is off. It turns on once the click below
      // selects one.
      assertFalse(band.kneeField.isEnabled());

      enter(presets.getTitleField(), "Squash");
      assertEquals("Squash", compressor.getTitle());
      assertEquals("1. Squash", chain.project.effectsBox.getItemAt(0).toString());
      assertEquals("Undo Compressor Title", undoLabel());

      // a click on the curve at -35 dB adds a point there and selects it
      int width = band.graphPanel.getWidth() - 22;
      window.run(() -> band.graphPanel.dispatchEvent(new MouseEvent(band.graphPanel, MouseEvent.MOUSE_CLICKED, 0, 0,
            16 + width * 15 / 50, 100, 1, false)));
      // There were 3 points, as the preset shows later. The new one takes index 1.
      assertEquals(4, compressor.getPointCount(0));
      assertTrue(compressor.isPointSelected(0, 1));
      assertEquals(-35f, compressor.getLevel(0, 1), 0.2f);
      assertTrue(band.kneeField.isEnabled());
      assertEquals("Undo Compressor Point", undoLabel());

      // dragging the ratio to 5:1 compresses the segment from the new point on
      window.run(() -> {
         // Focus is gained before and lost after the change, as in a drag, so it records one undo
         // entry.
         focus(band.ratioSlider, true);
         band.ratioSlider.setValue(130);
         focus(band.ratioSlider, false);
      });
      assertEquals(5f, compressor.getInputSlope(0, 2), 0);
      assertEquals(1f, compressor.getOutputSlope(0, 2), 0);
      assertEquals("5.0:1.0", band.ratioLabel.getText());
      assertEquals("Undo Compressor Ratio", undoLabel());

      // a gain out of range is refused with a message, and Close waits until it is mended
      window.run(() -> band.gainField.setText("30"));
      // Losing focus runs the range check, which shows a modal box, so it goes through message().
      // The field falls back to the effect's gain.
      assertEquals("Please enter a number between -20.0 and 20.0", message(() -> focus(band.gainField, false)));
      assertEquals(0f, compressor.getGain(0), 0);
      assertEquals("0", band.gainField.getText());
      window.run(close::doClick);
      // Close leaves the dialog open here.
      assertTrue(dialog.isDisplayable());
      enter(band.gainField, "6");
      window.run(() -> focus(band.gainField, false));
      assertEquals(6f, compressor.getGain(0), 0);
      assertEquals("Undo Compressor Gain", undoLabel());

      // the low band's curve and gain are heard; unticking Enabled lets the sound through as it is
      short louder = EffectChainTest.left(chain.play(), 0.5);
      // With 6 dB of gain, the sample at 0.5 s rises above the unprocessed 1000.
      assertTrue(louder > 1100);
      // The box of bands[2] is clicked, yet band 0's box and the effect follow. Enabled is one
      // setting of the whole compressor.
      window.run(dialog.bands[2].enabledBox::doClick);
      assertFalse(compressor.isEnabled());
      assertFalse(band.enabledBox.isSelected());
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.5));
      // The first undo takes back the Enabled click, and the second takes back the gain of 6.
      window.click("Edit", "Undo");
      assertTrue(compressor.isEnabled());
      assertTrue(band.enabledBox.isSelected());
      assertEquals(louder, EffectChainTest.left(chain.play(), 0.5));
      window.click("Edit", "Undo");
      assertEquals(0f, compressor.getGain(0), 0);
      assertEquals("0", band.gainField.getText());

      // choosing the shipped preset reads it back, with its own undo entry
      window.run(() -> presets.getPresetCombo().setSelectedIndex(0));
      assertEquals(3, compressor.getPointCount(0));
      assertEquals("Undo Compressor Preset", undoLabel());

      window.run(() -> escape(close));
      assertFalse(dialog.isDisplayable());
      assertFalse(MainFrame.openDialogs.contains(dialog));
      // Closing also removes the dialog as the effect's listener.
      assertEquals(null, compressor.listener);
   }

   @Test
   public void roomReverbDialogEditsTheRoomWithUndoPresetsAndClose() throws Exception {
      chain.addEffect("Room reverb");
      ReverbSettings dialog = EffectChainTest.showing(ReverbSettings.class);
      assertNotNull(dialog);
      RoomReverb reverb = (RoomReverb) chain.project.timeline.getTrack(0).effects.get(0);
      ReverbControlPanel panel = dialog.controlPanel;
      assertEquals("25", panel.roomSizeField.getText());

      // Enter on the decay it already has records nothing; a new one is set with its undo entry
      assertEquals("Undo Add Effect", undoLabel());
      // 50 is already the decay, as the shipped preset shows at the end, so Enter records nothing.
      enter(panel.initialDecayField, "50");
      assertEquals("Undo Add Effect", undoLabel());
      enter(panel.initialDecayField, "80");
      // The field is in percent of the decay: 80 gives 0.8.
      assertEquals(0.8f, reverb.getDecay(), 0);
      assertEquals(80, panel.initialDecaySlider.getValue());
      assertEquals("Undo Reverb Decay", undoLabel());

      // a drag of the room size slider is one undo entry
      window.run(() -> {
         focus(panel.roomSizeSlider, true);
         // Two values between one focus gain and loss make a single entry.
         panel.roomSizeSlider.setValue(300);
         panel.roomSizeSlider.setValue(400);
         focus(panel.roomSizeSlider, false);
      });
      assertEquals(400, reverb.getRoomLength());
      assertEquals("400", panel.roomSizeField.getText());
      assertEquals("Undo Reverb Room Length", undoLabel());

      // the reverb is heard; bypassed, the sound passes as it is
      assertTrue(EffectChainTest.left(chain.play(), 0.5) != 1000);
      window.run(dialog.bypassBox::doClick);
      assertTrue(reverb.isBypassed());
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.5));
      assertEquals("Undo Reverb Bypass", undoLabel());
      // The first undo takes back the bypass and the second the room length. The decay stays 0.8.
      window.click("Edit", "Undo");
      assertFalse(dialog.bypassBox.isSelected());
      window.click("Edit", "Undo");
      assertEquals(25, reverb.getRoomLength());
      assertEquals("25", panel.roomSizeField.getText());
      assertEquals(25, panel.roomSizeSlider.getValue());

      // Save writes the room as a .kp5 preset and lists it; Delete takes it away again
      File saved = new File("presets/Test room.kp5");
      try {
         // The chooser is modal, so it is opened with invokeLater and polled for.
         SwingUtilities.invokeLater(dialog.presetPanel.getSaveButton()::doClick);
         JFileChooser chooser = null;
         for (int tries = 0; chooser == null && tries < 200; tries++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
               if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                  chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
               }
            }
         }
         JFileChooser found = chooser;
         window.run(() -> {
            // The name is given without an extension, and Save adds .kp5.
            found.setSelectedFile(new File("presets/Test room").getAbsoluteFile());
            found.approveSelection();
         });
         assertTrue(saved.exists());
         assertEquals("Test room.kp5", dialog.presetPanel.getPresetCombo().getSelectedItem());
         // A fresh effect reads the file back, so the check is on what was written.
         RoomReverb read = new RoomReverb(true);
         try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
            assertTrue(read.readFrom(in));
         }
         assertEquals(0.8f, read.getDecay(), 0);

         SwingUtilities.invokeLater(dialog.presetPanel.getDeleteButton()::doClick);
         JOptionPane question = null;
         for (int tries = 0; question == null && tries < 200; tries++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
               if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                  question = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
               }
            }
         }
         JOptionPane yes = question;
         // Setting the pane's value answers it as a click on that option would, and closes it.
         window.run(() -> yes.setValue("Yes"));
         assertFalse(saved.exists());
         // Only the shipped preset is left.
         assertEquals(1, dialog.presetPanel.getPresetCombo().getItemCount());
      } finally {
         saved.delete();
      }

      // the shipped preset, selected in its place, is read, with its own undo entry
      assertEquals(0.5f, reverb.getDecay(), 0);
      assertEquals("50", panel.initialDecayField.getText());
      assertEquals("Undo Reverb Preset", undoLabel());

      window.run(dialog.buttonPanel.getCloseButton()::doClick);
      assertFalse(dialog.isDisplayable());
      assertFalse(MainFrame.openDialogs.contains(dialog));
   }

   @Test
   public void closingTheRoomReverbsDeleteQuestionKeepsThePresetFile() throws Exception {
      File saved = new File("presets/Test room.kp5");
      try {
         // Default settings are written before the dialog opens, so the list includes the file.
         try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
            assertTrue(new RoomReverb(true).writeTo(out));
         }
         chain.addEffect("Room reverb");
         ReverbSettings dialog = EffectChainTest.showing(ReverbSettings.class);
         window.run(() -> dialog.presetPanel.getPresetCombo().setSelectedItem("Test room.kp5"));
         // message() disposes the question without an answer.
         assertEquals("This preset will no longer be available.  Do you want to continue?",
               message(dialog.presetPanel.getDeleteButton()::doClick));
         // An empty job lets work queued on the event thread finish before the checks.
         window.run(() -> { });
         assertTrue(saved.exists());
         assertEquals("Test room.kp5", dialog.presetPanel.getPresetCombo().getSelectedItem());
      } finally {
         saved.delete();
      }
   }
}
