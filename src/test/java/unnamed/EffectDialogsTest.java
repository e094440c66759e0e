/*
 * Drives the dialogs of six effect types through their Swing controls and checks that each change
 * reaches the effect in track 0's chain, the played mix, the Undo item and the preset files. Each
 * test borrows a running window from EffectChainTest. Each test then adds a one-second wave in
 * which every sample has the same value, and opens the dialog with Effects ▸ Add. The helpers find
 * components by class and tool tip, feed focus, Enter, click and mouse input on the event thread
 * through window.run, and wait for modal option panes or file choosers posted with invokeLater.
 * settings serializes an effect with writeTo, so that the dialog state, preset files and undo
 * snapshots can be compared byte for byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dialogs of Delay, Echo, Bouncing echo, Simple compressor, Limiter and Graphic equalizer,
 * opened from the selected track's effect chain and driven through their controls.
 */
public class EffectDialogsTest {

   /**
    * JUnit creates this folder before each test and deletes it afterwards; addWave writes its wave
    * files here, and openTheProgram lends the folder to the chain.
    */
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /** The window with its chain, as EffectChainTest opens, plays and drives it. */
   EffectChainTest chain = new EffectChainTest();
   /**
    * Both are copied from chain once it has opened the program, so they name the same window and
    * project that chain.addEffect and chain.play act on.
    */
   Project2Test window;
   Project2 project;

   @Before
   public void openTheProgram() throws Exception {
      chain.dir = dir;
      chain.openTheProgram();
      window = chain.window;
      project = chain.project;
   }

   /**
    * Closes the program through chain. Then, in the presets folder under the working directory
    * rather than the temporary folder, it deletes every file the preset tests saved as "Test
    * preset…". A later save of the same type therefore meets no existing file and no overwrite
    * question.
    */
   @After
   public void closeIt() throws Exception {
      chain.closeIt();
      for (File f : new File("presets").listFiles()) {
         if (f.getName().startsWith("Test preset")) {
            f.delete();
         }
      }
   }

   /** The six types: name in Effects ▸ Add, dialog, a slider's tip, a value, the label of its undo. */
   static final Object[][] dialogs = {
      {"Delay", DelayDialog.class, "Change delay", 300, "Undo Delay Amount"},
      {"Echo", EchoDialog.class, "Change delay", 300, "Undo Echo Delay"},
      {"Bouncing echo", BouncingEchoDialog.class, "Move to change decay", 40, "Undo Echo Decay"},
      {"Simple compressor", CompressorDialog2.class, "Change compressor threshold", -10, "Undo Compressor Threshold"},
      {"Limiter", LimiterDialog.class, "Change limiter release", 300, "Undo Limiter Release"},
      {"Graphic equalizer", GraphicsEqualizer.class, "Change magnitude of this frequency band", 100, "Undo Equalizer Band Gain"},
   };

