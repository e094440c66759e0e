package unnamed;

/**
 * The user's display setting: when set, labels keep the look-and-feel's colours instead of white
 * text on the dark look.
 */
public final class Settings {

   /**
    * Read by each slider label's constructor, so labels already built keep their colour.
    */
   public static boolean highContrast = false;

   private Settings() {
   }
}
