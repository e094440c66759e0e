package unnamed;

/**
 * Sizes used to lay out tracks, the ruler and the mixer strip.
 */
public final class LayoutMetrics {

   /** Pixels per second of the track rows and the ruler. */
   public static double pixelScale = 20;
   /** Pixels per second of the ruler when its alternate scale is on. */
   public static double alternatePixelScale = 5;
   /**
    * These heights are in pixels. They are not final, so a change here affects every layout made
    * after it.
    */
   public static int trackHeight = 64;
   public static int headerHeight = 24;
   public static int borderHeight = 8;

   private LayoutMetrics() {
   }
}
