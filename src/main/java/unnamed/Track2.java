package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

/**
 * One channel of the mixer: the wave files of a track row, played at their start times, with the
 * track's volume (dB), pan (-1 left to 1 right), envelopes and effect chain.
 */
public final class Track2 implements Persistable, PannableChannel {

   /** The effect chain, run in list order over the track's audio. */
   public Vector<AudioEffect> effects = new Vector<AudioEffect>();
   /**
    * In dB; 0 leaves the level as it is.
    */
   public float volume;
   public float pan;
   /** Levels of the left and right channel in dB, beside the envelopes. */
   public float leftLevel;
   public float rightLevel;
   public Envelope volumeEnvelope = new Envelope();
   public Envelope panEnvelope = new Envelope();
   public Envelope leftEnvelope = new Envelope();
   public Envelope rightEnvelope = new Envelope();

   private final Vector files = new Vector();
   private final AudioBuffer buffer = new AudioBuffer();
   private final AudioBuffer side = new AudioBuffer();
   /** The tracks of the mixer this track plays in; a side-chain compressor is keyed by one of them. */
   Track2[] mixer = {};

   public void add(AudioDocument file) {
      files.add(file);
   }

   public void remove(AudioDocument file) {
      files.remove(file);
   }

   public void setVolume(float volume) {
      this.volume = volume;
   }

   public void setPan(float pan) {
      this.pan = pan;
   }

   /** Seconds from the session start to the end of the track's last block. */
   double getEnd() {
      double end = 0;
      // Iterates a copy of the Vector's contents, so an add or remove during the loop cannot break
      // it.
      for (Object o : files.toArray()) {
         AudioDocument file = (AudioDocument) o;
         end = Math.max(end, file.getStartTime() + file.getDuration() / file.getRate());
      }
      return end;
   }

   /** Prepares the effect chain for a new run over the track. */
   void reset() {
      // Every element must be an EffectProcessor.
      for (Object effect : effects.toArray()) {
         ((EffectProcessor) effect).reset();
      }
   }

   /** A sample of the given format as a value from -1 to 1. */
   static double sample(byte[] data, int at, AudioFormat format) {
      switch (format.getSampleSizeInBits()) {
      case 8:
         // Unsigned 8-bit: byte 0 is -1, 128 is 0 and 255 is about 0.992.
         return ((data[at] & 0xff) - 128) / 128.0;
      case 16:
         // Little-endian signed; the unmasked high byte carries the sign.
         return (short) ((data[at] & 0xff) | (data[at + 1] << 8)) / 32768.0;
      case 24:
         // Little-endian 24-bit, with the sign from the unmasked top byte; dividing by 2^23 gives
         // -1 to just under 1.
         return ((data[at] & 0xff) | ((data[at + 1] & 0xff) << 8) | (data[at + 2] << 16)) / 8388608.0;
      default:
         // Any other size is read as a 32-bit little-endian float.
         return Float.intBitsToFloat((data[at] & 0xff) | ((data[at + 1] & 0xff) << 8) | ((data[at + 2] & 0xff) << 16) | (data[at + 3] << 24));
      }
   }

   /** Stores a value from -1 to 1 as a 16-bit sample, clipped. */
   static void put16(byte[] data, int at, double value) {
      // 1.0 times 32768 clips to 32767, and -1.0 gives -32768. The low byte is stored first.
      int v = (int) Math.round(Math.max(-32768, Math.min(32767, value * 32768)));
      data[at] = (byte) v;
      data[at + 1] = (byte) (v >> 8);
   }

   /**
    * Renders the frames from the given time in the mixer's 16-bit stereo format, runs the effect
    * chain over them and adds them, with volume, pan and envelopes, to the left and right sums.
    */
   void mix16(double time, int frames, double[] left, double[] right) {
      // With no files and no effects, the track adds nothing.
      if (files.isEmpty() && effects.isEmpty()) {
         return;
      }
      float outRate = Timeline2.format.getSampleRate();
      double[] l = new double[frames];
      double[] r = new double[frames];
      render(time, frames, l, r);
      // The buffers are reused across calls and reallocated only when the chunk size changes.
      if (buffer.length != frames * 4) {
         buffer.allocate(frames * 4);
         side.allocate(frames * 4);
      }
      buffer.time = side.time = time;
      buffer.duration = side.duration = frames / (double) outRate;
      buffer.frames = side.frames = frames;
      for (int i = 0; i < frames; i++) {
         put16(buffer.data, 4 * i, l[i]);
         put16(buffer.data, 4 * i + 2, r[i]);
      }
      // Effects run in list order on the same buffer. The side buffer is refilled before each
      // side-chain compressor, because filling it moves side.time on.
      for (Object effect : effects.toArray()) {
         if (effect instanceof SideChainCompressor) {
            sideChain(((SideChainCompressor) effect).getControlTrack(), time);
         }
         ((EffectProcessor) effect).process16(buffer, side, Timeline2.format);
      }
      // dB to linear: -6 dB gives about 0.501.
      double gain = Math.pow(10, volume / 20.0);
      double leftGain = Math.pow(10, leftLevel / 20.0);
      double rightGain = Math.pow(10, rightLevel / 20.0);
      for (int i = 0; i < frames; i++) {
         double t = time + i / (double) outRate;
         double g = gain * volumeEnvelope.valueAt(t);
         double p = pan * panEnvelope.valueAt(t);
         // Pan only lowers the far side: at 0.5 the left is halved and the right stays full; at 0
         // both are full.
         left[i] += sample(buffer.data, 4 * i, Timeline2.format) * g * (p > 0 ? 1 - p : 1) * leftEnvelope.valueAt(t) * leftGain;
         right[i] += sample(buffer.data, 4 * i + 2, Timeline2.format) * g * (p < 0 ? 1 + p : 1) * rightEnvelope.valueAt(t) * rightGain;
      }
   }

