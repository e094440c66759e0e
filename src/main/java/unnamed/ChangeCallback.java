package unnamed;

/**
 * Told right after an effect's title changes, so that the lists that show it are refreshed.
 */
public interface ChangeCallback {

   /**
    * Runs after the new title is set, so it can read it.
    */
   void onChange();
}
