package unnamed;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * The wave of an editor document (Project.getTrack()): a wave block with the time the editor plays
 * it from, its volume, its reversed, muted and looped switches, and the overview of its peaks that
 * the display draws, read from the file on a thread of its own.
 */
public class LoadedWave extends AudioInput {

   /** Frames summed up in one value of the overview. */
   static final int BLOCK = 256;

   boolean reversed;
   boolean muted;
   boolean looped;
   private double start;
   private double volume = 1.0;
   private volatile float[] peaks = new float[0];
   private volatile boolean busy;

   /** Seconds into the wave where Play starts. */
   public double getStart() {
      return start;
   }

   public void setStart(double seconds) {
      start = seconds;
   }

   public double getVolume() {
      return volume;
   }

   public void setVolume(double volume) {
      this.volume = volume;
   }

   public boolean isReversed() {
      return reversed;
   }

   public boolean isMuted() {
      return muted;
   }

   public boolean isLooped() {
      return looped;
   }

   /** Plays only the given seconds of the file. */
   public void setLength(double seconds) {
      AudioFormat format = getDocument().getFormat();
      // The length is seconds × getRate × sample rate, rounded to frames, then converted to bytes.
      // For example, 2 s with getRate 1.0 at 44100 Hz and 4-byte frames gives 352800.
      getDocument().setLength(Math.round(seconds * getRate() * format.getSampleRate()) * format.getFrameSize());
   }

   /** True while the overview is still being read. */
   public boolean isBusy() {
      return busy;
   }

   /** The highest level, 0 to 1, of each BLOCK frames of the wave. */
   public float[] getPeaks() {
      return peaks;
   }

   /**
    * Reads the overview of the wave through a handle of its own, so that playing is not disturbed,
    * and has the display drawn when it is done.
    */
   void readOverview(final Refreshable display) {
      busy = true;
      final String path = getDocument().getPath();
      // The overview is read on a separate thread so that the caller does not wait while the whole
      // file is read.
      Thread thread = new Thread(() -> {
         float[] levels = new float[0];
         try {
            // This opens a handle of its own; the document's handle and position are left alone.
            AudioDocument file = new AudioDocument(path, "r", false, null);
            AudioFormat format = file.getFormat();
            int size = format.getFrameSize();
            int bytes = format.getSampleSizeInBits() / 8;
            // This rounds up, so a last partial block still gets a value: 1000 frames give 4
            // blocks.
            levels = new float[(int) ((file.length() / size + BLOCK - 1) / BLOCK)];
            byte[] data = new byte[BLOCK * size];
            file.seek(file.getOffset());
            for (int b = 0; b < levels.length; b++) {
               // The last block reads only what remains of the file.
               int n = file.read(data, 0, (int) Math.min(data.length, file.length() - (long) b * data.length));
               // Every sample of every channel counts toward the block's peak.
               for (int at = 0; at + bytes <= n; at += bytes) {
                  levels[b] = Math.max(levels[b], (float) Math.abs(Track2.sample(data, at, format)));
               }
            }
            file.close();
         } catch (IOException e) {
            // The display stays empty.
         }
         // Peaks are published in one assignment after the loop, and busy is cleared after that.
         // So isBusy() returning false means the array is complete. On a read error, the values
         // filled so far are kept.
         peaks = levels;
         busy = false;
         // This runs on the reader thread, including after an error.
         display.refresh();
      });
      // As a daemon, the thread does not keep the program running at exit.
      thread.setDaemon(true);
      thread.start();
   }
}
