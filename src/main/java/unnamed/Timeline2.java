package unnamed;

import java.util.LinkedList;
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
   /**
    * Frames per chunk: 1024 frames are 4096 bytes, about 23 ms at 44.1 kHz.
    */
   private static final int CHUNK = 1024;

   private final Track2[] tracks;
   /** The buffer settings; playing uses the play ones. */
   private final Preferences2 buffers = new Preferences2();
   private volatile boolean playing;
   SourceDataLine line;
   private Thread thread;
   private Thread reader;
   private double from;
   /** The levels of each chunk mixed, oldest first: its time, then left and right of each track. */
   private final LinkedList<double[]> frames = new LinkedList<double[]>();
   private double[] frame;

   public Timeline2(int count) {
      tracks = new Track2[count];
      for (int i = 0; i < count; i++) {
         tracks[i] = new Track2();
         // All tracks share one array, so a side chain can key off any row.
         tracks[i].mixer = tracks;
      }
   }

   public Track2 getTrack(int index) {
      return tracks[index];
   }

   /** Puts the files of each track's reopened blocks back in the mix, as the project state holds them. */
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
      return chunk(time, CHUNK);
   }

   /** A buffer for one chunk of the mix of the given frames at the given time. */
   static AudioBuffer chunk(double time, int frames) {
      AudioBuffer out = new AudioBuffer();
      out.allocate(frames * format.getFrameSize());
      out.frames = frames;
      out.duration = frames / (double) format.getSampleRate();
      // Snaps the time to a whole frame: 1.00001 s is frame 44100.441, so it becomes 1.0 s.
      out.time = Math.round(time * format.getSampleRate()) / (double) format.getSampleRate();
      return out;
   }

   /** Mixes the chunk at out.time into out; false when it would start after the last block ends. */
   boolean mix(AudioBuffer out) {
      double end = 0;
      for (Track2 track : tracks) {
         end = Math.max(end, track.getEnd());
      }
      // With no blocks, end stays 0 and nothing is mixed.
      if (out.time >= end) {
         return false;
      }
      double[] left = new double[out.frames];
      double[] right = new double[out.frames];
      double[] levels = new double[1 + 2 * tracks.length];
      levels[0] = out.time;
      for (int t = 0; t < tracks.length; t++) {
         double[] l = new double[out.frames];
         double[] r = new double[out.frames];
         tracks[t].mix16(out.time, out.frames, l, r);
         for (int i = 0; i < out.frames; i++) {
            left[i] += l[i];
            right[i] += r[i];
            // The per-track peak of the chunk, capped at 1. The sums themselves may exceed 1, and
            // put16 clips them.
            levels[1 + 2 * t] = Math.max(levels[1 + 2 * t], Math.min(1, Math.abs(l[i])));
            levels[2 + 2 * t] = Math.max(levels[2 + 2 * t], Math.min(1, Math.abs(r[i])));
         }
      }
      synchronized (this) {
         frames.add(levels);
         // Caps the backlog when nothing takes levels through nextFrame.
         if (frames.size() > 1000) {
            frames.removeFirst();
         }
      }
      for (int i = 0; i < out.frames; i++) {
         // Four bytes per frame: left then right, each 16-bit little-endian.
         Track2.put16(out.data, 4 * i, left[i]);
         Track2.put16(out.data, 4 * i + 2, right[i]);
      }
      return true;
   }

   /** Starts playing the mix from the given time. */
   public void play(double from) throws LineUnavailableException {
      // Stops any run first, so two runs never share the line.
      stop();
      line = AudioSystem.getSourceDataLine(format);
      line.open(format, buffers.playAudioSize);
      line.start();
      for (Track2 track : tracks) {
         track.reset();
      }
      final SourceDataLine out = line;
      // Chunk frames come from the byte setting: 8192 bytes are 2048 frames.
      final AudioBuffer buffer = chunk(from, buffers.playBufferSize / format.getFrameSize());
      // The queue's capacity bounds how many chunks the reader mixes ahead.
      final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(buffers.playBuffers);
      this.from = from;
      synchronized (this) {
         frames.clear();
      }
      playing = true;
      // The reader mixes from the disk into the queue, the other thread writes the queue to the
      // device; an empty chunk ends the mix.
      reader = new Thread(() -> {
         try {
            while (playing && mix(buffer)) {
               // A copy, because buffer is refilled for the next chunk while this one waits.
               queue.put(buffer.data.clone());
               buffer.time += buffer.duration;
            }
            // The empty chunk ends the writer's loop; an interrupted reader puts none.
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
         // Drains only after a natural end; after stop() the queued sound is dropped rather than
         // waited for.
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
         // The interrupts wake threads blocked in put or take; flush discards sound still queued
         // in the line.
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

   /** Seconds of the session played so far. */
   public double getTime() {
      SourceDataLine out = line;
      // Frames played since open, over the rate: 88200 frames after playing from 10 s gives 12 s.
      return out == null ? from : from + out.getLongFramePosition() / (double) format.getSampleRate();
   }

   /**
    * Takes the levels of the next chunk mixed, if it plays at or before the given time; false
    * when there is none yet. Each chunk holds the levels of every track.
    */
   public synchronized boolean nextFrame(double seconds, int track) {
      // Levels are taken oldest first, and only once their chunk time is reached; a caller that
      // falls behind gets one chunk per call.
      if (frames.isEmpty() || frames.getFirst()[0] > seconds) {
         return false;
      }
      frame = frames.removeFirst();
      return true;
   }

   public int getBitsPerSample() {
      return format.getSampleSizeInBits();
   }

   /** The highest left level of the track in the chunk nextFrame took, in sample steps. */
   public synchronized float getLeftLevel(int track) {
      // Needs an earlier nextFrame that returned true, since frame is null before that. A level of
      // 1 at 16 bits is 32767.
      return (float) (frame[1 + 2 * track] * ((1 << (getBitsPerSample() - 1)) - 1));
   }

   public synchronized float getRightLevel(int track) {
      return (float) (frame[2 + 2 * track] * ((1 << (getBitsPerSample() - 1)) - 1));
   }

   @Override
   public void applyBuffers(int playBuffers, int playBufferSize, int recordBuffers, int recordBufferSize, int playAudioSize,
         int recordAudioSize) {
      // Only the play settings are kept; they take effect from the next play().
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
