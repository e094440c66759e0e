package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The bass chorus: the chorus of ChorusEffect, with its settings, applied below the bass
 * frequency only. A windowed-sinc low-pass four periods of the precision frequency long (as in the
 * graphic equalizer) takes the bass out of each channel, the chorus works on it, and the rest is
 * added back as it was. The sound comes out half a filter late, as through the equalizer.
 */
public final class ChorusSettings extends SampleEffect implements EffectProcessor {

   private final ChorusEffect chorus;
   /** In Hz, 300 to 2100. */
   private float bassFrequency;
   /** In Hz, 50 to 800; the lower, the longer and sharper the filter. */
   private float bassPrecision;

   private transient float rate;
   private transient float[] kernel;
   /** Per channel, the last kernel's length of input samples, the newest at next - 1. */
   private transient float[][] pasts;
   private transient int next;
   /**
    * Reused from chunk to chunk; it is reallocated only when the chunk length changes.
    */
   private transient AudioBuffer bass = new AudioBuffer();

   public ChorusSettings(boolean lockChannels) {
      super("Bass chorus", (byte) 2, lockChannels);
      chorus = new ChorusEffect(lockChannels);
      bassFrequency = 300f;
      bassPrecision = 200f;
   }

   public final float getLeftRate() {
      return chorus.getLeftRate();
   }

   public final void setLeftRate(float rate) {
      chorus.setLeftRate(rate);
   }

   public final float getRightRate() {
      return chorus.getRightRate();
   }

   public final void setRightRate(float rate) {
      chorus.setRightRate(rate);
   }

   public final int getLeftVoices() {
      return chorus.getLeftVoices();
   }

   public final void setLeftVoices(int voices) {
      chorus.setLeftVoices(voices);
   }

   public final int getRightVoices() {
      return chorus.getRightVoices();
   }

   public final void setRightVoices(int voices) {
      chorus.setRightVoices(voices);
   }

   public final int getLeftMinDelay() {
      return chorus.getLeftMinDelay();
   }

   public final void setLeftMinDelay(int delay) {
      chorus.setLeftMinDelay(delay);
   }

   public final int getRightMinDelay() {
      return chorus.getRightMinDelay();
   }

   public final void setRightMinDelay(int delay) {
      chorus.setRightMinDelay(delay);
   }

   public final int getLeftMaxDelay() {
      return chorus.getLeftMaxDelay();
   }

   public final void setLeftMaxDelay(int delay) {
      chorus.setLeftMaxDelay(delay);
   }

   public final int getRightMaxDelay() {
      return chorus.getRightMaxDelay();
   }

   public final void setRightMaxDelay(int delay) {
      chorus.setRightMaxDelay(delay);
   }

   public final boolean isLeftInverted() {
      return chorus.isLeftInverted();
   }

   public final void setLeftInverted(boolean invert) {
      chorus.setLeftInverted(invert);
   }

   public final boolean isRightInverted() {
      return chorus.isRightInverted();
   }

   public final void setRightInverted(boolean invert) {
      chorus.setRightInverted(invert);
   }

   public final float getBassFrequency() {
      return bassFrequency;
   }

   public final void setBassFrequency(float frequency) {
      bassFrequency = frequency;
   }

   public final float getBassPrecision() {
      return bassPrecision;
   }

   public final void setBassPrecision(float precision) {
      bassPrecision = precision;
   }

   /** After a rate change: the chorus draws its voices' rates again. */
   public final void notifyRateChanged() {
      chorus.invalidateRates();
   }

   /** After a voices or delay change: the chorus places its voices again. */
   public final void notifyDelayChanged() {
      chorus.invalidateDelays();
   }

   /** After a bass frequency or precision change: the filter is made again. */
   public final void notifyBassChanged() {
      // Process sees the null, builds the kernel again and clears the history.
      kernel = null;
   }

   @Override
   public final void applyParameters() {
      super.applyParameters();
      chorus.applyParameters();
   }

   @Override
   public final void reset() {
      super.reset();
      // The chorus is given this effect's stale as its lock before it resets.
      chorus.setLockChannels(stale);
      chorus.reset();
      kernel = null;
   }

   @Override
   public final boolean writeSettings(ObjectOutputStream out) {
      // If the base fails, nothing of the chorus is written.
      return super.writeSettings(out) && writeTo(out);
   }

   /** The saved lock stands, even where the channels differ. */
   @Override
   public final boolean readSettings(ObjectInputStream in) {
      if (!super.readSettings(in)) {
         return false;
      }
      // readFrom overwrites stale with the chorus' lock, so the value just read is kept and put
      // back.
      boolean lock = stale;
      boolean read = readFrom(in);
      stale = lock;
      return read;
   }

