package unnamed;

import java.io.File;

/**
 * Text helpers for times and file names.
 */
public final class FirDesign {

   private FirDesign() {
   }

   /** A time in seconds as minutes:seconds.milliseconds. */
   public static String formatTime(double seconds) {
      long ms = Math.round(seconds * 1000);
      return String.format("%d:%02d.%03d", ms / 60000, (ms / 1000) % 60, ms % 1000);
   }

   /** A new, unused file path beside the given one: "dir/name.wav" gives "dir/name-1.wav", then -2… */
   public static String tempName(String path) {
      int dot = path.lastIndexOf('.');
      if (dot <= path.lastIndexOf(File.separatorChar)) {
         dot = path.length();
      }
      String path2;
      int n = 1;
      do {
         path2 = path.substring(0, dot) + "-" + n++ + path.substring(dot);
      } while (new File(path2).exists());
      return path2;
   }
}
