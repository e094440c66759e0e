/*
 * Tests effect processors directly, without the window. Float test signals are encoded as 8-bit
 * unsigned, 16- or 24-bit signed little-endian, or 32-bit float bytes, then fed chunk by chunk to
 * the process method for that width and decoded back. Results are judged by where impulses land
 * (heard), by peaks, or by the amplitude at one frequency. run resets the effect before feeding;
 * feed carries on from the effect's current state, which the equalizer test uses to change a gain
 * mid-stream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

/**
 * Runs each effect over 8-, 16-, 24-bit and float audio, mono and stereo, in chunks as the mixer
 * and the tasks do, and checks what it does to the sound.
 */
public class EffectsTest {

   static final float RATE = 44100f;
   /**
    * 32 stands for float samples, the other widths for integer PCM.
    */
   static final int[] BITS = {8, 16, 24, 32};

   static AudioFormat format(int bits, int channels) {
      // Integer formats are signed except at 8 bits, and little-endian; the float format has 4
      // bytes per channel in each frame.
      return bits == 32 ? new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, RATE, 32, channels, 4 * channels, RATE, false)
            : new AudioFormat(RATE, bits, channels, bits != 8, false);
   }

   static float full(int bits) {
      // The largest positive sample: 127 at 8 bits, 32767 at 16 bits, 8388607 at 24 bits, and 1
      // for float.
      return bits == 32 ? 1f : (1 << (bits - 1)) - 1;
   }

   static byte[] encode(float[][] s, int bits) {
      int bytes = bits / 8;
      byte[] b = new byte[s[0].length * s.length * bytes];
      for (int i = 0; i < s[0].length; i++) {
         for (int c = 0; c < s.length; c++) {
            // Channels are interleaved, so channel c of frame i starts at byte (i × channels + c)
            // × bytes.
            int o = (i * s.length + c) * bytes;
            // For example, 0.5 at 16 bits is round(0.5 × 32767) = 16384. At 8 bits, 128 is added
            // so that silence sits in the middle of the unsigned range.
            int v = bits == 32 ? Float.floatToIntBits(s[c][i]) : Math.round(s[c][i] * full(bits)) + (bits == 8 ? 128 : 0);
            for (int k = 0; k < bytes; k++) {
               // Writes the value low byte first, one byte per shift of 8 bits.
               b[o + k] = (byte) (v >>> (8 * k));
            }
         }
      }
      return b;
   }

   static float[][] decode(byte[] b, int bits, int channels) {
      int bytes = bits / 8;
      float[][] s = new float[channels][b.length / bytes / channels];
      for (int i = 0; i < s[0].length; i++) {
         for (int c = 0; c < channels; c++) {
            int o = (i * channels + c) * bytes;
            int v = 0;
            for (int k = 0; k < bytes; k++) {
               v |= (b[o + k] & 255) << (8 * k);
            }
            // Shifting left and then arithmetically right sign-extends the value; for example,
            // 24-bit 0xFFFFFF becomes −1. Decoding 16384 at 16 bits gives 16384 / 32767, about
            // 0.50002, which heard rounds to 0.5.
            s[c][i] = bits == 32 ? Float.intBitsToFloat(v) : bits == 8 ? (v - 128) / full(8) : (v << (32 - bits) >> (32 - bits)) / full(bits);
         }
      }
      return s;
   }

   /** Resets the effect, then feeds the signal through it in chunks of the given frames. */
   static float[][] run(EffectProcessor effect, float[][] in, int bits, int chunk) {
      effect.reset();
      return feed(effect, in, bits, chunk);
   }

   /** Feeds the signal through the effect in chunks of the given frames, going on from its state. */
   static float[][] feed(EffectProcessor effect, float[][] in, int bits, int chunk) {
      int channels = in.length;
      AudioFormat f = format(bits, channels);
      byte[] all = encode(in, bits);
      // Bytes per chunk: at 1024 frames of 16-bit stereo, this is 1024 × 2 × 2 = 4096.
      int size = chunk * channels * bits / 8;
      for (int o = 0; o < all.length; o += size) {
         AudioBuffer buffer = new AudioBuffer();
         buffer.allocate(size);
         // The last chunk may be partial: only the bytes that are left are copied in and back,
         // while frames still reports the full chunk.
         System.arraycopy(all, o, buffer.data, 0, Math.min(size, all.length - o));
         // The chunk's start time in seconds, from its first frame; with 4096-byte chunks, the
         // second one starts at frame 1024, about 0.0232 s.
         buffer.time = o / (double) (channels * bits / 8) / RATE;
         buffer.duration = chunk / RATE;
         buffer.frames = chunk;
         // Every process call gets a fresh side buffer of the same size, which the test writes
         // nothing into.
         AudioBuffer side = new AudioBuffer();
         side.allocate(size);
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

   static float[][] impulse(int channels, int frames, int at) {
      float[][] s = new float[channels][frames];
      for (int c = 0; c < channels; c++) {
         // The same 0.5 impulse goes into every channel at the same frame.
         s[c][at] = 0.5f;
      }
      return s;
   }

   static float[][] sines(int channels, int frames, float a1, float f1, float a2, float f2) {
      float[][] s = new float[channels][frames];
      for (int c = 0; c < channels; c++) {
         for (int i = 0; i < frames; i++) {
            s[c][i] = (float) (a1 * Math.sin(2 * Math.PI * f1 * i / RATE) + a2 * Math.sin(2 * Math.PI * f2 * i / RATE));
         }
      }
      return s;
   }

   /** Twelve chunks of 1024 frames at a steady level, loud over the last 200 frames of chunk 9. */
   static float[][] loudEndOfChunk9(int channels, float level, float loud) {
      // 12288 frames is 12 × 1024. Chunk 9, counted from 0, covers frames 9216 to 10239, so frames
      // 10040 to 10239 are its last 200.
      float[][] s = new float[channels][12288];
      for (int c = 0; c < channels; c++) {
         for (int i = 0; i < s[c].length; i++) {
            s[c][i] = i >= 10040 && i < 10240 ? loud : level;
         }
      }
      return s;
   }

   /** The amplitude of the given frequency in x between frames 5000 and 40000. */
   static double amplitude(float[] x, float f) {
      double re = 0, im = 0;
      // Sums start at frame 5000 so that the effect's opening transient is left out; x must hold
      // at least 40000 frames.
      for (int i = 5000; i < 40000; i++) {
         re += x[i] * Math.cos(2 * Math.PI * f * i / RATE);
         im += x[i] * Math.sin(2 * Math.PI * f * i / RATE);
      }
      // Correlating over N = 35000 frames gives about a × N / 2 for a sine of amplitude a at f, so
      // multiplying by 2 / N gives back a.
      return 2 * Math.hypot(re, im) / 35000;
   }

   static float peak(float[] x, int from, int to) {
      float p = 0;
      for (int i = from; i < to; i++) {
         p = Math.max(p, Math.abs(x[i]));
      }
      return p;
   }

   /** The frames whose size is over 0.01, as "frame=size" in order. */
   static String heard(float[] x) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < x.length; i++) {
         if (Math.abs(x[i]) > 0.01f) {
            // Values are rounded to hundredths: 0.125 becomes 0.13 and 0.0625 becomes 0.06, as in
            // the echo expectations.
            b.append(b.length() == 0 ? "" : " ").append(i).append('=').append(Math.round(x[i] * 100) / 100f);
         }
      }
      return b.toString();
   }

   @Test
   public void delayAddsEachChannelsDelayedCopyWithItsGain() {
      for (int bits : BITS) {
         DelayEffect delay = new DelayEffect(false);
         delay.setLeftDelay(0.1f);
         delay.setRightDelay(0.05f);
         delay.setLeftGain(0.5f);
         delay.setRightGain(0.5f);
         delay.setRightInverted(true);
         // 0.1 s is 4410 frames, so the left copy lands at 5410 with half of 0.5. 0.05 s is 2205
         // frames, so the inverted right copy lands at 3205.
         float[][] out = run(delay, impulse(2, 8000, 1000), bits, 1024);
         assertEquals(bits + " bits", "1000=0.5 5410=0.25", heard(out[0]));
         assertEquals(bits + " bits", "1000=0.5 3205=-0.25", heard(out[1]));
         // The mono run shows the left channel's delay and gain.
         assertEquals(bits + " bits mono", "1000=0.5 5410=0.25", heard(run(delay, impulse(1, 8000, 1000), bits, 1024)[0]));
      }
   }

   @Test
   public void echoRepeatsAtItsDelayWithItsDecay() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            EchoEffect echo = new EchoEffect(true);
            echo.setLeftDelay(0.05f);
            echo.setRightDelay(0.05f);
            echo.setLeftDecay(0.5f);
            echo.setRightDecay(0.5f);
            echo.setTapCount(3);
            // Each echo comes 2205 frames after the one before and at half its level: 0.25, then
            // 0.125 shown as 0.13, then 0.0625 shown as 0.06.
            float[][] out = run(echo, impulse(channels, 12000, 1000), bits, 1024);
            for (float[] x : out) {
               assertEquals(bits + " bits", "1000=0.5 3205=0.25 5410=0.13 7615=0.06", heard(x));
            }
         }
      }
   }

   @Test
   public void echoWithoutLeftEchoesKeepsOnlyTheChunksTheRightEchoesRead() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            EchoEffect echo = new EchoEffect(false);
            echo.setLeftDecay(0f);
            echo.setRightDelay(0.05f);
            echo.setRightDecay(0.5f);
            echo.setTapCount(3);
            float[][] out = run(echo, impulse(channels, 60000, 1000), bits, 1024);
            assertEquals(bits + " bits", "1000=0.5", heard(out[0]));
            if (channels > 1) {
               assertEquals(bits + " bits", "1000=0.5 3205=0.25 5410=0.13 7615=0.06", heard(out[1]));
            }
            // Three taps reach 3 × 2205 = 6615 frames back, which can span 8 chunks of 1024
            // counting the one being processed, so the effect's history stays within 8 entries.
            assertTrue(bits + " bits: " + echo.history.size(), echo.history.size() <= 8);
         }
      }
   }

   @Test
   public void chorusAddsACopyBetweenItsShortestAndLongestDelay() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            // Two frames: the sweeping delay drops or repeats a frame now and then, and may drop one of them.
            float[][] in = impulse(channels, 8000, 1000);
            for (float[] x : in) {
               x[1001] = 0.5f;
            }
            float[][] out = run(new ChorusEffect(true), in, bits, 1024);
            for (float[] x : out) {
               String[] heard = heard(x).split(" ");
               assertEquals(bits + " bits", "1000=0.5", heard[0]);
               assertEquals(bits + " bits", "1001=0.5", heard[1]);
               int at = Integer.parseInt(heard[2].substring(0, heard[2].indexOf('=')));
               // The random delay is cut down to whole frames: 15 ms may be heard 661, not 661.5, frames late.
               assertTrue(bits + " bits: " + at, at >= 1000 + (int) (0.015 * RATE) && at <= 1000 + 0.035 * RATE);
               assertEquals(bits + " bits", "0.5", heard[2].substring(heard[2].indexOf('=') + 1));
            }
         }
      }
   }

   @Test
   public void chorusFromLoadedSettingsStillAddsItsCopyLate() throws Exception {
      for (int bits : BITS) {
         float[][] in = impulse(1, 8000, 1000);
         ChorusEffect played = new ChorusEffect(true);
         run(played, in, bits, 1024);
         ChorusEffect copy = new ChorusEffect(true);
         // Both the copy and the preset-loaded effect must still place the copy 15 to 35 ms late.
         copy.copySettingsFrom(played);
         ChorusEffect preset = new ChorusEffect(true);
         preset.readFrom(new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(EffectStateTest.preset(played))));
         for (ChorusEffect loaded : new ChorusEffect[] {copy, preset}) {
            String[] heard = heard(run(loaded, in, bits, 1024)[0]).split(" ");
            assertEquals(bits + " bits", "1000=0.5", heard[0]);
            int at = Integer.parseInt(heard[1].substring(0, heard[1].indexOf('=')));
            assertTrue(bits + " bits: " + at, at >= 1000 + (int) (0.015 * RATE) && at <= 1000 + 0.035 * RATE);
         }
      }
   }

   @Test
   public void chorusWithoutVoicesKeepsNoOldChunks() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            ChorusEffect chorus = new ChorusEffect(true);
            chorus.setLeftVoices(1);
            run(chorus, impulse(channels, 60000, 1000), bits, 1024);
            // With one voice, after about 59 chunks the history holds just 1 chunk.
            assertEquals(bits + " bits", 1, chorus.history.size());
         }
      }
   }

   @Test
   public void bouncingEchoSpacesEchoesByItsTapCurve() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            BouncingEcho echo = new BouncingEcho(true);
            echo.setDecay(0.5f);
            float[][] out = run(echo, impulse(channels, 48000, 1000), bits, 1024);
            for (float[] x : out) {
               // The default curve spaces the echoes 22050 frames, 0.5 s, apart, each at half the
               // level of the one before.
               assertEquals(bits + " bits", "1000=0.5 23050=0.25 45100=0.13", heard(x));
            }
         }
      }
   }

   @Test
   public void bouncingEchoWithoutEchoesKeepsNoOldChunks() {
      for (int bits : BITS) {
         BouncingEcho echo = new BouncingEcho(true);
         echo.setDecay(0f);
         run(echo, impulse(2, 60000, 1000), bits, 1024);
         // With a decay of 0, no chunk is kept at all.
         assertEquals(bits + " bits", 0, echo.history.size());
      }
   }

   @Test
   public void compressorBringsLoudPartsDownByItsRatio() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            float[][] in = sines(channels, 44100, 0.9f, 440, 0, 0);
            for (int c = 0; c < channels; c++) {
               for (int i = 22050; i < 44100; i++) {
                  // The second half is 0.009 at its peak, quiet enough that it must pass
                  // unchanged.
                  in[c][i] *= 0.01f;
               }
            }
            float[][] out = run(new CompressorSettings(true), in, bits, 1024);
            for (float[] x : out) {
               assertEquals(bits + " bits", 0.3, peak(x, 5000, 20000), 0.02);
               // The tolerance of 2 / full(bits) is two quantization steps, for example 2 / 127,
               // about 0.016, at 8 bits; float allows 1e-4.
               assertEquals(bits + " bits", peak(in[0], 30000, 40000), peak(x, 30000, 40000), bits == 32 ? 1e-4f : 2 / full(bits));
            }
         }
      }
   }

   @Test
   public void compressorLeavesAQuietLevelBeforeTheLoudEndOfAChunk() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            // A steady level under the threshold.
            float[][] in = loudEndOfChunk9(channels, 0.05f, 0.9f);
            CompressorSettings compressor = new CompressorSettings(true);
            // 20 × log10(0.05) is about −26 dB, under the −20 threshold.
            compressor.setThreshold(-20);
            float[][] out = run(compressor, in, bits, 1024);
            for (float[] x : out) {
               // Each window is read from the chunks it lies in, so the loud end of chunk 9 is not
               // heard while chunk 9 starts.
               assertEquals(bits + " bits", peak(in[0], 9300, 9700), peak(x, 9300, 9700), bits == 32 ? 1e-4f : 2 / full(bits));
            }
         }
      }
   }

   @Test
   public void limiterCatchesPeaksWithinItsAttackMilliseconds() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            float[][] in = sines(channels, 44100, 0.9f, 440, 0, 0);
            for (int c = 0; c < channels; c++) {
               for (int i = 22050; i < 44100; i++) {
                  in[c][i] *= 0.01f;
               }
            }
            float[][] out = run(new Limiter(true), in, bits, 1024);
            for (float[] x : out) {
               // Frame 2205 is 50 ms in; from there on the 0.9 peaks must be held under 0.2.
               assertTrue(bits + " bits", peak(x, 2205, 22050) < 0.2f);
               assertEquals(bits + " bits", peak(in[0], 30000, 40000), peak(x, 30000, 40000), bits == 32 ? 1e-4f : 2 / full(bits));
            }
         }
      }
   }

   @Test
   public void limiterLeavesAQuietLevelBeforeTheLoudEndOfAChunk() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            // The steady 0.4 must pass unchanged at frames 9300 to 9700, before the full-scale end
            // of the same chunk.
            float[][] in = loudEndOfChunk9(channels, 0.4f, 1f);
            float[][] out = run(new Limiter(true), in, bits, 1024);
            for (float[] x : out) {
               assertEquals(bits + " bits", peak(in[0], 9300, 9700), peak(x, 9300, 9700), bits == 32 ? 1e-4f : 2 / full(bits));
            }
         }
      }
   }

   @Test
   public void notchFilterRemovesItsBandOnly() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            NotchFilter notch = new NotchFilter(true);
            notch.setCenterFrequency(1000);
            float[][] out = run(notch, sines(channels, 44100, 0.4f, 1000, 0.4f, 5000), bits, 1024);
            for (float[] x : out) {
               // The 1000 Hz tone must drop below a tenth of its 0.4, while 5000 Hz keeps 0.4
               // within 0.02.
               assertTrue(bits + " bits", amplitude(x, 1000) < 0.04);
               assertEquals(bits + " bits", 0.4, amplitude(x, 5000), 0.02);
            }
         }
      }
   }

   @Test
   public void notchFilterTakesChunksShorterThanItsKernel() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            NotchFilter notch = new NotchFilter(true);
            notch.setCenterFrequency(1000);
            // 256 frames, while the kernel has 441.
            float[][] out = run(notch, sines(channels, 44100, 0.4f, 1000, 0.4f, 5000), bits, 256);
            for (float[] x : out) {
               assertTrue(bits + " bits", amplitude(x, 1000) < 0.04);
               assertEquals(bits + " bits", 0.4, amplitude(x, 5000), 0.02);
            }
         }
      }
   }

   @Test
   public void graphicEqualizerScalesEachBandByItsGain() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            GraphicEqualizer equalizer = new GraphicEqualizer(true);
            // −20 dB on band 13 is a factor of 0.1, taking the 3000 Hz tone from 0.4 to 0.04,
            // while 100 Hz stays at 0.4.
            equalizer.setGain(-20f, 13);
            float[][] out = run(equalizer, sines(channels, 44100, 0.4f, 100, 0.4f, 3000), bits, 512);
            for (float[] x : out) {
               assertEquals(bits + " bits", 0.4, amplitude(x, 100), 0.02);
               assertEquals(bits + " bits", 0.04, amplitude(x, 3000), 0.01);
            }
            // Flat, it only delays the sound, by less than one kernel of 442 frames.
            out = run(new GraphicEqualizer(true), impulse(channels, 8000, 1000), bits, 512);
            for (float[] x : out) {
               String heard = heard(x);
               // The pattern matches the whole string, so the impulse must be heard exactly once,
               // at a frame from 1000 to 1499, and still at 0.5.
               assertTrue(bits + " bits: " + heard, heard.matches("1[0-4]\\d\\d=0.5"));
            }
         }
      }
   }

   @Test
   public void graphicEqualizerTakesChunksShorterThanItsKernel() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            GraphicEqualizer equalizer = new GraphicEqualizer(true);
            equalizer.setGain(-20f, 13);
            // 256 frames, while the kernel has 442.
            float[][] out = run(equalizer, sines(channels, 44100, 0.4f, 100, 0.4f, 3000), bits, 256);
            for (float[] x : out) {
               assertEquals(bits + " bits", 0.4, amplitude(x, 100), 0.02);
               assertEquals(bits + " bits", 0.04, amplitude(x, 3000), 0.01);
            }
         }
      }
   }

   @Test
   public void graphicEqualizerHearsAGainChangedWhilePlaying() {
      for (int bits : BITS) {
         for (int channels = 1; channels <= 2; channels++) {
            GraphicEqualizer equalizer = new GraphicEqualizer(true);
            float[][] in = sines(channels, 44100, 0.4f, 100, 0.4f, 3000);
            run(equalizer, in, bits, 512);
            // As the dialog does while the sound plays on, with no reset in between.
            equalizer.setGain(-20f, 13);
            equalizer.invalidateResponse();
            float[][] out = feed(equalizer, in, bits, 512);
            for (float[] x : out) {
               assertEquals(bits + " bits", 0.4, amplitude(x, 100), 0.02);
               assertEquals(bits + " bits", 0.04, amplitude(x, 3000), 0.01);
            }
         }
      }
   }

   /** Each effect, set so that it changes a loud 440 Hz tone. */
   static AudioEffect changing(String typeName) {
      AudioEffect effect = MathUtil.createEffect(typeName, true);
      // Centred on the tone's 440 Hz, the notch filter changes it.
      if (effect instanceof NotchFilter) {
         ((NotchFilter) effect).setCenterFrequency(440);
      } else if (effect instanceof NoiseGate) {
         ((NoiseGate) effect).setThreshold(0);
      } else if (effect instanceof SideChainCompressor) {
         ((SideChainCompressor) effect).setThreshold(-100);
      }
      return effect;
   }

   @Test
   public void everyEffectLeavesSoundOutsideItsTimesAndWhenBypassed() {
      for (String type : EffectStateTest.TYPES) {
         for (int bits : BITS) {
            for (int channels = 1; channels <= 2; channels++) {
               float[][] in = sines(channels, 53000, 0.9f, 440, 0, 0);
               // The input after the same quantization the effect receives, so the bypassed output
               // must match it with a delta of 0.
               float[][] expected = decode(encode(in, bits), bits, channels);
               AudioEffect effect = changing(type);
               effect.setBypassed(true);
               float[][] out = run(effect, in, bits, 1024);
               for (int c = 0; c < channels; c++) {
                  for (int i = 0; i < out[c].length; i++) {
                     assertEquals(type + " bypassed, " + bits + " bits, frame " + i, expected[c][i], out[c][i], 0f);
                  }
               }
               effect = changing(type);
               effect.setDryMix(0.5f);
               effect.setStart(0.3);
               effect.setEnd(0.9);
               out = run(effect, in, bits, 1024);
               // The compressor and the limiter keep or change whole chunks.
               boolean byChunk = effect instanceof CompressorSettings || effect instanceof Limiter;
               // 0.3 s is frame 13230, which falls in chunk 12, frames 12288 to 13311, so effects
               // that work by whole chunks may start changing at 12288.
               int start = byChunk ? 12 * 1024 : (int) (0.3 * RATE);
               boolean changed = false;
               for (int c = 0; c < channels; c++) {
                  for (int i = 0; i < out[c].length; i++) {
                     // 0.9 s is frame 39690, which falls in chunk 38, so from chunk 39, at frame
                     // 39936, every effect must leave the sound exactly as it came in.
                     if (i < start || i >= 39 * 1024) {
                        assertEquals(type + " " + bits + " bits, frame " + i, expected[c][i], out[c][i], 0f);
                     } else {
                        changed |= Math.abs(expected[c][i] - out[c][i]) > 0.05f;
                     }
                  }
               }
               // Between the start and that point, at least one frame must differ from the input
               // by more than 0.05.
               assertTrue(type + " " + bits + " bits", changed);
            }
         }
      }
   }
}
