package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The mixer engine of the multitrack window: one Track2 per track row. Play mixes the tracks chunk
 * by chunk and writes the mix to the sound device until the last block ends or stop().
 */
public final class Timeline2 {

   /** The format of the mix: 44.1 kHz, 16-bit, stereo. */
   public static final AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
   private static final int CHUNK = 1024;

   private final Track2[] tracks;
   private volatile boolean playing;
   private SourceDataLine line;
   private Thread thread;

   public Timeline2(int count) {
      tracks = new Track2[count];
      for (int i = 0; i < count; i++) {
         tracks[i] = new Track2();
      }
   }

   public Track2 getTrack(int index) {
      return tracks[index];
   }

   /** Puts each track's effect chain back as the project state holds it. */
   public void restore(ProjectState state) {
      for (int i = 0; i < tracks.length; i++) {
         state.restore(i, tracks[i]);
      }
   }

   /** The mode of the mix, its number of channels, in which the render task takes a side-chain input. */
   public int getMode() {
      return format.getChannels();
   }

   public boolean isPlaying() {
      return playing;
   }

   /** A buffer for one chunk of the mix at the given time. */
   static AudioBuffer chunk(double time) {
      AudioBuffer out = new AudioBuffer();
      out.allocate(CHUNK * format.getFrameSize());
      out.frames = CHUNK;
      out.duration = CHUNK / (double) format.getSampleRate();
      out.time = Math.round(time * format.getSampleRate()) / (double) format.getSampleRate();
      return out;
   }

   /** Mixes the chunk at out.time into out; false when it would start after the last block ends. */
   boolean mix(AudioBuffer out) {
      double end = 0;
      for (Track2 track : tracks) {
         end = Math.max(end, track.getEnd());
      }
      if (out.time >= end) {
         return false;
      }
      double[] left = new double[out.frames];
      double[] right = new double[out.frames];
      for (Track2 track : tracks) {
         track.mix16(out.time, out.frames, left, right);
      }
      for (int i = 0; i < out.frames; i++) {
         Track2.put16(out.data, 4 * i, left[i]);
         Track2.put16(out.data, 4 * i + 2, right[i]);
      }
      return true;
   }

   /** Starts playing the mix from the given time. */
   public void play(double from) throws LineUnavailableException {
      stop();
      line = AudioSystem.getSourceDataLine(format);
      line.open(format);
      line.start();
      for (Track2 track : tracks) {
         track.reset();
      }
      final SourceDataLine out = line;
      final AudioBuffer buffer = chunk(from);
      playing = true;
      thread = new Thread(() -> {
         while (playing && mix(buffer)) {
            out.write(buffer.data, 0, buffer.length);
            buffer.time += buffer.duration;
         }
         if (playing) {
            out.drain();
         }
         out.close();
         playing = false;
      });
      thread.setDaemon(true);
      thread.start();
   }

   /** Stops playing and waits until the sound device is closed. */
   public void stop() {
      playing = false;
      if (thread != null) {
         line.flush();
         try {
            thread.join();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         thread = null;
      }
   }
}