   /** Adds a wave of one second to the first track, every sample of both channels the value given. */
   void addWave(int value) throws Exception {
      // One second of 16-bit stereo takes 44100 frames × 2 channels × 2 bytes = 176400 bytes.
      byte[] data = new byte[44100 * 4];
      // Each 16-bit sample is written low byte first, as the little-endian format below reads it:
      // 1000 becomes 232 then 3, because 3 × 256 + 232 = 1000.
      for (int i = 0; i < data.length; i += 2) {
         data[i] = (byte) value;
         data[i + 1] = (byte) (value >> 8);
      }
      // The file is named by the value, for example 1000.wav in the temporary folder; each test
      // adds only one wave.
      File file = new File(dir.getRoot(), value + ".wav");
      // The stream length of 44100 counts frames. The format is 44.1 kHz, 16 bits, 2 channels,
      // signed and little-endian.
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100f, 16, 2, true, false), 44100),
            AudioFileFormat.Type.WAVE, file);
      window.addWave(file);
   }

   /** Effects ▸ Add: the effect joins the chain and its dialog opens. */
   <T extends BaseDialog> T add(String type, Class<T> kind) throws Exception {
      // The effect is added through the menu first, and only then is its dialog looked up among
      // the showing windows. A null from showing fails here with the type's name.
      chain.addEffect(type);
      T dialog = EffectChainTest.showing(kind);
      assertNotNull(type + " dialog", dialog);
      return dialog;
   }

   /**
    * Tests call this right after add and cast the result to the type they just added, so they take
    * the newest effect to be the last element of track 0's chain.
    */
   AudioEffect effect() {
      return (AudioEffect) project.timeline.getTrack(0).effects.lastElement();
   }

   /** The first component of a kind under a container with the given tool tip (any, when null). */
   static <T extends Component> T find(Container in, Class<T> kind, String tip) {
      // Searches depth-first in component order, testing each child before its own children, so a
      // match is returned before anything nested inside it is looked at.
      for (Component c : in.getComponents()) {
         // With tip null, every instance of kind matches; otherwise the tool tip must equal tip
         // exactly.
         if (kind.isInstance(c) && (tip == null || tip.equals(((JComponent) c).getToolTipText()))) {
            return kind.cast(c);
         }
         // Every Swing component is a Container, so each child that does not match is searched in
         // turn. Null comes back only when the whole tree has no match.
         if (c instanceof Container) {
            T t = find((Container) c, kind, tip);
            if (t != null) {
               return t;
            }
         }
      }
      return null;
   }

   /**
    * Uses the same depth-first search as find, but matches the exact button text instead of the
    * tool tip, so "Remove" and "Remove All" are kept apart.
    */
   static JButton button(Container in, String text) {
      for (Component c : in.getComponents()) {
         if (c instanceof JButton && text.equals(((JButton) c).getText())) {
            return (JButton) c;
         }
         if (c instanceof Container && button((Container) c, text) != null) {
            return button((Container) c, text);
         }
      }
      return null;
   }

   /**
    * Calls the component's focus listeners directly, so the dialogs react as if focus had moved
    * while the real focus owner stays as it is. Any id other than FOCUS_GAINED is delivered as a
    * loss.
    */
   static void focus(Component c, int id) {
      for (FocusListener l : c.getFocusListeners()) {
         if (id == FocusEvent.FOCUS_GAINED) {
            l.focusGained(new FocusEvent(c, id));
         } else {
            l.focusLost(new FocusEvent(c, id));
         }
      }
   }

   /** A drag of a slider: it takes the focus, moves and lets the focus go. */
   void slide(JSlider slider, int value) throws Exception {
      // The gained and lost pair around setValue stands for the start and end of a drag. The undo
      // test expects one undo step from it, labelled as in the dialogs table.
      window.run(() -> {
         focus(slider, FocusEvent.FOCUS_GAINED);
         slider.setValue(value);
         focus(slider, FocusEvent.FOCUS_LOST);
      });
   }

   /** Text typed into a field and Enter. */
   void enter(JTextField field, String text) throws Exception {
      // postActionEvent fires the field's action listeners as Enter would, after setText has
      // changed the text they read.
      window.run(() -> {
         field.setText(text);
         field.postActionEvent();
      });
   }

   /** Text typed into a field, then the focus leaves it. */
   void leave(JTextField field, String text) throws Exception {
      // Here the typed value is committed through the focus-lost listeners instead of an action
      // event, the other path by which a dialog field takes typed text.
      window.run(() -> {
         field.setText(text);
         focus(field, FocusEvent.FOCUS_LOST);
      });
   }

   /**
    * doClick runs the button's action listeners as a press and release would, here on the event
    * thread.
    */
   void click(AbstractButton button) throws Exception {
      window.run(button::doClick);
   }

   /**
    * The event has a time of 0, no modifiers, a click count of 1 and no popup trigger.
    * dispatchEvent hands it straight to c's mouse or mouse-motion listeners according to its id.
    */
   void mouse(Component c, int id, int x, int y) throws Exception {
      window.run(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false)));
   }

   /** Waits for a showing window whose content is of the kind given. */
   static <T extends Component> T waitFor(Class<T> kind) throws Exception {
      // Tries up to 200 times at 50 ms each, about ten seconds. Because it sleeps, it must run off
      // the event thread, which stays free to show the window being waited for.
      for (int tries = 0; tries < 200; tries++) {
         Thread.sleep(50);
         for (Window w : Window.getWindows()) {
            // A dialog made by JOptionPane or JFileChooser holds the pane or chooser as the first
            // component of its content pane, and that component is what kind is tested against.
            if (w.isShowing() && w instanceof JDialog && kind.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
               return kind.cast(((JDialog) w).getContentPane().getComponent(0));
            }
         }
      }
      throw new AssertionError(kind.getSimpleName() + " did not show");
   }

   /** Answers the question a dialog asks with the option given. */
   void answer(String option) throws Exception {
      JOptionPane question = waitFor(JOptionPane.class);
      // setValue does what a click on that option does, and the dialog that JOptionPane made for
      // the pane closes when its value changes.
      window.run(() -> question.setValue(option));
   }

   String undoLabel() {
      // Reads the Edit ▸ Undo item of the main frame, whose text names the last undoable change.
      return MainFrameTest.item(window.frame, "Edit", "Undo").getText();
   }

   /** An effect's own settings, as a preset file holds them. */
   static byte[] settings(AudioEffect effect) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      // writeTo gives the effect's own settings, the part a preset file holds, so live effects,
      // preset files and undo snapshots can be compared byte for byte.
      effect.writeTo(out);
      // Closing flushes the block data that ObjectOutputStream still buffers; without it the byte
      // array could be incomplete.
      out.close();
      return bytes.toByteArray();
   }

   /** The settings a preset file gives an effect of the type. */
   static byte[] preset(String type, String name) throws Exception {
      // A fresh effect of the type reads the file from presets, relative to the working directory,
      // and is then written again with settings. The comparison is therefore with what writeTo
      // produces, not with the file's raw bytes.
      AudioEffect effect = MathUtil.createEffect(type, true);
      ObjectInputStream in = new ObjectInputStream(new FileInputStream("presets/" + name));
      effect.readFrom(in);
      in.close();
      return settings(effect);
   }

   @Test
   public void delayControlsChangeTheDelayWhichPlaybackUses() throws Exception {
      // Every sample is 1000, so each echo shows as a step above or below 1000 in the mix.
      addWave(1000);
      DelayDialog d = add("Delay", DelayDialog.class);
      DelayEffect delay = (DelayEffect) effect();
      // The lock box starts selected, so this click unlocks the channels and lets the right
      // channel take values of its own.
      click(d.linkToggles.getLockBox());
      assertFalse(delay.isLockChannels());
      window.run(() -> d.leftChannel.getAmountSlider().setValue(500));
      enter(d.leftChannel.getDecayField(), "50");
      enter(d.rightChannel.getAmountField(), "250");
      window.run(() -> d.rightChannel.getDecaySlider().setValue(40));
      click(d.rightChannel.getPolarityBox());
      click(d.linkToggles.getModeOneButton());
      // The controls show milliseconds and percent while the effect holds seconds and fractions:
      // 500 gives 0.5, 50 gives 0.5, 250 gives 0.25 and 40 gives 0.4.
      assertEquals(0.5f, delay.getLeftDelay(), 0);
      assertEquals(0.5f, delay.getLeftGain(), 0);
      assertEquals(0.25f, delay.getRightDelay(), 0);
      assertEquals(0.4f, delay.getRightGain(), 0);
      assertTrue(delay.isRightInverted());
      assertEquals(1, delay.getMode());
      // Left at 0.4 s is before its 0.5 s delay, so it reads 1000. At 0.75 s it reads 1000 + 0.5 ×
      // 1000 = 1500. Right at 0.4 s is past its 0.25 s delay and inverted at 0.4, so it reads 1000
      // − 400 = 600.
      short[] mix = chain.play();
      assertEquals(1000, EffectChainTest.left(mix, 0.4));
      assertEquals(1500, EffectChainTest.left(mix, 0.75));
      assertEquals(600, EffectChainTest.right(mix, 0.4));

      // Locked again, the right channel takes the left one's values.
      click(d.linkToggles.getLockBox());
      assertEquals(0.5f, delay.getRightDelay(), 0);
      assertEquals("500", d.rightChannel.getAmountField().getText());
      // When bypassed, the left channel at 0.75 s falls back from 1500 to the dry 1000.
      click(d.linkToggles.getBypassBox());
      assertTrue(delay.isBypassed());
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.75));
   }

   @Test
   public void echoControlsChangeTheEchoWhichPlaybackUses() throws Exception {
      addWave(1000);
      EchoDialog d = add("Echo", EchoDialog.class);
      EchoEffect echo = (EchoEffect) effect();
      assertTrue(d.options.getLockBox().isSelected());
      // With the lock on, a value left in the right amount field also sets the left delay, and the
      // left decay also sets the right decay, as the asserts on both channels show.
      leave(d.rightChannel.getAmountField(), "300");
      enter(d.leftChannel.getDecayField(), "50");
      window.run(() -> d.repetitions.getSpinner().setValue(2));
      click(d.options.getModeOneButton());
      assertEquals(0.3f, echo.getLeftDelay(), 0);
      assertEquals(0.3f, echo.getRightDelay(), 0);
      assertEquals(0.5f, echo.getRightDecay(), 0);
      assertEquals(2, echo.getTapCount());
      assertEquals(1, echo.getMode());
      // Mode 0 is set back before playing, so the echoes heard are those of mode 0.
      click(d.options.getModeZeroButton());
      assertEquals(0, echo.getMode());
      // Two echoes, at 0.3 s (half) and 0.6 s (a quarter).
      short[] mix = chain.play();
      assertEquals(1000, EffectChainTest.left(mix, 0.2));
      assertEquals(1500, EffectChainTest.left(mix, 0.45));
      assertEquals(1750, EffectChainTest.right(mix, 0.75));

      // Once unlocked, the left polarity box inverts only the left echoes: at 0.75 s the left
      // reads 1000 − 500 − 250 = 250, while the right stays at 1750.
      click(d.options.getLockBox());
      click(d.leftChannel.getPolarityBox());
      assertTrue(echo.isInvertLeft());
      mix = chain.play();
      assertEquals(250, EffectChainTest.left(mix, 0.75));
      assertEquals(1750, EffectChainTest.right(mix, 0.75));

      // Each slide leaves one undo step named for the setting it changed; with the lock off, only
      // the left delay moves to 0.4.
      slide(d.leftChannel.getAmountSlider(), 400);
      assertEquals(0.4f, echo.getLeftDelay(), 0);
      assertEquals("Undo Echo Delay", undoLabel());
      slide(d.rightChannel.getDecaySlider(), 20);
      assertEquals(0.2f, echo.getRightDecay(), 0);
      assertEquals("Undo Echo Decay", undoLabel());
      click(d.options.getBypassBox());
      // When bypassed, the left channel at 0.75 s is the dry 1000 again.
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.75));
   }

   @Test
   public void bouncingEchoPointsAndControlsChangeTheEchoWhichPlaybackUses() throws Exception {
      addWave(1000);
      BouncingEchoDialog d = add("Bouncing echo", BouncingEchoDialog.class);
      BouncingEcho echo = (BouncingEcho) effect();
      // The graph is sized by hand so that pixel positions map to fixed steps of repetitions and
      // milliseconds, whatever size the dialog's layout gave it.
      EchoGraph graph = find(d, EchoGraph.class, null);
      // 30 px a column of 5 repetitions, 40 px a row of 200 ms.
      window.run(() -> graph.setSize(316, 216));

      // x = 166 is (166 − 16) / 30 = 5 columns of 5, so 25 repetitions. y = 120 gives 400 ms, 3
      // rows of 200 ms below a top of 1000 ms. The new point lands between the two end points as
      // point 1.
      mouse(graph, MouseEvent.MOUSE_CLICKED, 16 + 5 * 30, 3 * 40);
      assertEquals(3, echo.getTapCount());
      assertEquals(1, d.selectedPoint);
      assertEquals(25, echo.getTapDelay(1));
      assertEquals(400f, echo.getTapGain(1), 0);
      assertEquals("Undo Echo Point", undoLabel());
      // Dragging moves the selected point: x = 76 gives 2 columns, so 10 repetitions, and y = 160
      // gives 1000 − 800 = 200 ms.
      mouse(graph, MouseEvent.MOUSE_DRAGGED, 16 + 2 * 30, 4 * 40);
      assertEquals(10, echo.getTapDelay(1));
      assertEquals(200f, echo.getTapGain(1), 0);
      // Remove takes out the selected point and leaves the two end points.
      click(button(d, "Remove"));
      assertEquals(2, echo.getTapCount());

      // The first point: 300 ms to the first echo.
      mouse(graph, MouseEvent.MOUSE_PRESSED, 16, 0);
      assertEquals(0, d.selectedPoint);
      // The delay typed for the selected point is what getTapGain then returns for that point.
      enter(find(d, JTextField.class, "Enter delay between repetitions"), "300");
      assertEquals(300f, echo.getTapGain(0), 0);
      enter(find(d, JTextField.class, "Enter decay"), "50");
      assertEquals(0.5f, echo.getDecay(), 0);
      window.run(() -> find(d, RepetitionsPanel.class, null).getSpinner().setValue(1));
      assertEquals(1, echo.getTapLimit());
      // From 0.3 s the single echo adds half of 1000, and with a limit of 1 the mix at 0.95 s is
      // still 1500.
      short[] mix = chain.play();
      assertEquals(1000, EffectChainTest.left(mix, 0.2));
      assertEquals(1500, EffectChainTest.left(mix, 0.4));
      assertEquals(1500, EffectChainTest.left(mix, 0.95));

      // Remove All keeps both end points, whichever point is selected.
      mouse(graph, MouseEvent.MOUSE_CLICKED, 16 + 5 * 30, 3 * 40);
      mouse(graph, MouseEvent.MOUSE_CLICKED, 16 + 8 * 30, 3 * 40);
      mouse(graph, MouseEvent.MOUSE_PRESSED, 16, 140);
      // After Remove All, the first point keeps its 300 ms and the other end point stays at 50
      // repetitions, the graph's last column at x = 16 + 10 × 30.
      click(button(d, "Remove All"));
      assertEquals(2, echo.getTapCount());
      assertEquals(0, echo.getTapDelay(0));
      assertEquals(300f, echo.getTapGain(0), 0);
      assertEquals(50, echo.getTapDelay(1));

      click(find(d, AbstractButton.class, "Click to bypass this effect"));
      assertTrue(echo.isBypassed());
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.4));
   }

   @Test
   public void simpleCompressorControlsChangeTheCompressorWhichPlaybackUses() throws Exception {
      addWave(1000);
      CompressorDialog2 d = add("Simple compressor", CompressorDialog2.class);
      CompressorSettings compressor = (CompressorSettings) effect();
      // The sliders are set without the focus pair; the asserts below read only the effect, not
      // the undo label.
      window.run(() -> {
         find(d, JSlider.class, "Change compression / expansion ratio").setValue(0);
         find(d, JSlider.class, "Change compressor threshold").setValue(-50);
         find(d, JSlider.class, "Change compressor attack").setValue(0);
         find(d, JSlider.class, "Change compressor output gain").setValue(0);
      });
      enter(find(d, JTextField.class, "Enter compressor release"), "100");
      // Ratio slider position 0 gives a ratio of 10, which the ratio field shows as 10.0:1.0.
      assertEquals(10, compressor.getCompressRatio());
      assertEquals(-50, compressor.getThreshold());
      assertEquals(0f, compressor.getAttack(), 0);
      assertEquals(0f, compressor.getGain(), 0);
      assertEquals(100, compressor.getRelease());
      assertEquals("10.0:1.0", find(d, JTextField.class, "Enter compression / expansion ratio").getText());
      // The level stays above the threshold: a tenth of it passes.
      assertEquals(100, EffectChainTest.left(chain.play(), 0.5), 1);

      click(find(d, AbstractButton.class, "Select to bypass this effect"));
      assertTrue(compressor.isBypassed());
      // When bypassed, the dry 1000 plays again.
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.5));
   }

   @Test
   public void limiterControlsChangeTheLimiterWhichPlaybackUses() throws Exception {
      // 30000 out of a possible 32767 is about −0.8 dB of full scale.
      addWave(30000);
      LimiterDialog d = add("Limiter", LimiterDialog.class);
      Limiter limiter = (Limiter) effect();
      window.run(() -> {
         // On this dialog, ratio slider position 0 gives a ratio of 20.
         find(d, JSlider.class, "Change compression ratio").setValue(0);
         find(d, JSlider.class, "Change limiter threshold").setValue(-5);
      });
      enter(find(d, JTextField.class, "Enter limiter attack"), "0.5");
      enter(find(d, JTextField.class, "Enter limiter release"), "200");
      assertEquals(20, limiter.getRatio());
      assertEquals(-5, limiter.getThreshold());
      assertEquals(0.5f, limiter.getAttackTime(), 0);
      assertEquals(200f, limiter.getReleaseTime(), 0);
      // Above the threshold the level is cut by the ratio.
      assertEquals(1500, EffectChainTest.right(chain.play(), 0.5));
      // Halving the ratio to 10 doubles the output: 30000 / 10 = 3000, where 30000 / 20 gave 1500.
      window.run(() -> find(d, JSlider.class, "Change compression ratio").setValue(10));
      assertEquals(10, limiter.getRatio());
      assertEquals(3000, EffectChainTest.right(chain.play(), 0.5));
      click(find(d, AbstractButton.class, "Select to bypass this effect"));
      assertTrue(limiter.isBypassed());
      assertEquals(30000, EffectChainTest.right(chain.play(), 0.5));
   }

   @Test
   public void equalizerBandsPrecisionAndResetChangeTheEqualizerWhichPlaybackUses() throws Exception {
      addWave(1000);
      GraphicsEqualizer d = add("Graphic equalizer", GraphicsEqualizer.class);
      GraphicEqualizer equalizer = (GraphicEqualizer) effect();
      window.run(() -> {
         // The band panels share one parent, so the first panel's siblings are all the bands. A
         // slider at −200 puts its band at −20 dB, as the assert on band 19 shows.
         for (Component band : find(d, BandPanel.class, null).getParent().getComponents()) {
            ((BandPanel) band).getSlider().setValue(-200);
         }
      });
      // find returns the first field with this tip, which belongs to band 0, the lowest band.
      enter(find(d, JTextField.class, "Enter magnitude of this frequency band"), "-15.5");
      assertEquals(-15.5f, equalizer.getGain(0), 0);
      assertEquals(-20f, equalizer.getGain(19), 0);
      // Precision slider position 650 gives a window frequency of 200.
      window.run(() -> find(d, JSlider.class, "Set the precision of the equalizer").setValue(650));
      assertEquals(200f, equalizer.getWindowFrequency(), 0);
      // The wave is constant, so all of it lies in the lowest band, now at -15.5 dB.
      assertEquals(168, EffectChainTest.left(chain.play(), 0.5), 2);

      // Reset puts every one of the 20 bands at 0 dB in one undoable step, and the mix returns to
      // about 1000.
      click(button(d, "Reset"));
      for (int band = 0; band < 20; band++) {
         assertEquals(0f, equalizer.getGain(band), 0);
      }
      assertEquals(1000, EffectChainTest.left(chain.play(), 0.5), 10);
      assertEquals("Undo Equalizer Reset", undoLabel());
      click(find(d, AbstractButton.class, "Select to bypass this effect"));
      assertTrue(equalizer.isBypassed());
   }

   @Test
   @SuppressWarnings("unchecked")
   public void eachDialogOpensWithTheFirstPresetAndItsTitleShowsInTheChainAndEscapeAndCloseCloseItAndEditReopensItAsItWas() throws Exception {
      addWave(1000);
      // Each row adds another effect to the same chain; effect() takes the newest, the last one.
      for (Object[] row : dialogs) {
         String type = (String) row[0];
         BaseDialog d = add(type, (Class<BaseDialog>) row[1]);
         AudioEffect effect = effect();
         assertTrue(MainFrame.openDialogs.contains(d));
         PresetPanel presets = find(d, PresetPanel.class, null);
         assertEquals(0, presets.getPresetCombo().getSelectedIndex());
         // A new effect starts with the settings of the first preset in its combo, the entry at
         // index 0.
         assertArrayEquals(type, preset(type, presets.getSelectedPreset()), settings(effect));

         enter(presets.getTitleField(), "My " + type);
         assertEquals("My " + type, effect.getTitle());
         // The title typed in the preset panel also appears at the end of the chain's selected
         // item.
         assertTrue(((String) project.effectsBox.getSelectedItem()).endsWith("My " + type));

         slide(find(d, JSlider.class, (String) row[2]), (Integer) row[3]);
         byte[] changed = settings(effect);
         JButton close = find(d, ButtonPanel.class, null).getCloseButton();
         // Runs the action bound to Escape in the close button's when-in-focused-window input map,
         // as the key press would, without a real key event.
         window.run(() -> close.getActionMap().get(close.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
               .get(KeyStroke.getKeyStroke("ESCAPE"))).actionPerformed(new ActionEvent(close, 0, "")));
         assertFalse(type, d.isShowing());
         assertFalse(MainFrame.openDialogs.contains(d));

         // Effects ▸ Edit… shows a dialog for the same effect, and the effect still holds the
         // settings the slide left.
         window.click("Effects", "Edit…");
         BaseDialog again = EffectChainTest.showing((Class<BaseDialog>) row[1]);
         assertEquals(effect, again.getEffect());
         assertArrayEquals(type + " reopened as it was", changed, settings(effect));
         click(find(again, ButtonPanel.class, null).getCloseButton());
         assertFalse(type, again.isShowing());
      }
   }

   @Test
   @SuppressWarnings("unchecked")
   public void aFieldOutOfRangeGivesTheDialogsMessageAndChangesNothing() throws Exception {
      addWave(1000);
      // The rows line up by index with dialogs, whose second column supplies each dialog's class,
      // so the two tables must keep the same order.
      Object[][] fields = {
         {"Delay", "Enter delay in milliseconds", "1001", "Please enter a number between 0 and 1000"},
         {"Echo", "Enter decay in percent", "101", "Please enter a number between 0 and 100"},
         {"Bouncing echo", "Enter repetition number for current point", "51", "Please enter a number between 0 and 50"},
         {"Simple compressor", "Enter compressor output gain", "21", "Please enter a number between -20 and 20"},
         {"Limiter", "Enter limiter threshold", "1", "Please enter a number between -5 and 0"},
         {"Graphic equalizer", "Enter magnitude of this frequency band", "x", "Please enter a valid number"},
      };
      for (int i = 0; i < fields.length; i++) {
         BaseDialog d = add((String) fields[i][0], (Class<BaseDialog>) dialogs[i][1]);
         byte[] before = settings(effect());
         JTextField field = find(d, JTextField.class, (String) fields[i][1]);
         String shown = field.getText();
         String text = (String) fields[i][2];
         // invokeLater returns at once, so this thread is free to wait for the modal message that
         // the focus loss brings up.
         SwingUtilities.invokeLater(() -> {
            field.setText(text);
            focus(field, FocusEvent.FOCUS_LOST);
         });
         JOptionPane message = waitFor(JOptionPane.class);
         assertEquals(fields[i][3], message.getMessage());
         // The message window is disposed rather than answered. The empty run that follows lets
         // the event thread finish the work queued behind it before the effect and the field are
         // read.
         window.run(() -> SwingUtilities.getWindowAncestor(message).dispose());
         window.run(() -> { });
         // Nothing has changed: the effect's bytes are as before, and the field shows its old text
         // again.
         assertArrayEquals((String) fields[i][0], before, settings(effect()));
         assertEquals(shown, field.getText());
         window.run(d::dispose);
      }
   }

   @Test
   @SuppressWarnings("unchecked")
   public void saveListsThePresetChoosingItLoadsItAndDeleteRemovesIt() throws Exception {
      addWave(1000);
      for (Object[] row : dialogs) {
         String type = (String) row[0];
         BaseDialog d = add(type, (Class<BaseDialog>) row[1]);
         AudioEffect effect = effect();
         PresetPanel presets = find(d, PresetPanel.class, null);
         byte[] first = settings(effect);
         // The chooser is given "Test preset", and the saved file is expected under that name
         // followed by .kp and the effect's type id.
         String name = "Test preset.kp" + effect.getTypeId();
         slide(find(d, JSlider.class, (String) row[2]), (Integer) row[3]);
         byte[] changed = settings(effect);

         // The file chooser is modal, so the click is posted with invokeLater while this thread
         // waits for the chooser to show.
         SwingUtilities.invokeLater(() -> presets.getSaveButton().doClick());
         JFileChooser chooser = waitFor(JFileChooser.class);
         window.run(() -> {
            chooser.setSelectedFile(new File("presets", "Test preset"));
            chooser.approveSelection();
         });
         // The empty run lets the save started by the approval finish before the file is read.
         window.run(() -> { });
         assertArrayEquals(type, changed, preset(type, name));
         assertEquals(name, presets.getSelectedPreset());

         // Choosing a preset loads it into the effect: index 0 brings back the first settings, and
         // the saved name brings back the changed ones.
         window.run(() -> presets.getPresetCombo().setSelectedIndex(0));
         assertArrayEquals(type, first, settings(effect));
         window.run(() -> presets.getPresetCombo().setSelectedItem(name));
         assertArrayEquals(type, changed, settings(effect));

         // Delete asks before acting; answering Yes removes both the file and its entry in the
         // combo.
         SwingUtilities.invokeLater(() -> presets.getDeleteButton().doClick());
         answer("Yes");
         window.run(() -> { });
         assertFalse(new File("presets", name).exists());
         for (int i = 0; i < presets.getPresetCombo().getItemCount(); i++) {
            assertFalse(name.equals(presets.getPresetCombo().getItemAt(i)));
         }
         window.run(d::dispose);
      }
   }

   @Test
   @SuppressWarnings("unchecked")
   public void closingTheSaveOverOrDeleteQuestionKeepsThePresetFile() throws Exception {
      addWave(1000);
      // Only Delay, Echo, Limiter and Graphic equalizer from the dialogs table are used here.
      for (Object[] row : new Object[][] {dialogs[0], dialogs[1], dialogs[4], dialogs[5]}) {
         String type = (String) row[0];
         BaseDialog d = add(type, (Class<BaseDialog>) row[1]);
         PresetPanel presets = find(d, PresetPanel.class, null);
         String name = "Test preset.kp" + effect().getTypeId();
         byte[] first = settings(effect());
         // The first save writes the first settings, and a slide then changes them. The second
         // save finds the file already there and asks before writing.
         for (int save = 0; save < 2; save++) {
            SwingUtilities.invokeLater(() -> presets.getSaveButton().doClick());
            JFileChooser chooser = waitFor(JFileChooser.class);
            window.run(() -> {
               chooser.setSelectedFile(new File("presets", "Test preset"));
               chooser.approveSelection();
            });
            if (save == 0) {
               slide(find(d, JSlider.class, (String) row[2]), (Integer) row[3]);
            }
         }
         // The file exists now: the window of the question is closed instead of answered.
         JOptionPane question = waitFor(JOptionPane.class);
         window.run(() -> SwingUtilities.getWindowAncestor(question).dispose());
         // Closing the question writes nothing, so the file still holds the first settings.
         assertArrayEquals(type, first, preset(type, name));

         SwingUtilities.invokeLater(() -> presets.getDeleteButton().doClick());
         JOptionPane again = waitFor(JOptionPane.class);
         // Closing the delete question likewise keeps the file, and the file stays selected in the
         // combo.
         window.run(() -> SwingUtilities.getWindowAncestor(again).dispose());
         assertTrue(type, new File("presets", name).exists());
         assertEquals(name, presets.getSelectedPreset());
         window.run(d::dispose);
      }
   }

   @Test
   @SuppressWarnings("unchecked")
   public void eachChangeIsUndoneAndTheOpenDialogShowsTheRestoredValue() throws Exception {
      addWave(1000);
      for (Object[] row : dialogs) {
         String type = (String) row[0];
         BaseDialog d = add(type, (Class<BaseDialog>) row[1]);
         AudioEffect effect = effect();
         JSlider slider = find(d, JSlider.class, (String) row[2]);
         // The slider's value and the effect's bytes are recorded before the slide, for comparison
         // after Undo.
         int shown = slider.getValue();
         byte[] before = settings(effect);
         slide(slider, (Integer) row[3]);
         assertFalse(type, Arrays.equals(before, settings(effect)));
         assertEquals(row[4], undoLabel());

         // Undo through the menu restores the effect's bytes, and the still-open dialog shows the
         // old slider value without being reopened.
         window.click("Edit", "Undo");
         assertArrayEquals(type, before, settings(effect));
         assertEquals(type, shown, slider.getValue());
         window.run(d::dispose);
      }
   }
}
