/*
 * Runs synthesized test signals through each effect in chunks of 1024 frames and checks what comes
 * out. Signals are encoded to bytes at each bit depth, processed chunk by chunk and decoded, using
 * the EffectsTest helpers. The results are measured by peak, by RMS over a frame range, by
 * amplitude at one frequency, or by the best-lag distance below. runKeyed does the same as
 * EffectsTest.run but also hands a control track to the effect, which the side-chained compressor
 * needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.EffectsTest.BITS;
import static unnamed.EffectsTest.RATE;
import static unnamed.EffectsTest.amplitude;
import static unnamed.EffectsTest.decode;
import static unnamed.EffectsTest.encode;
import static unnamed.EffectsTest.format;
import static unnamed.EffectsTest.impulse;
import static unnamed.EffectsTest.peak;
import static unnamed.EffectsTest.run;
import static unnamed.EffectsTest.sines;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

/**
 * What the bass chorus, the two reverbs, the flanger, the multiband compressor, the noise gate and
 * the side-chained compressor do to the sound, run in chunks as the mixer and the tasks run them.
 */
public class DynamicsAndSpaceEffectsTest {

   /** Like EffectsTest.run, with the control signal in the second buffer as the mixer puts it there. */
   static float[][] runKeyed(EffectProcessor effect, float[][] in, float[][] control, int bits) {
      int channels = in.length;
      AudioFormat f = format(bits, channels);
      byte[] all = encode(in, bits);
      byte[] key = encode(control, bits);
      // Chunk size in bytes for 1024 frames; for example, stereo 16-bit gives 1024 * 2 * 2 = 4096
      // bytes.
      int size = 1024 * channels * bits / 8;
      // Called once before the first chunk, so each run starts from the effect's reset state and
      // not from a previous run's.
      effect.reset();
      for (int o = 0; o < all.length; o += size) {
         AudioBuffer buffer = new AudioBuffer();
         buffer.allocate(size);
         AudioBuffer side = new AudioBuffer();
         side.allocate(size);
         // Only the bytes that remain are copied, so a last short chunk fills part of the buffer
         // and only that part is copied back below.
         System.arraycopy(all, o, buffer.data, 0, Math.min(size, all.length - o));
         // The control bytes are copied at the same offset and length as the input, so control
         // must encode to at least as many bytes as in, or arraycopy throws.
         System.arraycopy(key, o, side.data, 0, Math.min(size, all.length - o));
         // Start time in seconds of this chunk, as byte offset divided by bytes per frame divided
         // by the rate; for example, offset 8192 in stereo 16-bit is frame 2048.
         buffer.time = o / (double) (channels * bits / 8) / RATE;
         buffer.duration = 1024 / RATE;
         // The bit depth picks the process method, and any depth other than 32, 24 or 16 goes to
         // process8.
         if (bits == 32) {
            effect.process32(buffer, side, f);
         } else if (bits == 24) {
            effect.process24(buffer, side, f);
         } else if (bits == 16) {
            effect.process16(buffer, side, f);
         } else {
            effect.process8(buffer, side, f);
         }
         System.arraycopy(buffer.data, 0, all, o, Math.min(size, all.length - o));
      }
      return decode(all, bits, channels);
   }

   /** The least, over the delays up to 1000 frames, of the largest difference between out and the delayed in. */
   static float distance(float[] out, float[] in) {
      // For each lag from 0 to 1000, the inner loop takes the worst error over frames 10000 to
      // 39999; it stops early once that error reaches the best so far, since this lag can no
      // longer win. A pure delay of up to 1000 frames therefore scores close to 0. Both arrays
      // need at least 40000 frames.
      float least = Float.MAX_VALUE;
      for (int lag = 0; lag <= 1000; lag++) {
         float most = 0;
         for (int i = 10000; i < 40000 && most < least; i++) {
            most = Math.max(most, Math.abs(out[i] - in[i - lag]));
         }
         least = Math.min(least, most);
      }
      return least;
   }

   /**
    * With to equal to from, the division is 0 by 0 and the result is NaN.
    */
   static double rms(float[] x, int from, int to) {
      double sum = 0;
      for (int i = from; i < to; i++) {
         sum += x[i] * x[i];
      }
      return Math.sqrt(sum / (to - from));
   }

