package unnamed;

/**
 * When set, labels keep the look-and-feel's colours instead of white text on the dark look.
 */
public final class DisplayFlags {

   public static boolean highContrast = false;

   private DisplayFlags() {
   }
}