   /** The chorus' preset, then the bass frequency and precision. */
   @Override
   public final boolean writeTo(ObjectOutputStream out) {
      if (!chorus.writeTo(out)) {
         return false;
      }
      try {
         out.writeFloat(bassFrequency);
         out.writeFloat(bassPrecision);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** Like the chorus' preset, one whose channels differ unlocks them. */
   @Override
   public final boolean readFrom(ObjectInputStream in) {
      // The chorus starts from this lock; a preset whose channels differ clears it, and the result
      // is copied back.
      chorus.setLockChannels(stale);
      if (!chorus.readFrom(in)) {
         return false;
      }
      stale = chorus.isLockChannels();
      try {
         bassFrequency = in.readFloat();
         bassPrecision = in.readFloat();
      } catch (IOException e) {
         return false;
      }
      // The next chunk builds the filter for the frequency and precision just read.
      kernel = null;
      return true;
   }

   @Override
   public final boolean write(DataStream out) {
      if (!super.write(out) || !chorus.write(out)) {
         return false;
      }
      try {
         out.writeFloat(bassFrequency);
         out.writeFloat(bassPrecision);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean read(DataStream in) {
      if (!super.read(in) || !chorus.read(in)) {
         return false;
      }
      try {
         bassFrequency = in.readFloat();
         bassPrecision = in.readFloat();
      } catch (IOException e) {
         return false;
      }
      kernel = null;
      // Lets an open dialog show the values just read.
      if (listener != null) {
         listener.refresh();
      }
      return true;
   }

   /**
    * Filters the chunk into its bass, in a copy of the chunk that the chorus then works on with
    * this effect's dry and wet levels, and adds back the rest, scaled like the dry sound.
    */
   @Override
   protected void process(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      int bits = format.getSampleSizeInBits();
      // Bytes per frame, counting every channel: stereo at 16 bits gives 2 * 16 / 8 = 4.
      int frameSize = format.getChannels() * bits / 8;
      // Only the first two channels are filtered and written; any others keep their input.
      int channels = Math.min(format.getChannels(), 2);
      if (kernel == null || rate != format.getSampleRate()) {
         rate = format.getSampleRate();
         // Four periods of the precision frequency, in samples, forced odd so there is a centre
         // tap. At 44100 Hz and precision 200 that is about 882 samples, made 883.
         kernel = new float[(int) (4 / (bassPrecision / rate)) | 1];
         MathUtil.lowPassKernel(kernel, bassFrequency, rate);
         // A new filter starts from silence, so the first samples after a change ramp in.
         pasts = new float[2][kernel.length];
         next = 0;
      }
      int n = kernel.length;
      int frames = buffer.length / frameSize;
      float[][] rests = new float[2][frames];
      if (bass.data.length != buffer.length) {
         bass.allocate(buffer.length);
      }
      System.arraycopy(buffer.data, 0, bass.data, 0, buffer.length);
      bass.length = buffer.length;
      bass.time = buffer.time;
      bass.duration = buffer.duration;
      bass.frames = buffer.frames;
      for (int f = 0; f < frames; f++) {
         for (int c = 0; c < channels; c++) {
            int at = f * frameSize + c * (bits / 8);
            float[] past = pasts[c];
            // The newest sample goes in before the sum, so kernel[0] weighs it.
            past[next] = Samples.get(buffer.data, at, bits);
            float low = 0;
            for (int j = 0; j < n; j++) {
               // Ring index: it wraps by n once j passes next.
               low += kernel[j] * past[next >= j ? next - j : next - j + n];
            }
            // The sample half a filter back, (n - 1) / 2. For 883 taps at 44100 Hz that is 441
            // samples, 10 ms. Taking the low part away from it leaves the rest, aligned with the
            // bass.
            int middle = next - (n - 1) / 2;
            rests[c][f] = past[middle < 0 ? middle + n : middle] - low;
            Samples.set(bass.data, at, bits, low);
         }
         // Advanced once per frame, since both channels share the same position.
         next = (next + 1) % n;
      }
      // Handed over on every chunk, so a change of lock, levels or curves applies at the next
      // chunk.
      chorus.setLockChannels(stale);
      chorus.setDryMix(dryGain);
      chorus.setWetMix(wetGain);
      chorus.useCurves = useCurves;
      chorus.leftCurve = leftCurve;
      chorus.rightCurve = rightCurve;
      if (bits == 32) {
         chorus.process32(bass, side, format);
      } else if (bits == 24) {
         chorus.process24(bass, side, format);
      } else if (bits == 16) {
         chorus.process16(bass, side, format);
      } else {
         // Any size other than 32, 24 or 16 bits takes the 8-bit path.
         chorus.process8(bass, side, format);
      }
      for (int f = 0; f < frames; f++) {
         double t = buffer.time + (double) f / rate;
         // Frames outside the start and end keep their input unchanged; an end of 0 or less means
         // no end.
         if (t < startTime || (endTime > 0 && t > endTime)) {
            continue;
         }
         // The left curve scales the dry rest of both channels.
         float dryScale = useCurves ? dryGain * (float) leftCurve.valueAt(t) : dryGain;
         for (int c = 0; c < channels; c++) {
            // Stereo only: mode 2 skips the left channel, mode 1 the right, and a skipped channel
            // keeps its input.
            if (channels > 1 && channelMode == 2 - c) {
               continue;
            }
            int at = f * frameSize + c * (bits / 8);
            // The chorus output on the bass, plus the rest scaled like the dry sound.
            Samples.set(buffer.data, at, bits, Samples.get(bass.data, at, bits) + dryScale * rests[c][f]);
         }
      }
   }
}
