/*
 * Adds to each channel a copy of itself delayed by a few milliseconds and mixes it with the dry
 * signal. process walks the buffer frame by frame. For each frame it sets the delay from a
 * raised-cosine sweep of phase between minDelay and maxDelay, then reads and feeds a per-channel
 * DelayLine. The four settings are written and read in the same fixed order, rate, minDelay,
 * maxDelay, feedback, in both stream formats, so the writers and readers must stay in step. lines
 * and phase are rebuilt after reset or a change of sample rate.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The flanger: adds to each channel a copy of itself delayed by a few milliseconds, the delay
 * sweeping between its shortest and longest at the sweep rate, and feeds part of that copy back
 * into the delay. The sweeping comb of peaks and notches this makes is the flanger's sound.
 */
public final class FlangerEffect extends SampleEffect implements EffectProcessor {

   /** Sweeps per second. */
   private float rate;
   /** In ms. */
   private float minDelay;
   private float maxDelay;
   /** The share of the delayed copy fed back, -1 to 1. */
   private float feedback;

   private transient float sampleRate;
   private transient DelayLine[] lines;
   /** Where the sweep is, in sweeps. */
   private transient double phase;

   public FlangerEffect(boolean lockChannels) {
      super("Flanger", (byte) 7, lockChannels);
      rate = 0.5f;
      minDelay = 1f;
      maxDelay = 7f;
      feedback = 0.5f;
   }

   @Override
   public final void reset() {
      super.reset();
      // Dropping the lines makes process build fresh, empty ones on its next call, and phase 0
      // restarts the sweep at minDelay.
      lines = null;
      phase = 0;
   }

   @Override
   public final boolean writeSettings(ObjectOutputStream out) {
      // The && skips this effect's floats when the base settings fail to write.
      return super.writeSettings(out) && writeTo(out);
   }

   @Override
   public final boolean readSettings(ObjectInputStream in) {
      return super.readSettings(in) && readFrom(in);
   }

   @Override
   public final boolean writeTo(ObjectOutputStream out) {
      try {
         out.writeFloat(rate);
         out.writeFloat(minDelay);
         out.writeFloat(maxDelay);
         out.writeFloat(feedback);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean readFrom(ObjectInputStream in) {
      try {
         rate = in.readFloat();
         minDelay = in.readFloat();
         maxDelay = in.readFloat();
         feedback = in.readFloat();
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
         out.writeFloat(rate);
         out.writeFloat(minDelay);
         out.writeFloat(maxDelay);
         out.writeFloat(feedback);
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
         rate = in.readFloat();
         minDelay = in.readFloat();
         maxDelay = in.readFloat();
         feedback = in.readFloat();
      } catch (IOException e) {
         return false;
      }
      // Only the DataStream path refreshes the listener after a successful read.
      if (listener != null) {
         listener.refresh();
      }
      return true;
   }

   @Override
   protected void process(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      int bits = format.getSampleSizeInBits();
      int frameSize = format.getChannels() * bits / 8;
      int channels = Math.min(format.getChannels(), 2);
      if (lines == null || sampleRate != format.getSampleRate()) {
         sampleRate = format.getSampleRate();
         // Each line holds the longest delay in frames plus 2, for example 7 ms at 44100 Hz gives
         // 308 + 2 = 310; there are two lines because channels is capped at 2.
         lines = new DelayLine[] {new DelayLine((int) (maxDelay * sampleRate / 1000) + 2), new DelayLine((int) (maxDelay * sampleRate / 1000) + 2)};
      }
      for (int i = 0; i + frameSize <= buffer.length; i += frameSize) {
         // The frame's time is buffer.time plus the frame index divided by the sample rate.
         double t = buffer.time + (double) i / frameSize / sampleRate;
         if (t < startTime || (endTime > 0 && t > endTime)) {
            continue;
         }
         float dryScale = dryGain;
         float wetScale = wetGain;
         if (useCurves) {
            dryScale *= (float) leftCurve.valueAt(t);
            wetScale *= (float) rightCurve.valueAt(t);
         }
         // At phase 0 the delay is minDelay and at phase 0.5 it is maxDelay; with the defaults,
         // phase 0.25 gives 1 + 6 × 0.5 = 4 ms.
         double ms = minDelay + (maxDelay - minDelay) * (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
         // The delay is converted to frames and may be fractional, for example 4 ms at 44100 Hz is
         // 176.4 frames, with a floor of one frame.
         double delay = Math.max(1, ms * sampleRate / 1000);
         // At 0.5 sweeps per second one sweep takes 2 s, and % 1 keeps phase in [0, 1).
         phase = (phase + rate / sampleRate) % 1;
         for (int c = 0; c < channels; c++) {
            // For stereo, channelMode 2 leaves channel 0 untouched and channelMode 1 leaves
            // channel 1 untouched.
            if (channels > 1 && channelMode == 2 - c) {
               continue;
            }
            // The byte offset of channel c's sample inside the frame.
            int at = i + c * (bits / 8);
            float x = Samples.get(buffer.data, at, bits);
            float delayed = lines[c].get(delay);
            lines[c].put(x + feedback * delayed);
            Samples.set(buffer.data, at, bits, dryScale * x + wetScale * delayed);
         }
      }
   }
}