   @Test
   public void noiseGateMutesAQuietPassageAndKeepsALoudOne() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            // A 0.5 sine at 440 Hz whose second half is scaled by 0.04, down to a peak of 0.02.
            float[][] in = sines(channels, 44100, 0.5f, 440, 0, 0);
            for (int c = 0; c < channels; c++) {
               for (int i = 22050; i < 44100; i++) {
                  in[c][i] *= 0.04f;
               }
            }
            float[][] out = run(new NoiseGate(true), in, bits, 1024);
            for (float[] x : out) {
               assertEquals(bits + " bits", 0.5f, peak(x, 2000, 22050), 0.01f);
               // A tolerance of zero: after a settling span of about 4000 frames, the gated half
               // must be exactly silent.
               assertEquals(bits + " bits", 0f, peak(x, 26000, 44100), 0f);
            }
         }
      }
   }

   @Test
   public void sideChainCompressorLowersTheGainWhereTheControlTrackIsLoud() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            // Control is a loud 100 Hz tone in the first half and silence in the second.
            float[][] control = sines(channels, 44100, 0.8f, 100, 0, 0);
            for (int c = 0; c < channels; c++) {
               for (int i = 22050; i < 44100; i++) {
                  control[c][i] = 0;
               }
            }
            float[][] out = runKeyed(new SideChainCompressor(true), sines(channels, 44100, 0.5f, 440, 0, 0), control, bits);
            for (float[] x : out) {
               // While the control is loud, the 0.5 tone is cut to a third; from frame 30000 it
               // must be back to full level.
               assertEquals(bits + " bits", 0.5f / 3, peak(x, 2000, 22050), 0.01f);
               assertEquals(bits + " bits", 0.5f, peak(x, 30000, 44100), 0.01f);
            }
         }
      }
   }

   @Test
   public void multibandCompressorCompressesTheLoudBandOnly() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            // A loud 5000 Hz tone at 0.5 plus a quiet 100 Hz tone at 0.03.
            float[][] out = run(new CompressorModel(true), sines(channels, 44100, 0.5f, 5000, 0.03f, 100), bits, 1024);
            for (float[] x : out) {
               // The loud band must drop below 0.35, while the quiet band stays within 0.003 of
               // 0.03.
               assertTrue(bits + " bits", amplitude(x, 5000) < 0.35);
               assertEquals(bits + " bits", 0.03, amplitude(x, 100), 0.003);
            }
         }
      }
   }

   @Test
   public void bassChorusChangesTheBassOnly() {
      for (int bits : new int[] {16, 32}) {
         for (int channels = 1; channels <= 2; channels++) {
            float[][] high = sines(channels, 44100, 0.4f, 3000, 0, 0);
            // two tones, so that no fixed delay of the chorus voice could add up to a mere shift of them
            float[][] low = sines(channels, 44100, 0.2f, 73, 0.2f, 151);
            float[][] highOut = run(new ChorusSettings(true), high, bits, 1024);
            float[][] lowOut = run(new ChorusSettings(true), low, bits, 1024);
            for (int c = 0; c < channels; c++) {
               // The high tone comes out as at most a delayed copy, while no delay of the low pair
               // matches its output to within 0.05.
               assertTrue(bits + " bits", distance(highOut[c], high[c]) < 0.01f);
               assertTrue(bits + " bits", distance(lowOut[c], low[c]) > 0.05f);
            }
         }
      }
   }

   @Test
   public void reverbsAddADecayingTailAfterAnImpulse() {
      // Only the room reverb gets a decay of 0.8; the other reverb keeps its defaults.
      RoomReverb room = new RoomReverb(true);
      room.setDecay(0.8f);
      for (AudioEffect reverb : new AudioEffect[] {new ReverbEffect(true), room}) {
         for (int bits : new int[] {16, 32}) {
            for (int channels = 1; channels <= 2; channels++) {
               // The impulse sits at frame 1000 of a 3-second signal, and the output is checked at
               // that frame for 0.5.
               float[][] out = run(reverb, impulse(channels, 3 * 44100, 1000), bits, 1024);
               for (float[] x : out) {
                  String name = reverb.getTypeName() + ", " + bits + " bits";
                  assertEquals(name, 0f, peak(x, 0, 1000), 0f);
                  assertEquals(name, 0.5f, x[1000], 0.001f);
                  // Early covers the first quarter second after the impulse, and later covers 0.3
                  // s to 0.5 s after it; the tail must exist, must fall, and in the last second
                  // must be under a tenth of later.
                  double early = rms(x, 1001, 1000 + 11025);
                  double later = rms(x, 1000 + 13230, 1000 + 22050);
                  assertTrue(name, early > 0.001);
                  assertTrue(name, later > 0 && later < early);
                  assertTrue(name, rms(x, 2 * 44100, 3 * 44100) < later / 10);
               }
            }
         }
      }
   }

   @Test
   public void flangerOutputMovesWithItsSweep() {
      for (int bits : BITS) {
         float[] x = run(new FlangerEffect(true), sines(1, 2 * 44100, 0.3f, 1000, 0, 0), bits, 1024)[0];
         double least = 1;
         double most = 0;
         // RMS in 20 ms windows of 882 frames, starting at 0.1 s; the sweep must make the loudest
         // window more than four times the quietest.
         for (int i = 4410; i + 882 < x.length; i += 882) {
            least = Math.min(least, rms(x, i, i + 882));
            most = Math.max(most, rms(x, i, i + 882));
         }
         assertTrue(bits + " bits: " + least + " to " + most, most > 4 * least);
      }
   }
}
