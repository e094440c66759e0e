package unnamed;

/**
 * A channel the Pan dialog sets: -1 is hard left, 0 the centre, 1 hard right.
 */
public interface PannableChannel {
   /**
    * Nothing in this interface enforces the -1..1 range on the value.
    */
   void setPan(float pan);
}
