/*
 * Applies a per-channel gate to interleaved PCM samples in place, using a peak follower and gain
 * ramps whose state carries over from buffer to buffer until reset. The threshold is the only
 * setting of its own. It is saved in two formats, object streams for settings and DataStream for
 * undo, each after the SampleEffect part.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The noise gate: mutes each channel while its level stays under the threshold. The level is the
 * channel's peak, falling back over 20 ms; the gate opens within 1 ms and closes within 20 ms so
 * that it makes no click. Like the compressors it changes the level only and leaves the dry and
 * wet mix alone.
 */
public final class NoiseGate extends SampleEffect implements EffectProcessor {

   /** In dB (VU), -50 to -10. */
   private int threshold;

   /**
    * Peak level and gain of the first two channels; gains start at 0, so the gate starts closed
    * and opens within the first millisecond of signal above the threshold.
    */
   private transient float[] levels = new float[2];
   private transient float[] gains = new float[2];

   public NoiseGate(boolean lockChannels) {
      super("Noise gate", (byte) 12, lockChannels);
      threshold = -30;
   }

   public final int getThreshold() {
      return threshold;
   }

   public final void setThreshold(int threshold) {
      this.threshold = threshold;
   }

   @Override
   public final void reset() {
      super.reset();
      levels = new float[2];
      gains = new float[2];
   }

   @Override
   public final boolean writeSettings(ObjectOutputStream out) {
      return super.writeSettings(out) && writeTo(out);
   }

   @Override
   public final boolean readSettings(ObjectInputStream in) {
      return super.readSettings(in) && readFrom(in);
   }

   @Override
   public final boolean writeTo(ObjectOutputStream out) {
      try {
         out.writeInt(threshold);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean readFrom(ObjectInputStream in) {
      try {
         threshold = in.readInt();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean write(DataStream out) {
      if (!super.write(out)) {
         return false;
      }
      try {
         out.writeInt(threshold);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean read(DataStream in) {
      if (!super.read(in)) {
         return false;
      }
      try {
         threshold = in.readInt();
      } catch (IOException e) {
         return false;
      }
      if (listener != null) {
         // Lets an open settings view show the restored threshold.
         listener.refresh();
      }
      return true;
   }

   @Override
   protected void process(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      int bits = format.getSampleSizeInBits();
      int frameSize = format.getChannels() * bits / 8;
      int channels = Math.min(format.getChannels(), 2);
      float rate = format.getSampleRate();
      // The threshold as a linear amplitude: -30 dB gives 10^-1.5, about 0.032.
      float open = (float) Math.pow(10, threshold / 20.0);
      // Per-sample decay for a 20 ms time constant; at 44100 Hz the peak falls by a factor of e
      // over 882 samples.
      float fall = (float) Math.exp(-1 / (0.02 * rate));
      for (int i = 0; i + frameSize <= buffer.length; i += frameSize) {
         double t = buffer.time + (double) i / frameSize / rate;
         // Samples outside the effect's time span pass unchanged; an endTime of 0 or less means no
         // end.
         if (t < startTime || (endTime > 0 && t > endTime)) {
            continue;
         }
         for (int c = 0; c < channels; c++) {
            // In stereo, channelMode 2 skips the first channel and 1 the second; channels beyond
            // two are never touched.
            if (channels > 1 && channelMode == 2 - c) {
               continue;
            }
            int at = i + c * (bits / 8);
            float x = Samples.get(buffer.data, at, bits);
            levels[c] = Math.max(Math.abs(x), levels[c] * fall);
            if (levels[c] >= open) {
               // At 44100 Hz the gain rises by 1/44.1 per sample, fully open in 1 ms, and falls by
               // 1/882, closed in 20 ms.
               gains[c] = Math.min(1, gains[c] + 1 / (0.001f * rate));
            } else {
               gains[c] = Math.max(0, gains[c] - 1 / (0.02f * rate));
            }
            Samples.set(buffer.data, at, bits, x * gains[c]);
         }
      }
   }
}
