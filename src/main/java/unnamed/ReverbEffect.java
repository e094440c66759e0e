/*
 * Runs a reverb on each of the first two channels of a chunk. process builds the delay lines on
 * first use or after a change of sample rate. It then turns the five settings into this chunk's
 * delays and gains. For each frame in the effect's time span it mixes the dry sample with early
 * taps from an input line and with a tail from four damped feedback combs fed through two
 * all-passes in series. reset drops the lines, so the next chunk starts from silence.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The simple reverb. After the pre-reverb delay come six early reflections, each one weaker by the
 * early decay, then a tail from four feedback combs and two all-pass diffusers that dies away by
 * 60 dB over the length. Brightness keeps the tail's highs (under 1 the combs damp them), and
 * smoothness thickens the tail (under 0 it thins it). Each channel has its own tail; the right
 * channel's combs are a little longer, so the two sound apart.
 */
public final class ReverbEffect extends SampleEffect implements EffectProcessor {

   /** Where the early reflections fall, in pre-reverb delays. */
   private static final float[] EARLY = {1f, 1.3f, 1.7f, 2.2f, 2.8f, 3.5f};
   /** The combs' and the all-passes' delays in frames at 44100 Hz. */
   private static final int[] COMBS = {1309, 1636, 1812, 1927};
   private static final int[] ALLPASSES = {556, 225};

   /** In seconds. */
   private float predelay;
   /** 0 to 1. */
   private float earlyDecay;
   /** In seconds. */
   private float length;
   /** -1 to 1. */
   private float smoothness;
   /** 0 to 1. */
   private float brightness;

   private transient float rate;
   /** Per channel: the input's past, the combs, their damped outputs and the all-passes. */
   private transient DelayLine[] inputs;
   /**
    * One line per COMBS entry for each channel; the right channel's (c = 1) are 23 frames longer
    * than the left's.
    */
   private transient DelayLine[][] combs;
   private transient float[][] damped;
   private transient DelayLine[][] allpasses;

   public ReverbEffect(boolean lockChannels) {
      super("Simple reverb", (byte) 4, lockChannels);
      predelay = 0.05f;
      earlyDecay = 1f;
      length = 1f;
      smoothness = 0f;
      brightness = 1f;
   }

   public final float getPredelay() {
      return predelay;
   }

   public final void setPredelay(float seconds) {
      predelay = seconds;
   }

   public final float getEarlyDecay() {
      return earlyDecay;
   }

   public final void setEarlyDecay(float decay) {
      earlyDecay = decay;
   }

   public final float getLength() {
      return length;
   }

   public final void setLength(float seconds) {
      length = seconds;
   }

   public final float getSmoothness() {
      return smoothness;
   }

   public final void setSmoothness(float smoothness) {
      this.smoothness = smoothness;
   }

   public final float getBrightness() {
      return brightness;
   }

   public final void setBrightness(float brightness) {
      this.brightness = brightness;
   }

