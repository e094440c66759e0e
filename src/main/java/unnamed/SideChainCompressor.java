package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The side-chained compressor: the simple compressor's gain law, keyed not by the sound it changes
 * but by the level of the control track, which the mixer and the render task mix into the second
 * buffer. Each channel's key is the same channel of that buffer, its RMS over 10 ms. Like the
 * simple compressor it leaves the dry and wet mix alone.
 */
public final class SideChainCompressor extends SampleEffect implements EffectProcessor {

   private int ratio;
   private int expansionRatio;
   /** In dB. */
   private int threshold;
   /** In ms. */
   private float attack;
   private int release;
   /** In dB, added after the compression. */
   private float gain;
   /** The index of the track whose sound keys the compression. */
   private int controlTrack;

   /**
    * The smoothed mean square of each channel's key. It is transient and rebuilt by reset(). There
    * are two slots because process() handles at most two channels.
    */
   private transient float[] powers = new float[2];
   /**
    * The current gain of each channel; 1 leaves the sound as it is.
    */
   private transient float[] gains = {1, 1};

   public SideChainCompressor(boolean lockChannels) {
      super("Side chained compressor", (byte) 14, lockChannels);
      ratio = 3;
      expansionRatio = 1;
      threshold = -30;
      attack = 0.5f;
      release = 50;
      gain = 0;
   }

   public final int getCompressRatio() {
      return ratio;
   }

   public final void setCompressRatio(int ratio) {
      this.ratio = ratio;
   }

   public final int getExpandRatio() {
      return expansionRatio;
   }

   public final void setExpandRatio(int expansionRatio) {
      this.expansionRatio = expansionRatio;
   }

   public final int getThreshold() {
      return threshold;
   }

   public final void setThreshold(int threshold) {
      this.threshold = threshold;
   }

   public final float getAttack() {
      return attack;
   }

   public final void setAttack(float attack) {
      this.attack = attack;
   }

   public final int getRelease() {
      return release;
   }

   public final void setRelease(int release) {
      this.release = release;
   }

   public final float getGain() {
      return gain;
   }

   public final void setGain(float gain) {
      this.gain = gain;
   }

   public final int getControlTrack() {
      return controlTrack;
   }

   public final void setControlTrack(int track) {
      controlTrack = track;
   }

   @Override
   public final void reset() {
      super.reset();
      powers = new float[2];
      gains = new float[] {1, 1};
   }

