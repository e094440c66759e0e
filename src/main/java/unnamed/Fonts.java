package unnamed;

import java.awt.Font;

/**
 * The fonts of the program: dialog text, the small text of slider ticks, scales and lists, and
 * track titles.
 */
public final class Fonts {

   /**
    * These are shared instances: every call returns the same Font object.
    */
   private static final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);
   /**
    * This is two points smaller, for slider ticks, scales and lists.
    */
   private static final Font tickFont = new Font("Dialog", Font.PLAIN, 10);
   private static final Font titleFont = new Font("Dialog", Font.BOLD, 12);

   private Fonts() {
   }

   public static Font getDefaultFont() {
      return defaultFont;
   }

   public static Font tickFont() {
      return tickFont;
   }

   public static Font title() {
      return titleFont;
   }
}
