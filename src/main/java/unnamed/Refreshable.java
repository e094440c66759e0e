package unnamed;

/**
 * Something that shows an effect's settings and shows them again after they change.
 */
public interface Refreshable {

   /**
    * Called after the effect's settings change, as when they have been read back from a stream.
    */
   void refresh();
}