   /**
    * Puts the control track's blocks, as they are, from the given time in the side-chain buffer,
    * as the render task hands them in; silence for a track this mixer lacks.
    */
   private void sideChain(int track, double time) {
      side.time = time;
      if (track < mixer.length) {
         // Uses the control track's raw blocks, not its effects, so tracks keying each other
         // cannot recurse.
         mixer[track].mix(16, side, 2);
      } else {
         // Zero bytes are silence in the signed 16-bit format used here.
         java.util.Arrays.fill(side.data, (byte) 0);
      }
   }

   /** Adds the track's blocks, as they are, from the given time to l and r at the mixer's rate. */
   private void render(double time, int frames, double[] l, double[] r) {
      float outRate = Timeline2.format.getSampleRate();
      // The index of the first mixer frame; start is likewise the block's start in mixer frames.
      long first = Math.round(time * outRate);
      for (Object o : files.toArray()) {
         AudioDocument file = (AudioDocument) o;
         AudioFormat format = file.getFormat();
         int size = format.getFrameSize();
         // Source frames per mixer frame; a block starts on the mixer frame nearest its start time.
         double step = format.getSampleRate() * file.getRate() / outRate;
         long start = Math.round(file.getStartTime() * outRate);
         // The source frames this chunk needs, clipped to the file. Each output frame takes the
         // nearest earlier source frame, with no interpolation; for a 48 kHz file with getRate()
         // 1, step is about 1.088.
         long from = Math.max(0, (long) Math.floor((first - start) * step));
         long to = Math.min(file.length() / size, (long) Math.floor((first + frames - 1 - start) * step) + 1);
         if (from >= to) {
            continue;
         }
         byte[] data = new byte[(int) (to - from) * size];
         try {
            // getOffset() is where the frames begin; from counts whole frames past it.
            file.seek(file.getOffset() + from * size);
            file.read(data, 0, data.length);
         } catch (IOException e) {
            // A block that cannot be read is left out of this chunk; the others still play.
            continue;
         }
         for (int i = 0; i < frames; i++) {
            long s = (long) Math.floor((first + i - start) * step);
            if (s >= from && s < to) {
               int at = (int) (s - from) * size;
               l[i] += sample(data, at, format) * file.getVolume();
               // The right sample comes from the frame's last channel: for mono it is the same
               // sample as the left, for 16-bit stereo it is the bytes at offset 2.
               r[i] += sample(data, at + size - size / format.getChannels(), format) * file.getVolume();
            }
         }
      }
   }

   /**
    * The side-chain input of the render task: the track's blocks as they are (no effects, volume,
    * pan or envelopes) from out.time, as samples of the given bits in the mixer's mode (its number
    * of channels) and rate over out.length bytes; out.time then moves on past them, for the next
    * chunk. The scratch buffers, switch and levels the task hands over are not needed for it.
    */
   private void mix(int bits, AudioBuffer out, int channels) {
      // Bytes over frame size: 4096 bytes at 16-bit stereo are 1024 frames.
      int frames = out.length / (bits / 8 * channels);
      double[] l = new double[frames];
      double[] r = new double[frames];
      render(out.time, frames, l, r);
      for (int i = 0; i < frames; i++) {
         for (int c = 0; c < channels; c++) {
            double v = Math.max(-1, Math.min(1, c == 0 ? l[i] : r[i]));
            // At 32 bits the value is stored as a float; other sizes become integers scaled by
            // 2^(bits - 1) and capped at the top, so at 16 bits 1.0 becomes 32767.
            int n = bits == 32 ? Float.floatToIntBits((float) v) : (int) Math.min(Math.round(v * (1 << (bits - 1))), (1 << (bits - 1)) - 1);
            for (int k = 0; k < bits / 8; k++) {
               // Little-endian; 8-bit samples are offset by 128 to unsigned. With one channel only
               // the left sum is written.
               out.data[(i * channels + c) * bits / 8 + k] = (byte) ((bits == 8 ? n + 128 : n) >>> (8 * k));
            }
         }
      }
      // Moves on at the mixer's rate, ready for the next chunk.
      out.time += frames / (double) Timeline2.format.getSampleRate();
   }

   public void mix32(AudioBuffer out, AudioBuffer left, AudioBuffer right, boolean effects, double volume, double pan, int channels) {
      mix(32, out, channels);
   }

   public void mix24(AudioBuffer out, AudioBuffer left, AudioBuffer right, boolean effects, double volume, double pan, int channels) {
      mix(24, out, channels);
   }

   public void mix16(AudioBuffer out, AudioBuffer left, AudioBuffer right, boolean effects, double volume, double pan, int channels) {
      mix(16, out, channels);
   }

   public void mix8(AudioBuffer out, AudioBuffer left, AudioBuffer right, boolean effects, double volume, double pan, int channels) {
      mix(8, out, channels);
   }

   @Override
   public boolean write(DataStream stream) {
      try {
         // Only volume and pan are stored, in the order read uses.
         stream.writeFloat(volume);
         stream.writeFloat(pan);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public boolean read(DataStream stream) {
      try {
         volume = stream.readFloat();
         pan = stream.readFloat();
         return true;
      } catch (IOException e) {
         return false;
      }
   }
}
