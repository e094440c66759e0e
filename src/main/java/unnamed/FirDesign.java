package unnamed;

/**
 * Text helpers for times.
 */
public final class FirDesign {

   private FirDesign() {
   }

   /** A time in seconds as minutes:seconds.milliseconds. */
   public static String formatTime(double seconds) {
      long ms = Math.round(seconds * 1000);
      return String.format("%d:%02d.%03d", ms / 60000, (ms / 1000) % 60, ms % 1000);
   }
}
