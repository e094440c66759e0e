/*
 * Drives the noise gate, simple reverb, bass chorus and side-chained compressor dialogs the way a
 * user would, through the program that EffectChainTest opens in the @Before step. Each effect is
 * added to the first track, and its dialog is taken from MainFrame.openDialogs. Every change to a
 * control runs on the Swing event thread through window.run, and focus changes are simulated by
 * calling the focus listeners directly. A modal message or file chooser is opened with
 * invokeLater, and the test thread then polls Window.getWindows until the dialog shows. Preset
 * files named test7.* go into the working directory's presets folder, and closeIt deletes them
 * after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dialogs of the noise gate, the simple reverb, the bass chorus and the side-chained
 * compressor, each opened by Effects > Add on the first track as a user would, driven through its
 * controls: field checks, presets saved, listed, loaded and deleted, undo, Escape and Close.
 */
public class GateReverbChorusSideChainDialogsTest {

   /**
    * A fresh folder for each test, handed to the chain before the chain opens the program.
    */
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /** The program as EffectChainTest opens and drives it. */
   EffectChainTest chain = new EffectChainTest();
   /**
    * Copied from the chain once the chain has opened the program, so it is null until
    * openTheProgram runs.
    */
   Project2Test window;

   @Before
   public void openTheProgram() throws Exception {
      // The folder has to be set on the chain before openTheProgram is called on that same chain.
      chain.dir = dir;
      chain.openTheProgram();
      window = chain.window;
   }

   @After
   public void closeIt() throws Exception {
      chain.closeIt();
      // The presets folder is relative to the working directory, not the temporary folder, so the
      // test7.* files from presetsRoundTrip and from the delete-question test would otherwise stay
      // there for later runs.
      for (File f : new File("presets").listFiles()) {
         if (f.getName().startsWith("test7.")) {
            f.delete();
         }
      }
   }

   /** Effects > Add > type: the effect joins the first track and its dialog opens on it. */
   <T extends BaseDialog> T add(String type, Class<T> kind) throws Exception {
      chain.addEffect(type);
      // The newest open dialog must be the one for the effect just added; if it is of another
      // kind, the cast throws a ClassCastException.
      T dialog = kind.cast(MainFrame.openDialogs.lastElement());
      assertTrue(dialog.isShowing());
      AudioEffect effect = project().timeline.getTrack(0).effects.lastElement();
      // The binding is checked both ways: the dialog holds the effect last appended to track 0,
      // and that effect's listener is the dialog.
      assertSame(effect, dialog.getEffect());
      assertSame(dialog, effect.listener);
      return dialog;
   }

   Project2 project() {
      return chain.project;
   }

   /** The components of a kind in the window, in the order they were added, outside its preset panel. */
   static <T extends Component> List<T> all(Container c, Class<T> kind) {
      // Searches depth first, a parent before its children, and skips the inside of any
      // PresetPanel, so that indexes such as fields.get(0) count only the effect's own controls.
      List<T> found = new ArrayList<T>();
      for (Component child : c.getComponents()) {
         if (kind.isInstance(child)) {
            found.add(kind.cast(child));
         }
         if (child instanceof Container && !(child instanceof PresetPanel)) {
            found.addAll(all((Container) child, kind));
         }
      }
      return found;
   }

   static PresetPanel presets(Container dialog) {
      // Looks only at the direct children of the content pane; throws an AssertionError if none of
      // them is a PresetPanel.
      for (Component child : ((JDialog) dialog).getContentPane().getComponents()) {
         if (child instanceof PresetPanel) {
            return (PresetPanel) child;
         }
      }
      throw new AssertionError("no preset panel");
   }

   static void focusGained(Component c) {
      // Calls each listener with a synthetic event instead of moving real focus, so it works even
      // when the window has no focus; callers run it on the event thread.
      for (FocusListener l : c.getFocusListeners()) {
         l.focusGained(new FocusEvent(c, FocusEvent.FOCUS_GAINED));
      }
   }

   static void focusLost(Component c) {
      for (FocusListener l : c.getFocusListeners()) {
         l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
      }
   }

   /** Types into a field and leaves it with Tab. */
   void type(JTextField field, String text) throws Exception {
      window.run(() -> {
         // The value is committed when the field loses focus, so setting the text alone changes
         // nothing.
         field.setText(text);
         focusLost(field);
      });
   }

