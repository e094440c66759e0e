package unnamed;

/**
 * Message texts shared by several classes.
 */
public final class Messages {

   /**
    * Shared text for rejecting a null settings argument.
    */
   public static final String nullSettings = "The settings must not be null";

   /**
    * No instances; the class holds only constants.
    */
   private Messages() {
   }
}
