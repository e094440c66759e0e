package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The room reverb: the sound of a room of the given floor size (m², long and narrow as 7 to 3)
 * heard from a point 0.3 of its width and 0.7 of its length from the walls, sound going 300 m/s.
 * The two first reflections, off the side and the end walls, come back at the room width level
 * ("early decay"); from each one a tail of four feedback combs and two all-pass diffusers falls by
 * the decay every 25 ms. Smoothness shapes the tail's tone in three bands around 100, 1000 and
 * 5000 Hz: above 0 it softens the highs, under 0 it sharpens them (getGain, getFrequency).
 */
public final class RoomReverb extends SampleEffect implements EffectProcessor {

   /**
    * The middles of the three tone bands in Hz; getFrequency and the crossovers use them.
    */
   private static final float[] FREQUENCIES = {100f, 1000f, 5000f};
   /** The all-passes' delays in frames at 44100 Hz. */
   private static final int[] ALLPASSES = {556, 225};
   /** Frames added to the combs' delays so that no two are equal. */
   private static final int[] SPREAD = {0, 37, 79, 113};

   /** The floor size in m², 1 to 10000. */
   private int roomLength;
   /** The level of the first reflections, 0 to 1. */
   private float roomWidth;
   /** What is left of the tail after 25 ms, 0 to 1. */
   private float decay;
   /** -100 to 100. */
   private int smoothness;

   /**
    * The sample rate the delay lines were built for; a different rate rebuilds them, which also
    * silences the tail.
    */
   private transient float rate;
   /** Per channel: the input's past, the combs, the all-passes and the tone's two low-passes. */
   private transient DelayLine[] inputs;
   private transient DelayLine[][] combs;
   private transient DelayLine[][] allpasses;
   private transient float[][] tones;

   /**
    * Defaults: a 25 m² room, first reflections at half level, half the tail left after 25 ms, a
    * flat tone.
    */
   public RoomReverb(boolean lockChannels) {
      super("Room reverb", (byte) 5, lockChannels);
      roomLength = 25;
      roomWidth = 0.5f;
      decay = 0.5f;
      smoothness = 0;
   }

   public final int getRoomLength() {
      return roomLength;
   }

   public final void setRoomLength(int size) {
      roomLength = size;
   }

   public final float getRoomWidth() {
      return roomWidth;
   }

   public final void setRoomWidth(float level) {
      roomWidth = level;
   }

   public final float getDecay() {
      return decay;
   }

   public final void setDecay(float decay) {
      this.decay = decay;
   }

   public final int getSmoothness() {
      return smoothness;
   }

   public final void setSmoothness(int smoothness) {
      this.smoothness = smoothness;
   }

   /** The tail's gain in dB in band 0, 1 or 2. */
   public final float getGain(int band) {
      // Band 0 is always 0 dB. At smoothness 100 the bands get 0, -3 and -12 dB; at -100 they get
      // 0, +3 and +12 dB.
      return -smoothness * 0.03f * band * band;
   }

   /** The middle of band 0, 1 or 2 in Hz. */
   public final float getFrequency(int band) {
      // A band outside 0 to 2 throws ArrayIndexOutOfBoundsException.
      return FREQUENCIES[band];
   }

   @Override
   public final void reset() {
      super.reset();
      // With no lines, the next chunk builds them anew, so the reverb starts from silence.
      inputs = null;
   }

   @Override
   public final boolean writeSettings(ObjectOutputStream out) {
      // The base's settings come first, and readSettings reads them in the same order.
      return super.writeSettings(out) && writeTo(out);
   }

   @Override
   public final boolean readSettings(ObjectInputStream in) {
      return super.readSettings(in) && readFrom(in);
   }

