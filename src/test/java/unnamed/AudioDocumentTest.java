/*
 * Checks AudioDocument and AudioInput against real WAV files in a temporary folder. Each sample
 * layout, mono and stereo, is written and read back byte for byte with its format and duration,
 * and Java Sound's own reader must read it too. A RIFF file that is not a wave and a missing file
 * are not opened, and a 32-bit integer file is refused with an IOException rather than read as
 * float.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioDocumentTest {

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   @Test
   public void everySampleSizeReadsBackTheSameSamplesAndFormat() throws Exception {
      // A fixed seed gives the same samples on every run, so a failing format can be repeated.
      Random random = new Random(4);
      for (int channels = 1; channels <= 2; channels++) {
         AudioFormat[] formats = {
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 22050f, 8, channels, channels, 22050f, false),
            new AudioFormat(44100f, 16, channels, true, false),
            new AudioFormat(48000f, 24, channels, true, false),
            new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 44100f, 32, channels, 4 * channels, 44100f, false)};
         for (AudioFormat format : formats) {
            // There are 301 frames, so 8-bit mono data has an odd byte count. The expected
            // duration is 301 / rate, for example 301 / 22050 ≈ 0.01365 s.
            byte[] samples = new byte[301 * format.getFrameSize()];
            random.nextBytes(samples);
            File file = dir.newFile();
            AudioDocument out = new AudioDocument(file.getPath(), "rw", true, format);
            out.write(samples, 0, samples.length);
            out.setLength(samples.length);
            assertTrue(out.finish());
            out.close();

            AudioDocument in = new AudioDocument(file.getPath(), "r", false, null);
            assertTrue(format + " read as " + in.getFormat(), format.matches(in.getFormat()));
            assertEquals(format.getEncoding(), in.getFormat().getEncoding());
            assertEquals(301.0 / format.getSampleRate(), in.getDuration(), 1e-9);
            byte[] back = new byte[(int) in.length()];
            // Reading starts at getOffset, where the samples begin, and in.length() must equal the
            // sample bytes written for the arrays to match.
            in.seek(in.getOffset());
            in.read(back, 0, back.length);
            in.close();
            assertArrayEquals(samples, back);

            // Another program's reader takes the file as the same sound.
            AudioInputStream other = AudioSystem.getAudioInputStream(file);
            assertTrue(format.matches(other.getFormat()));
            assertArrayEquals(samples, other.readAllBytes());
            other.close();
         }
      }
   }

   @Test
   public void aFileThatIsNoWaveIsNotOpened() throws Exception {
      File file = dir.newFile("notes.wav");
      try (FileOutputStream out = new FileOutputStream(file)) {
         // A RIFF header whose form type is AVI rather than WAVE.
         out.write("RIFF\0\0\0\0AVI LIST".getBytes("US-ASCII"));
      }
      assertFalse(new AudioInput().open(file, -1.0f, -1));
      // A file that does not exist gives false rather than an exception.
      assertFalse(new AudioInput().open(new File(dir.getRoot(), "missing.wav"), -1.0f, -1));
   }

   @Test
   public void a32BitIntegerFileIsRefusedNotReadAsFloat() throws Exception {
      File file = dir.newFile("int32.wav");
      AudioFormat format = new AudioFormat(44100f, 32, 1, true, false);
      // Java Sound writes 100 silent mono frames of 4 bytes each as a 32-bit signed integer WAV.
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[400]), format, 100),
            AudioFileFormat.Type.WAVE, file);
      try {
         new AudioDocument(file.getPath(), "r", false, null).close();
         fail("a 32-bit integer file was read as float");
      } catch (IOException e) {
         assertTrue(e.getMessage(), e.getMessage().endsWith("unsupported sample format"));
      }
      assertFalse(new AudioInput().open(file, -1.0f, -1));
   }
}
