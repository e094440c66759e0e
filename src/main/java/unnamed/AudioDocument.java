package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;

/**
 * A RIFF WAV file (PCM 8-bit unsigned, 16 or 24-bit signed little-endian, or 32-bit float; one or
 * two channels), read and written in place, and where and how fast a wave block plays it.
 */
public final class AudioDocument {

   /**
    * Bytes of the canonical header that finish() writes: RIFF, fmt and data chunk headers.
    */
   private static final int HEADER = 44;

   private final String path;
   private final RandomAccessFile file;
   private AudioFormat format;
   /** Where the samples start in the file. */
   private long offset;
   /** Bytes of samples; finish() writes it into the header. */
   private long length;
   private double startTime;
   private double rate = 1.0;
   private double volume = 1.0;

   /**
    * Opens a wave file. With create, the file starts empty in the given format and the samples
    * written go after the header, which finish() writes; without, the file's header is read.
    */
   public AudioDocument(String path, String mode, boolean create, AudioFormat format) throws IOException {
      this.path = path;
      // mode is passed to RandomAccessFile as is: "r" only reads, "rw" also writes.
      file = new RandomAccessFile(path, mode);
      if (create) {
         this.format = format;
         // With create, an existing file at path is cut to nothing.
         file.setLength(0);
         offset = HEADER;
         file.seek(offset);
      } else {
         try {
            readHeader();
         } catch (IOException e) {
            // A file that fails to parse is closed before the error goes on, so no handle is left
            // open.
            file.close();
            throw e;
         }
      }
   }

   private int readLittle(int bytes) throws IOException {
      int v = 0;
      for (int i = 0; i < bytes; i++) {
         // Bytes come least significant first; readUnsignedByte keeps each byte from being
         // sign-extended. Example: 0x34, 0x12 gives 0x1234.
         v |= file.readUnsignedByte() << (8 * i);
      }
      return v;
   }

   private String readId() throws IOException {
      byte[] id = new byte[4];
      file.readFully(id);
      return new String(id, "US-ASCII");
   }