   /** Settings for copies and projects: the base part, the preset, then the control track. */
   @Override
   public final boolean writeSettings(ObjectOutputStream out) {
      try {
         // The preset fields follow the base part and the control track follows them; readSettings
         // must read in this same order.
         if (!super.writeSettings(out) || !writeTo(out)) {
            return false;
         }
         out.writeInt(controlTrack);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean readSettings(ObjectInputStream in) {
      try {
         if (!super.readSettings(in) || !readFrom(in)) {
            return false;
         }
         controlTrack = in.readInt();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** A preset holds the compression only; the control track belongs to the session. */
   @Override
   public final boolean writeTo(ObjectOutputStream out) {
      try {
         // Same field order as readFrom, write and read; change them together.
         out.writeInt(ratio);
         out.writeInt(expansionRatio);
         out.writeInt(threshold);
         out.writeFloat(attack);
         out.writeInt(release);
         out.writeFloat(gain);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean readFrom(ObjectInputStream in) {
      try {
         ratio = in.readInt();
         expansionRatio = in.readInt();
         threshold = in.readInt();
         attack = in.readFloat();
         release = in.readInt();
         gain = in.readFloat();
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
         out.writeInt(ratio);
         out.writeInt(expansionRatio);
         out.writeInt(threshold);
         out.writeFloat(attack);
         out.writeInt(release);
         out.writeFloat(gain);
         // The control track goes last here too, mirroring read.
         out.writeInt(controlTrack);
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
         ratio = in.readInt();
         expansionRatio = in.readInt();
         threshold = in.readInt();
         attack = in.readFloat();
         release = in.readInt();
         gain = in.readFloat();
         controlTrack = in.readInt();
      } catch (IOException e) {
         return false;
      }
      // Refreshed only after every field is read, so the listener never sees a half-read state.
      if (listener != null) {
         listener.refresh();
      }
      return true;
   }

   /**
    * Above the threshold the gain moves to 1 / ratio within the attack time (or, with no ratio
    * over 1, up to the expansion ratio); at or under it, back to 1 within the release time, as in
    * the simple compressor. A missing control buffer counts as silence.
    */
   @Override
   protected void process(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      int bits = format.getSampleSizeInBits();
      int frameSize = format.getChannels() * bits / 8;
      int channels = Math.min(format.getChannels(), 2);
      float rate = format.getSampleRate();
      // One-pole smoothing with a 10 ms time constant. At 44100 Hz that is 441 frames, so follow =
      // 1 - e^(-1/441), about 0.00227.
      float follow = 1 - (float) Math.exp(-1 / (0.01 * rate));
      // Ramp lengths in frames: the default 0.5 ms attack is 22.05 frames and the 50 ms release is
      // 2205 frames at 44100 Hz. A time of 0 gives an infinite step, which Math.min turns into a
      // jump straight to the target.
      float attackFrames = attack * rate / 1000f;
      float releaseFrames = release * rate / 1000f;
      // dB to linear: 6 dB gives about 1.995, and 0 dB gives 1.
      float makeUp = (float) Math.pow(10, gain / 20);
      // Whole frames only; a trailing partial frame is left as it is.
      for (int i = 0; i + frameSize <= buffer.length; i += frameSize) {
         double t = buffer.time + (double) i / frameSize / rate;
         // Outside the effect's time span, samples pass unchanged and the key is not followed. An
         // endTime of 0 means there is no end.
         if (t < startTime || (endTime > 0 && t > endTime)) {
            continue;
         }
         for (int c = 0; c < channels; c++) {
            // With stereo, channelMode 1 skips the right channel and 2 skips the left. A skipped
            // channel's power and gain stay frozen.
            if (channels > 1 && channelMode == 2 - c) {
               continue;
            }
            // The key is read at the same byte offset in the side buffer, so both buffers must
            // share format and frame layout.
            int at = i + c * (bits / 8);
            float key = side != null && at + bits / 8 <= side.length ? Samples.get(side.data, at, bits) : 0;
            powers[c] += (key * key - powers[c]) * follow;
            // A power at or under 1e-6 counts as -60 dB, which also keeps log10 away from 0.
            float level = powers[c] > 1e-6f ? (float) (10 * Math.log10(powers[c])) : -60;
            if (level <= threshold) {
               if (gains[c] < 1) {
                  // The gain rises at a fixed 0.9 per release time, so from 1/3 the return to 1
                  // takes about 0.74 of it. Math.min stops it exactly at 1.
                  gains[c] += Math.min(1 - gains[c], (1 - 0.1f) / releaseFrames);
               } else if (gains[c] > 1) {
                  // An expanded gain falls back at 9 per release time.
                  gains[c] -= Math.min(gains[c] - 1, (10 - 1) / releaseFrames);
               }
            } else if (ratio > 1) {
               // With ratio 3 the gain falls toward 1/3 in steps of (2/3) / attackFrames, so from
               // 1 it gets there in exactly the attack time.
               if (gains[c] > 1f / ratio) {
                  gains[c] -= Math.min(gains[c] - 1f / ratio, (1 - 1f / ratio) / attackFrames);
               }
            } else if (expansionRatio > 1 && gains[c] < expansionRatio) {
               gains[c] += Math.min(expansionRatio - gains[c], (expansionRatio - 1) / attackFrames);
            }
            // The make-up gain scales the output only; gains[c] keeps the unscaled value.
            Samples.set(buffer.data, at, bits, Samples.get(buffer.data, at, bits) * gains[c] * makeUp);
         }
      }
   }
}
