package unnamed;

/**
 * Static helpers shared by the whole program.
 */
public final class MathUtil {

   private MathUtil() {
   }

   /** Rounds a value to the given number of decimals. */
   public static double round(double value, int decimals) {
      double scale = Math.pow(10, decimals);
      return Math.round(value * scale) / scale;
   }

   /** The text shown for a message key; the key itself, as the program has no other texts. */
   public static String localize(String key) {
      return key;
   }

   /** A message with its prefix. */
   public static String join(String prefix, String message) {
      return message == null ? prefix : prefix + message;
   }
}
