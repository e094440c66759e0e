package unnamed;

/**
 * Told after ChangeCallback when an effect's title changes.
 */
public interface CloseCallback {

   void onClose();
}
