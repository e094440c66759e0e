package unnamed;

/**
 * A chunk of interleaved audio frames and where it lies on the session's timeline.
 */
public final class AudioBuffer {

   public byte[] data = new byte[0];
   /** The number of valid bytes. */
   public int length;
   /** Seconds of data[0] on the timeline. */
   public double time;
   /** Seconds the chunk covers. */
   public double duration;
   /** The number of frames the chunk holds. */
   public int frames;

   /**
    * The new array is zero-filled, and length counts all of it as valid.
    */
   public void allocate(int bytes) {
      data = new byte[bytes];
      length = bytes;
   }
}
