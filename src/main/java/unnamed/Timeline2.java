package unnamed;

import java.util.concurrent.ArrayBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The mixer engine of the multitrack window: one Track2 per track row. Play mixes the tracks chunk
 * by chunk and writes the mix to the sound device until the last block ends or stop(). Each chunk
 * is a disk buffer of the buffer settings; up to their number are mixed ahead of the device.
 */
public final class Timeline2 implements BufferListener {

   /** The format of the mix: 44.1 kHz, 16-bit, stereo. */
   public static final AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);

   private final Track2[] tracks;
   /** The buffer settings; playing uses the play ones. */
   private final Preferences2 buffers = new Preferences2();
   private volatile boolean playing;
   SourceDataLine line;
   private Thread thread;
   private Thread reader;

   public Timeline2(int count) {
      tracks = new Track2[count];
      for (int i = 0; i < count; i++) {
         tracks[i] = new Track2();
      }
   }

   public Track2 getTrack(int index) {
      return tracks[index];
   }

   public boolean isPlaying() {
      return playing;
   }

   /** A buffer for one chunk of the mix of the given frames at the given time. */
   static AudioBuffer chunk(double time, int frames) {
      AudioBuffer out = new AudioBuffer();
      out.allocate(frames * format.getFrameSize());
      out.frames = frames;
      out.duration = frames / (double) format.getSampleRate();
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
      line.open(format, buffers.playAudioSize);
      line.start();
      for (Track2 track : tracks) {
         track.reset();
      }
      final SourceDataLine out = line;
      final AudioBuffer buffer = chunk(from, buffers.playBufferSize / format.getFrameSize());
      final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(buffers.playBuffers);
      playing = true;
      // The reader mixes from the disk into the queue, the other thread writes the queue to the
      // device; an empty chunk ends the mix.
      reader = new Thread(() -> {
         try {
            while (playing && mix(buffer)) {
               queue.put(buffer.data.clone());
               buffer.time += buffer.duration;
            }
            queue.put(new byte[0]);
         } catch (InterruptedException e) {
         }
      });
      thread = new Thread(() -> {
         try {
            for (byte[] data = queue.take(); playing && data.length > 0; data = queue.take()) {
               out.write(data, 0, data.length);
            }
         } catch (InterruptedException e) {
         }
         if (playing) {
            out.drain();
         }
         out.close();
         playing = false;
      });
      reader.setDaemon(true);
      thread.setDaemon(true);
      reader.start();
      thread.start();
   }

   /** Stops playing and waits until the sound device is closed. */
   public void stop() {
      playing = false;
      if (thread != null) {
         reader.interrupt();
         thread.interrupt();
         line.flush();
         try {
            reader.join();
            thread.join();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         thread = null;
      }
   }

   @Override
   public void applyBuffers(int playBuffers, int playBufferSize, int recordBuffers, int recordBufferSize, int playAudioSize,
         int recordAudioSize) {
      buffers.playBuffers = playBuffers;
      buffers.playBufferSize = playBufferSize;
      buffers.playAudioSize = playAudioSize;
   }

   @Override
   public boolean write(DataStream stream) {
      return buffers.write(stream);
   }

   @Override
   public boolean read(DataStream stream) {
      return buffers.read(stream);
   }
}