   private void readHeader() throws IOException {
      if (!readId().equals("RIFF")) {
         throw new IOException(path + " is not a wave file");
      }
      // The RIFF size is skipped; chunk sizes and the file's length are used instead.
      readLittle(4);
      if (!readId().equals("WAVE")) {
         throw new IOException(path + " is not a wave file");
      }
      // Reads chunks until both fmt and data are found. A file lacking either runs into the end,
      // and the read throws EOFException.
      while (format == null || offset == 0) {
         String id = readId();
         // Masked to read the 32-bit size as unsigned, so sizes of 2^31 and more stay positive.
         long size = readLittle(4) & 0xffffffffL;
         // Chunks are padded to an even size: a 5-byte chunk takes 6 bytes.
         long next = file.getFilePointer() + size + (size & 1);
         if (id.equals("fmt ")) {
            int tag = readLittle(2);
            int channels = readLittle(2);
            float sampleRate = readLittle(4);
            // Skips the byte rate (4 bytes) and block align (2 bytes); both are derived from the
            // other fields.
            readLittle(6);
            int bits = readLittle(2);
            // Tag 3 at 32 bits is float. 8 bits is always unsigned. 16 or 24 bits are signed only
            // when the tag is not 3. Anything else, such as 32-bit integer, is refused.
            if (bits == 32 && tag == 3) {
               format = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, sampleRate, 32, channels, 4 * channels, sampleRate, false);
            } else if (bits == 8) {
               format = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, sampleRate, 8, channels, channels, sampleRate, false);
            } else if ((bits == 16 || bits == 24) && tag != 3) {
               format = new AudioFormat(sampleRate, bits, channels, true, false);
            } else {
               throw new IOException(path + ": unsupported sample format");
            }
         } else if (id.equals("data")) {
            offset = file.getFilePointer();
            // Capped to the bytes the file really holds, for a file cut short or whose data size
            // was never finished.
            length = Math.min(size, file.length() - offset);
         }
         file.seek(next);
      }
      // Leaves the position at the first sample for the reads that follow.
      file.seek(offset);
   }

   private void writeLittle(int value, int bytes) throws IOException {
      for (int i = 0; i < bytes; i++) {
         // write(int) keeps only the low 8 bits, so each shift emits the next byte, low first.
         file.write(value >> (8 * i));
      }
   }

   /** Writes the header for the current format and length; false when it cannot be written. */
   public boolean finish() {
      try {
         // The position is saved and restored so that writing samples carries on where it was.
         long position = file.getFilePointer();
         int frameSize = format.getFrameSize();
         file.seek(0);
         file.writeBytes("RIFF");
         // 36 = 4 ("WAVE") + 24 (fmt chunk with its header) + 8 (data chunk header).
         writeLittle((int) (36 + length), 4);
         file.writeBytes("WAVEfmt ");
         writeLittle(16, 4);
         // Format tag 3 marks float; 1 marks integer PCM.
         writeLittle(format.getEncoding() == AudioFormat.Encoding.PCM_FLOAT ? 3 : 1, 2);
         writeLittle(format.getChannels(), 2);
         writeLittle((int) format.getSampleRate(), 4);
         // Byte rate: 44100 Hz with 4-byte frames gives 176400.
         writeLittle((int) format.getSampleRate() * frameSize, 4);
         writeLittle(frameSize, 2);
         writeLittle(format.getSampleSizeInBits(), 2);
         file.writeBytes("data");
         writeLittle((int) length, 4);
         file.seek(position);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** True while the file is open for reading and writing. */
   public boolean isReadable() {
      return file.getChannel().isOpen();
   }

   /** Puts the file position at the start of the named chunk's contents; false when there is none. */
   public boolean prepare(String chunk) {
      try {
         // The first chunk starts after the 12 bytes of "RIFF", size and "WAVE".
         long at = 12;
         // Stops when fewer than 8 bytes are left for a chunk header.
         while (at + 8 <= file.length()) {
            file.seek(at);
            String id = readId();
            long size = readLittle(4) & 0xffffffffL;
            if (id.equals(chunk)) {
               // The position is now just past the chunk's 8-byte header.
               return true;
            }
            at += 8 + size + (size & 1);
         }
      } catch (IOException e) {
         return false;
      }
      return false;
   }

   public String getPath() {
      return path;
   }

   /** The file's name without its folder. */
   public String getName() {
      return new File(path).getName();
   }

   public AudioFormat getFormat() {
      return format;
   }

   /** The format of a file made with create, before the first finish(). */
   public void setFormat(AudioFormat format) {
      this.format = format;
   }

   /** Where the samples start in the file. */
   public long getOffset() {
      return offset;
   }

   /** Bytes of samples. */
   public long length() {
      return length;
   }

   public void setLength(long bytes) {
      length = bytes;
   }

   /** Seconds of sound in the file. */
   public double getDuration() {
      // length / frame size is integer division, so a partial frame is dropped. Example: 176400
      // bytes, 4-byte frames, 44100 Hz gives 1.0 s.
      return length / format.getFrameSize() / (double) format.getSampleRate();
   }

   public void seek(long position) throws IOException {
      file.seek(position);
   }

   public int read(byte[] buffer, int from, int count) throws IOException {
      return file.read(buffer, from, count);
   }

   public void write(byte[] buffer, int from, int count) throws IOException {
      file.write(buffer, from, count);
   }

   public void write(byte[] buffer) throws IOException {
      file.write(buffer);
   }

   /**
    * Copies the samples into out, a new file of the same format, and writes its header, telling
    * progress how far it got; false when it fails or is cancelled.
    */
   public boolean writeTo(AudioDocument out, ProgressDialog2 progress) {
      byte[] data = new byte[65536];
      // One step per 64 KiB chunk, plus one. Example: 100000 bytes gives 1 + 1 = 2.
      progress.setRange(0, (int) (length / data.length) + 1);
      try {
         for (long done = 0; done < length && !progress.isCancelled(); done += data.length) {
            file.seek(offset + done);
            // The last pass reads only the bytes that remain.
            int n = file.read(data, 0, (int) Math.min(data.length, length - done));
            out.write(data, 0, n);
            progress.setValue((int) (done / data.length));
         }
      } catch (IOException e) {
         return false;
      }
      // out's length is set before its header is written, so the header holds the copied size.
      out.setLength(length);
      // On Cancel the header is still written, but false is returned.
      return out.finish() && !progress.isCancelled();
   }

   public void close() throws IOException {
      file.close();
   }

   /** Where the block that plays this file starts, in seconds of the session. */
   public double getStartTime() {
      return startTime;
   }

   public void setStartTime(double seconds) {
      startTime = seconds;
   }

   /** The playback rate: 1 plays the file as it is, 2 twice as fast. */
   public double getRate() {
      return rate;
   }

   public void setRate(double rate) {
      this.rate = rate;
   }

   /** Where the block that plays this file ends, in seconds of the session. */
   public double getBlockEnd() {
      return startTime + getDuration() / rate;
   }

   /** The level the block plays this file at: 1 as it is. */
   public double getVolume() {
      return volume;
   }

   public void setVolume(double volume) {
      this.volume = volume;
   }

   /**
    * Writes this file's frames in reverse order into out, which is in the same format, and out's
    * header; false when a file cannot be read or written. Stops early on the progress's Cancel.
    */
   public boolean copyFrom(AudioDocument out, ProgressDialog2 progress) {
      int size = format.getFrameSize();
      long frames = length / size;
      byte[] frame = new byte[size];
      if (progress != null) {
         // Progress counts thousands of frames and is updated every 1000 frames.
         progress.setRange(0, (int) (frames / 1000));
      }
      try {
         // Walks from the last frame to the first, seeking to each frame in turn.
         for (long i = frames - 1; i >= 0 && (progress == null || !progress.isCancelled()); i--) {
            file.seek(offset + i * size);
            file.readFully(frame);
            out.write(frame);
            // out's length grows one frame at a time, so its header matches what was written even
            // after a Cancel.
            out.setLength(out.length() + size);
            if (progress != null && i % 1000 == 0) {
               progress.setValue((int) ((frames - i) / 1000));
            }
         }
      } catch (IOException e) {
         return false;
      }
      return out.finish();
   }

   /**
    * Writes this stereo file's left channel into left and its right channel into right, both mono
    * files of the same sample format, and their headers. Stops early on the progress's Cancel.
    */
   public boolean splitStereo(AudioDocument left, AudioDocument right, ProgressDialog2 progress) {
      int size = format.getFrameSize();
      // Each channel's sample is half a frame: a 4-byte 16-bit stereo frame gives 2 bytes per
      // side.
      int half = size / 2;
      long frames = length / size;
      byte[] frame = new byte[size];
      if (progress != null) {
         progress.setRange(0, (int) (frames / 1000));
      }
      try {
         // One seek only; the frames are read in order.
         file.seek(offset);
         for (long i = 0; i < frames && (progress == null || !progress.isCancelled()); i++) {
            file.readFully(frame);
            left.write(frame, 0, half);
            right.write(frame, half, half);
            left.setLength(left.length() + half);
            right.setLength(right.length() + half);
            if (progress != null && i % 1000 == 0) {
               progress.setValue((int) (i / 1000));
            }
         }
      } catch (IOException e) {
         return false;
      }
      return left.finish() && right.finish();
   }

   /**
    * Reads the file's frames from the session time buffer.time on into buffer.data, as many as it
    * holds (fewer at the file's end), and sets buffer.length to the bytes read. Only the spectrum's
    * call form is known (false, 0, 1, 1); the other arguments change nothing.
    */
   public void readInto(AudioBuffer buffer, boolean flag, int index, float left, float right) {
      int size = format.getFrameSize();
      // Session seconds become file bytes: the time past the block start, times the rate and
      // sample rate, gives a frame, times the frame size gives bytes. Example: time 3, start 1,
      // rate 1, 44100 Hz, 4-byte frames gives 88200 frames, 352800 bytes. A time before the block
      // start reads from 0.
      long from = Math.max(0, Math.round((buffer.time - startTime) * rate * format.getSampleRate())) * size;
      // Only whole frames that fit the buffer, capped at the bytes left. Example: 1000 bytes with
      // 6-byte frames gives 996; past the end gives 0.
      int count = (int) Math.max(0, Math.min(buffer.data.length / size * size, length - from));
      buffer.length = 0;
      try {
         file.seek(offset + from);
         file.readFully(buffer.data, 0, count);
         buffer.length = count;
      } catch (IOException e) {
         // Nothing read: length stays 0.
      }
   }
}
