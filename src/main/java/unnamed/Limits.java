package unnamed;

/**
 * Fixed sizes of the program.
 */
public final class Limits {

   /** The number of track rows of the multitrack window. */
   public static final int trackCount = 8;

   /**
    * The class holds only constants and is never instantiated.
    */
   private Limits() {
   }
}