   /** Drags a slider, focus on it, from where it is to a value. */
   void drag(JSlider slider, int value) throws Exception {
      window.run(() -> {
         // Gaining focus, setting the value and losing focus all happen in one event-thread task,
         // so the dialog sees the whole change as a single drag between focus gained and focus
         // lost.
         focusGained(slider);
         slider.setValue(value);
         focusLost(slider);
      });
   }

   /** The modal message or question an action shows, answered with the given button, or closed when it is null. */
   String answer(Runnable action, String button) throws Exception {
      // The action is posted rather than run, because a modal message blocks its caller until it
      // is closed; this thread can then poll for it, up to 200 tries of 50 ms each.
      SwingUtilities.invokeLater(action);
      JOptionPane pane = null;
      for (int tries = 0; pane == null && tries < 200; tries++) {
         Thread.sleep(50);
         for (Window w : Window.getWindows()) {
            // A message window is recognised as a showing JDialog whose content pane's first
            // component is a JOptionPane.
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
               pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
         }
      }
      assertNotNull("no message", pane);
      JOptionPane shown = pane;
      window.run(() -> {
         if (button == null) {
            Window prompt = SwingUtilities.getWindowAncestor(shown);
            // With no button given, the window is closed as its title bar would close it; the loop
            // below then matches no button, because equals(null) is false.
            prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING));
         }
         for (JButton b : all(shown, JButton.class)) {
            if (b.getText().equals(button)) {
               b.doClick();
            }
         }
      });
      // An empty task on the event thread waits until everything queued by the click or the close
      // has run.
      window.run(() -> { });
      return String.valueOf(shown.getMessage());
   }

   String undoLabel() {
      // The Undo menu item names the last undoable change, for example "Undo Add Effect".
      return MainFrameTest.item(window.frame, "Edit", "Undo").getText();
   }

   void undo() throws Exception {
      window.click("Edit", "Undo");
   }

   /**
    * Saves the effect's settings as presets/test7 through the save chooser (the dialog adds the
    * extension): the preset is listed, selected and read back (checkSaved). Then the shipped
    * Default preset is chosen (checkDefault), undoably, test7 again, which is undone, and test7 is
    * deleted.
    */
   void presetsRoundTrip(BaseDialog dialog, int type, String undoLabel, Runnable checkDefault, Runnable checkSaved) throws Exception {
      PresetPanel presets = presets(dialog);
      // The file name includes the effect's preset type, so type 12 gives "test7.kp12".
      String name = "test7.kp" + type;
      // Posted, because the save chooser is modal.
      SwingUtilities.invokeLater(presets.getSaveButton()::doClick);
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
      // The chooser's second filter is expected to be the effect's own: it accepts its extension
      // in any case and rejects the next type's, for example .kp13 when the type is 12.
      javax.swing.filechooser.FileFilter filter = found.getChoosableFileFilters()[1];
      assertTrue(filter.accept(new File("x.KP" + type)));
      assertFalse(filter.accept(new File("x.kp" + (type + 1))));
      window.run(() -> {
         // The chosen file has no extension, so the check that presets/test7.kp<type> exists
         // proves the dialog appended it.
         found.setSelectedFile(new File("presets", "test7"));
         found.approveSelection();
      });
      window.run(() -> { });
      assertTrue(new File("presets", name).exists());
      assertEquals(name, presets.getPresetCombo().getSelectedItem());
      checkSaved.run();

      // Choosing the shipped Default preset must be one undoable change with the effect's own
      // label.
      window.run(() -> presets.getPresetCombo().setSelectedItem("Default.kp" + type));
      assertEquals(undoLabel, undoLabel());
      checkDefault.run();
      window.run(() -> presets.getPresetCombo().setSelectedItem(name));
      checkSaved.run();
      // This undoes choosing test7 again, which brings back the Default values, not the saved
      // ones.
      undo();
      checkDefault.run();

      // A dialog opened now lists it.
      AtomicReference<PresetPanel> fresh = new AtomicReference<PresetPanel>();
      // A panel built after the save must list the new file.
      window.run(() -> fresh.set(new PresetPanel("a.wav", dialog.getEffect())));
      assertTrue(((javax.swing.DefaultComboBoxModel) fresh.get().getPresetCombo().getModel()).getIndexOf(name) >= 0);

      // Deleting asks first; after Yes, the file is gone and no combo item equals its name.
      assertEquals("This preset will no longer be available.  Do you want to continue?", answer(presets.getDeleteButton()::doClick, "Yes"));
      assertFalse(new File("presets", name).exists());
      for (int i = 0; i < presets.getPresetCombo().getItemCount(); i++) {
         assertFalse(name.equals(presets.getPresetCombo().getItemAt(i)));
      }
   }

   /** Escape pressed in the dialog closes it, which detaches it from its effect. */
   void escape(BaseDialog dialog) throws Exception {
      window.run(() -> {
         // The key is sent to the Close button of the first ButtonPanel, with no modifiers.
         JButton close = all(dialog, ButtonPanel.class).get(0).getCloseButton();
         close.dispatchEvent(new KeyEvent(close, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
      });
      window.run(() -> { });
      assertClosed(dialog);
   }

   void assertClosed(BaseDialog dialog) {
      // A closed dialog is disposed, removed from openDialogs and cleared from its effect's
      // listener.
      assertFalse(dialog.isDisplayable());
      assertFalse(MainFrame.openDialogs.contains(dialog));
      assertNull(dialog.getEffect().listener);
   }

   @Test
   public void noiseGateDialogChecksTheThresholdKeepsPresetsUndoesAndClosesOnEscape() throws Exception {
      NoiseGateDialog dialog = add("Noise gate", NoiseGateDialog.class);
      NoiseGate gate = (NoiseGate) dialog.getEffect();
      // The gate starts at -30, and the field shows the same value.
      assertEquals(-30, gate.getThreshold());
      assertEquals("-30", dialog.thresholdField.getText());

      dialog.thresholdField.setText("-5");
      // -5 is outside -50 to -10: after OK, the gate and the field keep -30, and the undo label is
      // still Add Effect, so a refused entry adds no undo step.
      assertEquals("Please enter a number between -50 and -10", answer(() -> focusLost(dialog.thresholdField), "OK"));
      assertEquals(-30, gate.getThreshold());
      assertEquals("-30", dialog.thresholdField.getText());
      assertEquals("Undo Add Effect", undoLabel());

      type(dialog.thresholdField, "-42");
      assertEquals(-42, gate.getThreshold());
      // A typed value also moves the slider.
      assertEquals(-42, dialog.thresholdSlider.getValue());
      window.run(dialog.bypassBox::doClick);
      assertTrue(gate.isBypassed());
      assertEquals("Undo Noise Gate Bypass", undoLabel());
      // The undos run in reverse order: the bypass first, then the threshold, which restores both
      // the gate and the field to -30.
      undo();
      assertFalse(gate.isBypassed());
      assertFalse(dialog.bypassBox.isSelected());
      assertEquals("Undo Noise Gate Threshold", undoLabel());
      undo();
      assertEquals(-30, gate.getThreshold());
      assertEquals("-30", dialog.thresholdField.getText());

      // Dragging to -20 before saving makes the saved preset differ from Default's -30, which lets
      // checkSaved and checkDefault tell them apart.
      drag(dialog.thresholdSlider, -20);
      presetsRoundTrip(dialog, 12, "Undo Noise Gate Preset", () -> assertEquals(-30, gate.getThreshold()),
            () -> assertEquals(-20, gate.getThreshold()));
      // The last undo in the round trip left Default selected, so the field shows -30 again.
      assertEquals("-30", dialog.thresholdField.getText());
      escape(dialog);
   }

   @Test
   public void reverbDialogChecksItsFieldsKeepsPresetsUndoesAndCloses() throws Exception {
      ReverbDialog dialog = add("Simple reverb", ReverbDialog.class);
      ReverbEffect reverb = (ReverbEffect) dialog.getEffect();
      List<JTextField> fields = all(dialog, JTextField.class);
      List<JSlider> sliders = all(dialog, JSlider.class);
      // The predelay field shows milliseconds while the effect holds seconds: 50 is 0.05, and
      // later 20 is 0.02.
      JTextField predelay = fields.get(0);
      assertEquals("50", predelay.getText());

      predelay.setText("0");
      assertEquals("Please enter a number between 1 and 100", answer(() -> focusLost(predelay), "OK"));
      assertEquals("50", predelay.getText());
      assertEquals(0.05f, reverb.getPredelay(), 1e-6);
      // The third field has its own range, 0 to 2000, so 2500 is refused.
      fields.get(2).setText("2500");
      assertEquals("Please enter a number between 0 and 2000", answer(() -> focusLost(fields.get(2)), "OK"));

      type(predelay, "20");
      assertEquals(0.02f, reverb.getPredelay(), 1e-6);
      assertEquals(20, sliders.get(0).getValue());
      drag(sliders.get(3), -40);
      // A slider at -40 gives a smoothness of -0.4, and its field follows the slider.
      assertEquals(-0.4f, reverb.getSmoothness(), 1e-6);
      assertEquals("-40", fields.get(3).getText());
      type(fields.get(4), "30");
      assertEquals(0.3f, reverb.getBrightness(), 1e-6);
      assertEquals("Undo Reverb Brightness", undoLabel());
      // Undoing the brightness restores 1, which the field shows as 100; the next undo restores
      // the smoothness to 0 and its slider with it.
      undo();
      assertEquals(1f, reverb.getBrightness(), 1e-6);
      assertEquals("100", fields.get(4).getText());
      assertEquals("Undo Reverb Smoothness", undoLabel());
      undo();
      assertEquals(0f, reverb.getSmoothness(), 1e-6);
      assertEquals(0, sliders.get(3).getValue());

      presetsRoundTrip(dialog, 4, "Undo Reverb Preset", () -> assertEquals(0.05f, reverb.getPredelay(), 1e-6),
            () -> assertEquals(0.02f, reverb.getPredelay(), 1e-6));
      // This dialog is closed with its Close button instead of Escape, and it must detach just as
      // Escape does.
      window.run(all(dialog, ButtonPanel.class).get(0).getCloseButton()::doClick);
      assertClosed(dialog);
   }

   @Test
   public void bassChorusDialogChecksTheFrequencyLocksChannelsKeepsPresetsUndoesAndClosesOnEscape() throws Exception {
      BassChorusDialog dialog = add("Bass chorus", BassChorusDialog.class);
      ChorusSettings chorus = (ChorusSettings) dialog.getEffect();
      BassPanel bass = all(dialog, BassPanel.class).get(0);
      List<ChannelPanel> channels = all(dialog, ChannelPanel.class);
      assertEquals("300", bass.frequencyField.getText());

      // Leaving the frequency field checks it.
      bass.frequencyField.setText("5000");
      // 5000 is outside 300 to 2100; after OK, both the frequency and the field stay at 300.
      assertEquals("Please enter a number between 300 and 2100", answer(() -> focusLost(bass.frequencyField), "OK"));
      assertEquals(300f, chorus.getBassFrequency(), 0);
      assertEquals("300", bass.frequencyField.getText());
      type(bass.frequencyField, "900");
      assertEquals(900f, chorus.getBassFrequency(), 0);
      assertEquals(900, bass.frequencySlider.getValue());

      // One drag of the frequency slider is one undo step.
      drag(bass.frequencySlider, 1500);
      assertEquals(1500f, chorus.getBassFrequency(), 0);
      // The precision slider at 800 gives a precision of 50; undoing it restores 200 with the
      // slider at 650.
      drag(bass.precisionSlider, 800);
      assertEquals(50f, chorus.getBassPrecision(), 0);
      assertEquals("Undo Bass Chorus Precision", undoLabel());
      undo();
      assertEquals(200f, chorus.getBassPrecision(), 0);
      assertEquals(650, bass.precisionSlider.getValue());
      // A single undo takes the frequency from 1500 straight back to 900, so the drag counted as
      // one step; the next label belongs to the earlier typed value.
      undo();
      assertEquals(900f, chorus.getBassFrequency(), 0);
      assertEquals("900", bass.frequencyField.getText());
      assertEquals("Undo Bass Frequency", undoLabel());

      // With the channels locked, the left voices go to the right channel too.
      JCheckBox lock = all(dialog, LinkControls.class).get(0).getLockBox();
      window.run(() -> {
         // Releases the lock if it is set, so the voices change below stays on the left channel
         // only.
         if (lock.isSelected()) {
            lock.doClick();
         }
      });
      assertFalse(chorus.isLockChannels());
      JSpinner voices = channels.get(0).getVoicesSpinner();
      window.run(() -> {
         // The focus events go to the spinner editor's first component, which listens for them the
         // way a text field does.
         focusGained(voices.getEditor().getComponent(0));
         voices.setValue(6);
         focusLost(voices.getEditor().getComponent(0));
      });
      assertEquals(6, chorus.getLeftVoices());
      assertEquals(2, chorus.getRightVoices());
      assertEquals("Undo Chorus Voices", undoLabel());
      // Locking copies the left voice count to the right channel, in the effect and in the right
      // spinner.
      window.run(lock::doClick);
      assertTrue(chorus.isLockChannels());
      assertEquals(6, chorus.getRightVoices());
      assertEquals(6, channels.get(1).getVoicesSpinner().getValue());
      // One undo reverts both the lock and the copy it made.
      undo();
      assertFalse(chorus.isLockChannels());
      assertEquals(2, chorus.getRightVoices());
      assertEquals(2, channels.get(1).getVoicesSpinner().getValue());
      assertEquals(6, chorus.getLeftVoices());
      assertEquals(6, voices.getValue());

      presetsRoundTrip(dialog, 2, "Undo Bass Chorus Preset", () -> assertEquals(300f, chorus.getBassFrequency(), 0),
            () -> assertEquals(900f, chorus.getBassFrequency(), 0));
      escape(dialog);
   }

   @Test
   public void bassChorusLocksTheRightChannelToTheLeftAndUndoesBothAfterTheDialogCloses() throws Exception {
      BassChorusDialog dialog = add("Bass chorus", BassChorusDialog.class);
      ChorusSettings chorus = (ChorusSettings) dialog.getEffect();
      List<ChannelPanel> channels = all(dialog, ChannelPanel.class);
      JCheckBox lock = all(dialog, LinkControls.class).get(0).getLockBox();
      // A right min above the left max, then the lock: the left keeps 15 to 35.
      window.run(lock::doClick);
      // The first click releases the lock so that the right min can be set on its own; the click
      // after it locks again.
      window.run(() -> channels.get(1).getMinDelaySpinner().setValue(40));
      window.run(lock::doClick);
      assertTrue(chorus.isLockChannels());
      assertEquals(15, chorus.getLeftMinDelay());
      assertEquals(15, chorus.getRightMinDelay());
      assertEquals(35, chorus.getRightMaxDelay());

      JSpinner max = channels.get(0).getMaxDelaySpinner();
      window.run(() -> {
         focusGained(max.getEditor().getComponent(0));
         max.setValue(10);
         focusLost(max.getEditor().getComponent(0));
      });
      // The left max of 10 is below the min of 15: with the lock on, the right max follows, and
      // the right min is pulled down to 10 so it stays no higher than the max.
      assertEquals(10, chorus.getRightMaxDelay());
      assertEquals(10, chorus.getRightMinDelay());
      // The dialog is closed before undoing, so the Edit menu's undo must still reach the effect
      // and restore both channels.
      window.run(all(dialog, ButtonPanel.class).get(0).getCloseButton()::doClick);
      assertEquals("Undo Chorus Maximum Delay", undoLabel());
      undo();
      assertEquals(35, chorus.getLeftMaxDelay());
      assertEquals(35, chorus.getRightMaxDelay());
      assertEquals(15, chorus.getRightMinDelay());
   }

   @Test
   public void sideChainedCompressorDialogChecksItsFieldsKeepsPresetsUndoesAndClosesOnEscape() throws Exception {
      CompressorFrame dialog = add("Side chained compressor", CompressorFrame.class);
      SideChainCompressor compressor = (SideChainCompressor) dialog.getEffect();
      List<JTextField> fields = all(dialog, JTextField.class);
      List<JSlider> sliders = all(dialog, JSlider.class);
      JComboBox tracks = all(dialog, JComboBox.class).get(0);
      // The control-track combo has one item for each track, and item 1 is "Track 2", so an index
      // is one less than the track's number.
      assertEquals(Limits.trackCount, tracks.getItemCount());
      assertEquals("Track 2", tracks.getItemAt(1));
      JTextField threshold = fields.get(1);
      assertEquals("-30", threshold.getText());

      threshold.setText("6");
      // 6 is outside -50 to 0; after OK, the compressor and the field keep -30.
      assertEquals("Please enter a number between -50 and 0", answer(() -> focusLost(threshold), "OK"));
      assertEquals(-30, compressor.getThreshold());
      assertEquals("-30", threshold.getText());
      type(threshold, "-12");
      assertEquals(-12, compressor.getThreshold());
      // The ratio slider: 50 is 5:1 compression.
      drag(sliders.get(0), 50);
      assertEquals(5, compressor.getCompressRatio());
      assertEquals("Undo Compressor Ratio", undoLabel());
      undo();
      // Undoing the ratio restores 3:1, with the slider back at 70.
      assertEquals(3, compressor.getCompressRatio());
      assertEquals(70, sliders.get(0).getValue());
      assertEquals("Undo Compressor Threshold", undoLabel());
      undo();
      assertEquals(-30, compressor.getThreshold());

      window.run(() -> tracks.setSelectedIndex(2));
      assertEquals(2, compressor.getControlTrack());
      // The saved preset gets -40, which differs from Default's -30 and so tells the two apart in
      // the round trip.
      type(threshold, "-40");
      presetsRoundTrip(dialog, 14, "Undo Compressor Preset", () -> assertEquals(-30, compressor.getThreshold()),
            () -> assertEquals(-40, compressor.getThreshold()));
      escape(dialog);
   }

   @Test
   public void sideChainedCompressorDialogKeepsThePresetWhenTheQuestionWhetherToDeleteItIsClosed() throws Exception {
      File preset = new File("presets", "test7.kp14");
      // A copy of the shipped default gives a preset to delete; closeIt removes it after the test.
      Files.copy(new File("presets", "Default.kp14").toPath(), preset.toPath());
      CompressorFrame dialog = add("Side chained compressor", CompressorFrame.class);
      PresetPanel presets = presets(dialog);
      window.run(() -> presets.getPresetCombo().setSelectedItem(preset.getName()));

      // The question is closed without a button: the file stays, and it is still the selected
      // preset.
      answer(presets.getDeleteButton()::doClick, null);
      assertTrue(preset.exists());
      assertEquals(preset.getName(), presets.getSelectedPreset());
   }

   /** A mono 16-bit wave at 44.1 kHz: one second, silent in its first half, then every sample 16000. */
   File loudSecondHalf() throws Exception {
      // 44100 frames of 2 bytes each make one second of mono 16-bit sound.
      byte[] data = new byte[44100 * 2];
      // Starting at byte 44100, which is frame 22050 or half a second, each sample is written
      // little-endian, low byte first, to match the format below where bigEndian is false.
      for (int i = 44100; i < data.length; i += 2) {
         data[i] = (byte) 16000;
         data[i + 1] = (byte) (16000 >> 8);
      }
      File file = new File(dir.getRoot(), "control.wav");
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100f, 16, 1, true, false), 44100),
            AudioFileFormat.Type.WAVE, file);
      return file;
   }

   @Test
   public void sideChainedCompressorLowersItsTrackInPlaybackWhereTheChosenControlTrackIsLoud() throws Exception {
      // The compressor goes on the first track, which holds a.wav; the control file goes onto the
      // row that pressRow selects, which the mix below calls track 3.
      window.addWave(chain.wave("a.wav", 1));
      CompressorFrame dialog = add("Side chained compressor", CompressorFrame.class);
      window.pressRow(2, 0);
      window.addWave(loudSecondHalf());
      JComboBox tracks = all(dialog, JComboBox.class).get(0);

      // Index 1 picks a silent control track, so the compressor leaves track 1 as it is: 1000 at
      // 0.25 s, and 1000 + 16000 = 17000 at 0.75 s.
      window.run(() -> tracks.setSelectedIndex(1));
      short[] mix = chain.play();
      // Track 2 is silent: track 1 plays as it is, and track 3 joins it.
      assertEquals(1000, EffectChainTest.left(mix, 0.25));
      assertEquals(17000, EffectChainTest.left(mix, 0.75));

      window.run(() -> tracks.setSelectedIndex(2));
      mix = chain.play();
      // In the first half the control track is silent, so track 1 is untouched even with track 3
      // as control.
      assertEquals(1000, EffectChainTest.left(mix, 0.25));
      // Track 3 at about -6 dB is over the -30 dB threshold: track 1 is kept at a third (3:1).
      assertEquals(16000 + 333, EffectChainTest.left(mix, 0.75), 1);
      assertEquals(16000 + 333, EffectChainTest.right(mix, 0.75), 1);
   }
}
