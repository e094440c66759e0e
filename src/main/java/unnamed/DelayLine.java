package unnamed;

/**
 * The recent past of one signal, for the delayed reads of the reverbs and the flanger: read the
 * delayed values first, then put the new one.
 */
final class DelayLine {

   private final float[] ring;
   private int next;

   DelayLine(int capacity) {
      ring = new float[capacity + 1];
   }

   /** The value put the given number of puts ago, 1 being the last one; at most the capacity. */
   float get(int delay) {
      int i = next - Math.min(delay, ring.length - 1);
      return ring[i < 0 ? i + ring.length : i];
   }

   /** The value between two whole delays, by a straight line. */
   float get(double delay) {
      int whole = (int) delay;
      float part = (float) (delay - whole);
      return get(whole) * (1 - part) + get(whole + 1) * part;
   }

   void put(float value) {
      ring[next] = value;
      next = (next + 1) % ring.length;
   }
}