   @Override
   public final void reset() {
      super.reset();
      // With inputs null, the next process call rebuilds every line and state array, so any
      // ringing tail is lost; the settings stay.
      inputs = null;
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
         // This order must match readFrom, read and write, or loaded values land in the wrong
         // fields.
         out.writeFloat(predelay);
         out.writeFloat(earlyDecay);
         out.writeFloat(length);
         out.writeFloat(smoothness);
         out.writeFloat(brightness);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean readFrom(ObjectInputStream in) {
      try {
         predelay = in.readFloat();
         earlyDecay = in.readFloat();
         length = in.readFloat();
         smoothness = in.readFloat();
         brightness = in.readFloat();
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
         out.writeFloat(predelay);
         out.writeFloat(earlyDecay);
         out.writeFloat(length);
         out.writeFloat(smoothness);
         out.writeFloat(brightness);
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
         predelay = in.readFloat();
         earlyDecay = in.readFloat();
         length = in.readFloat();
         smoothness = in.readFloat();
         brightness = in.readFloat();
      } catch (IOException e) {
         return false;
      }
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
      // Stretches the 44100 Hz delay tables to the current rate: at 48000 Hz the scale is about
      // 1.088, so the 1309-frame comb becomes 1424 frames.
      float scale = format.getSampleRate() / 44100f;
      if (inputs == null || rate != format.getSampleRate()) {
         rate = format.getSampleRate();
         inputs = new DelayLine[2];
         combs = new DelayLine[2][COMBS.length];
         damped = new float[2][COMBS.length];
         allpasses = new DelayLine[2][ALLPASSES.length];
         for (int c = 0; c < 2; c++) {
            // the dialog's longest pre-reverb delay is 100 ms
            inputs[c] = new DelayLine((int) (0.1f * EARLY[EARLY.length - 1] * rate) + 1);
            for (int k = 0; k < COMBS.length; k++) {
               // One frame longer than the delay process reads from it, (int)(COMBS[k] * scale) +
               // 23 * c.
               combs[c][k] = new DelayLine((int) (COMBS[k] * scale) + 23 * c + 1);
            }
            for (int k = 0; k < ALLPASSES.length; k++) {
               allpasses[c][k] = new DelayLine((int) (ALLPASSES[k] * scale) + 1);
            }
         }
      }
      // At least one frame. With the default 0.05 s at 44100 Hz, pre is 2205, and the first early
      // tap falls there too, since EARLY[0] is 1.
      int pre = Math.max(1, Math.round(predelay * rate));
      float[] earlyGains = new float[EARLY.length];
      int[] earlyDelays = new int[EARLY.length];
      for (int k = 0; k < EARLY.length; k++) {
         earlyDelays[k] = Math.round(pre * EARLY[k]);
         // Taps weaken by earlyDecay per step: 0.5 gives 0.25, 0.125 and so on down to about
         // 0.0078. With 0, only the first tap keeps 0.25, because Math.pow(0, 0) is 1.
         earlyGains[k] = 0.25f * (float) Math.pow(earlyDecay, k);
      }
      int[][] combDelays = new int[2][COMBS.length];
      float[][] feedbacks = new float[2][COMBS.length];
      for (int c = 0; c < 2; c++) {
         for (int k = 0; k < COMBS.length; k++) {
            combDelays[c][k] = (int) (COMBS[k] * scale) + 23 * c;
            // Gain per trip round a comb, so that after length seconds (rate * length / delay
            // trips) the product is 10^-3, which is -60 dB. For 1309 frames at 44100 Hz with a
            // length of 1 this is about 0.815. A length of 0 or less gives no feedback.
            feedbacks[c][k] = length > 0 ? (float) Math.pow(10, -3 * combDelays[c][k] / (rate * length)) : 0;
         }
      }
      // Brightness 1 gives no damping; brightness 0 gives 0.7, where each comb's low-pass keeps 70
      // % of its last value.
      float damping = 0.7f * (1 - brightness);
      // Smoothness from -1 to 1 maps to an all-pass gain from 0.3 to 0.7; at 0 it is 0.5.
      float diffusion = 0.5f + 0.2f * smoothness;
      for (int i = 0; i + frameSize <= buffer.length; i += frameSize) {
         double t = buffer.time + (double) i / frameSize / rate;
         // Frames before startTime or after a non-zero endTime are left as they are; an endTime of
         // 0 means no end.
         if (t < startTime || (endTime > 0 && t > endTime)) {
            continue;
         }
         float dryScale = dryGain;
         float wetScale = wetGain;
         if (useCurves) {
            dryScale *= (float) leftCurve.valueAt(t);
            wetScale *= (float) rightCurve.valueAt(t);
         }
         for (int c = 0; c < channels; c++) {
            // In stereo, channelMode 2 skips channel 0 and channelMode 1 skips channel 1; the
            // skipped channel's lines take no new sample.
            if (channels > 1 && channelMode == 2 - c) {
               continue;
            }
            int at = i + c * (bits / 8);
            float x = Samples.get(buffer.data, at, bits);
            float early = 0;
            for (int k = 0; k < EARLY.length; k++) {
               early += earlyGains[k] * inputs[c].get(earlyDelays[k]);
            }
            float delayed = inputs[c].get(pre);
            inputs[c].put(x);
            float tail = 0;
            for (int k = 0; k < COMBS.length; k++) {
               float out = combs[c][k].get(combDelays[c][k]);
               // One-pole low-pass on the comb's output. Only this damped value is fed back, while
               // the tail averages the undamped outputs, a quarter each.
               damped[c][k] = out * (1 - damping) + damped[c][k] * damping;
               combs[c][k].put(delayed + feedbacks[c][k] * damped[c][k]);
               tail += out / COMBS.length;
            }
            for (int k = 0; k < ALLPASSES.length; k++) {
               float past = allpasses[c][k].get((int) (ALLPASSES[k] * scale));
               float w = tail + diffusion * past;
               allpasses[c][k].put(w);
               tail = past - diffusion * w;
            }
            Samples.set(buffer.data, at, bits, dryScale * x + wetScale * (early + tail));
         }
      }
   }
}
