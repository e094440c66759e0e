/*
 * Checks that an effect keeps its settings through undo, copies and presets, for each of the
 * fifteen effect types in TYPES. The effect has its base settings and one setting of its own
 * changed, and after undo or copySettingsFrom it must come back byte for byte. writeTo and
 * readFrom must carry only its own settings, leaving title and bypass at their defaults. settings
 * serializes with writeSettings and preset with writeTo, and both assert that the write reports
 * success. A second test shows how a Delay preset with unequal channels affects the lock.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The settings of every effect survive undo, presets and copies.
 */
public class EffectStateTest {

   /**
    * Names in the form MathUtil.createEffect takes them; EffectsTest runs over the same list.
    */
   static final String[] TYPES = {"Delay", "Chorus", "Echo", "Graphic equalizer", "Notch filter", "Simple compressor", "Limiter", "Bouncing echo",
      "Bass chorus", "Simple reverb", "Room reverb", "Flanger", "Compressor", "Noise gate", "Side chained compressor"};

   static byte[] settings(AudioEffect effect) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      assertTrue(effect.writeSettings(out));
      out.close();
      return bytes.toByteArray();
   }

   static byte[] preset(AudioEffect effect) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      assertTrue(effect.writeTo(out));
      out.close();
      return bytes.toByteArray();
   }

   /** An effect of the given type with every base setting and one of its own changed. */
   static AudioEffect edited(String type) {
      AudioEffect effect = MathUtil.createEffect(type, true);
      effect.setTitle("Edited " + type);
      effect.setBypassed(true);
      effect.setLockChannels(false);
      effect.setStart(1.5);
      effect.setEnd(4.25);
      effect.setDryMix(-0.5f);
      effect.setWetMix(0.25f);
      // The first matching branch wins, so where one class extends another the order decides which
      // setter runs. A type that matches no branch gets only the base changes above.
      if (effect instanceof DelayEffect) {
         ((DelayEffect) effect).setRightDelay(0.3f);
      } else if (effect instanceof ChorusEffect) {
         ((ChorusEffect) effect).setRightVoices(5);
      } else if (effect instanceof EchoEffect) {
         ((EchoEffect) effect).setTapCount(7);
      } else if (effect instanceof GraphicEqualizer) {
         ((GraphicEqualizer) effect).setGain(-6f, 3);
      } else if (effect instanceof NotchFilter) {
         ((NotchFilter) effect).setCenterFrequency(1000f);
      } else if (effect instanceof CompressorSettings) {
         ((CompressorSettings) effect).setThreshold(-12);
      } else if (effect instanceof Limiter) {
         ((Limiter) effect).setThreshold(-6);
      } else if (effect instanceof BouncingEcho) {
         ((BouncingEcho) effect).setTapGain(120f, 1);
      } else if (effect instanceof ChorusSettings) {
         ((ChorusSettings) effect).setRightVoices(5);
         ((ChorusSettings) effect).setBassFrequency(900f);
      } else if (effect instanceof ReverbEffect) {
         ((ReverbEffect) effect).setBrightness(0.3f);
      } else if (effect instanceof RoomReverb) {
         ((RoomReverb) effect).setRoomLength(400);
      } else if (effect instanceof CompressorModel) {
         ((CompressorModel) effect).addPoint(1, -35f);
         ((CompressorModel) effect).setGain(2, 6f);
      } else if (effect instanceof NoiseGate) {
         ((NoiseGate) effect).setThreshold(-45);
      } else if (effect instanceof SideChainCompressor) {
         ((SideChainCompressor) effect).setControlTrack(3);
      }
      return effect;
   }

   @Test
   public void settingsSurviveUndoPresetsAndCopies() throws IOException {
      for (String type : TYPES) {
         AudioEffect edited = edited(type);
         byte[] expected = settings(edited);
         // The edited and fresh effects must differ, or each comparison below could pass with
         // nothing carried over.
         assertFalse(type, Arrays.equals(expected, settings(MathUtil.createEffect(type, true))));

         // undo: the snapshot taken before a change is read back and the open dialog shown again
         AudioEffect undone = edited(type);
         // A one-element array serves as a counter the lambda can change; it counts calls to the
         // refresh hook.
         int[] refreshed = {0};
         undone.setRefreshable(() -> refreshed[0]++);
         // addEdit is given the effect in its edited state, and copySettingsFrom then overwrites
         // it with a fresh effect's settings. Undo must bring the edited bytes back and call the
         // refresh hook exactly once.
         AppContext.undoManager.addEdit(new Object[] {undone}, "Undo " + type);
         undone.copySettingsFrom(MathUtil.createEffect(type, true));
         AppContext.undoManager.undo();
         assertArrayEquals(type, expected, settings(undone));
         assertEquals(type, 1, refreshed[0]);

         // a preset carries the effect's own settings only
         AudioEffect loaded = MathUtil.createEffect(type, true);
         // Read into a fresh effect, a preset leaves the default title, which equals the type
         // name, and leaves the effect not bypassed, while its own settings match the edited
         // effect's.
         assertTrue(type, loaded.readFrom(new ObjectInputStream(new ByteArrayInputStream(preset(edited)))));
         assertArrayEquals(type, preset(edited), preset(loaded));
         assertEquals(type, type, loaded.getTitle());
         assertFalse(type, loaded.isBypassed());

         // a copy, as the tasks make of a track's chain
         AudioEffect copy = MathUtil.createEffect(edited.getTypeName(), true);
         copy.copySettingsFrom(edited);
         assertArrayEquals(type, expected, settings(copy));
      }
   }

   @Test
   public void presetWithUnequalChannelsUnlocksThem() throws IOException {
      // The right delay stays at 0 while the left is 0.2, so the channels differ.
      DelayEffect unequal = new DelayEffect(false);
      unequal.setLeftDelay(0.2f);
      DelayEffect delay = new DelayEffect(true);
      // Reading such a preset into a locked effect turns the lock off, so reset keeps the right
      // delay at 0 instead of copying the left delay.
      delay.readFrom(new ObjectInputStream(new ByteArrayInputStream(preset(unequal))));
      assertFalse(delay.isLockChannels());
      delay.reset();
      assertEquals(0.0f, delay.getRightDelay(), 0f);

      // While locked, reset copies the left delay of 0.2 into the right.
      DelayEffect locked = new DelayEffect(true);
      locked.setLeftDelay(0.2f);
      locked.reset();
      assertEquals(0.2f, locked.getRightDelay(), 0f);
   }
}