   @Override
   public final boolean writeTo(ObjectOutputStream out) {
      try {
         // The order of these four fields must match readFrom, write and read.
         out.writeInt(roomLength);
         out.writeFloat(roomWidth);
         out.writeFloat(decay);
         out.writeInt(smoothness);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public final boolean readFrom(ObjectInputStream in) {
      try {
         roomLength = in.readInt();
         roomWidth = in.readFloat();
         decay = in.readFloat();
         smoothness = in.readInt();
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
         out.writeInt(roomLength);
         out.writeFloat(roomWidth);
         out.writeFloat(decay);
         out.writeInt(smoothness);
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
         roomLength = in.readInt();
         roomWidth = in.readFloat();
         decay = in.readFloat();
         smoothness = in.readInt();
      } catch (IOException e) {
         return false;
      }
      // The listener is refreshed only after all four fields are read.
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
      float scale = format.getSampleRate() / 44100f;
      if (inputs == null || rate != format.getSampleRate()) {
         rate = format.getSampleRate();
         inputs = new DelayLine[2];
         combs = new DelayLine[2][SPREAD.length];
         allpasses = new DelayLine[2][ALLPASSES.length];
         tones = new float[2][2];
         for (int c = 0; c < 2; c++) {
            // the end wall of the largest room, 10000 m², is 0.72 s away and back
            inputs[c] = new DelayLine((int) (0.75f * rate));
            for (int k = 0; k < SPREAD.length; k++) {
               // Room for the 0.1 s cap on the comb delays, plus the spread and one frame.
               combs[c][k] = new DelayLine((int) (0.1f * rate) + SPREAD[k] + 1);
            }
            for (int k = 0; k < ALLPASSES.length; k++) {
               allpasses[c][k] = new DelayLine((int) (ALLPASSES[k] * scale) + 1);
            }
         }
      }
      // Sides in the ratio 7:3 with area roomLength. For example, 25 m² gives about 7.64 m by 3.27
      // m.
      double length = Math.sqrt(7.0 * roomLength / 3.0);
      double width = Math.sqrt(3.0 * roomLength / 7.0);
      // Round trips to the side and end walls. For 25 m² at 44100 Hz these are about 288 and 1571
      // frames.
      int sideWall = Math.max(1, (int) (2 * 0.3 * width / 300 * rate));
      int end = Math.max(1, (int) (2 * 0.7 * length / 300 * rate));
      // One echo path per comb: the length, the width, their mean and half the diagonal.
      double[] walls = {length, width, (length + width) / 2, Math.hypot(length, width) / 2};
      int[] combDelays = new int[SPREAD.length];
      float[] feedbacks = new float[SPREAD.length];
      for (int k = 0; k < SPREAD.length; k++) {
         // Each comb's delay is the round trip over its path, held between 10 and 100 ms, plus its
         // spread. For 25 m² the first comb gets 2245 frames at 44100 Hz.
         combDelays[k] = (int) (Math.min(Math.max(2 * walls[k] / 300, 0.01), 0.1) * rate) + SPREAD[k];
         // 100 % would ring for ever
         feedbacks[k] = (float) Math.pow(Math.min(decay, 0.99f), combDelays[k] / (0.025 * rate));
      }
      float[] bandGains = new float[3];
      for (int b = 0; b < 3; b++) {
         // The band gain in dB is turned into a factor: 0 dB gives 1.
         bandGains[b] = (float) Math.pow(10, getGain(b) / 20);
      }
      // the bands meet half way between their middles
      float lowEdge = (float) Math.exp(-2 * Math.PI * (FREQUENCIES[0] + FREQUENCIES[1]) / 2 / rate);
      float highEdge = (float) Math.exp(-2 * Math.PI * (FREQUENCIES[1] + FREQUENCIES[2]) / 2 / rate);
      for (int i = 0; i + frameSize <= buffer.length; i += frameSize) {
         double t = buffer.time + (double) i / frameSize / rate;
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
            if (channels > 1 && channelMode == 2 - c) {
               continue;
            }
            int at = i + c * (bits / 8);
            float x = Samples.get(buffer.data, at, bits);
            // Both first reflections are read before this frame is put, and scaled by the room
            // width level.
            float early = roomWidth * (inputs[c].get(sideWall) + inputs[c].get(end));
            inputs[c].put(x);
            float tail = 0;
            for (int k = 0; k < SPREAD.length; k++) {
               float out = combs[c][k].get(combDelays[k]);
               // The combs are fed the early reflections, not the dry signal, and nothing damps
               // their feedback.
               combs[c][k].put(early + feedbacks[k] * out);
               tail += out / SPREAD.length;
            }
            for (int k = 0; k < ALLPASSES.length; k++) {
               float past = allpasses[c][k].get((int) (ALLPASSES[k] * scale));
               float w = tail + 0.5f * past;
               allpasses[c][k].put(w);
               tail = past - 0.5f * w;
            }
            tones[c][0] = tones[c][0] * lowEdge + tail * (1 - lowEdge);
            tones[c][1] = tones[c][1] * highEdge + tail * (1 - highEdge);
            // Low, middle and high are low-pass 1, low-pass 2 minus low-pass 1, and the rest. With
            // all gains 1, at smoothness 0, they add back to the tail unchanged.
            tail = tones[c][0] * bandGains[0] + (tones[c][1] - tones[c][0]) * bandGains[1] + (tail - tones[c][1]) * bandGains[2];
            Samples.set(buffer.data, at, bits, dryScale * x + wetScale * (early + tail));
         }
      }
   }
}
