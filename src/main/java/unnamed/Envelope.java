package unnamed;

import java.util.Map;
import java.util.TreeMap;

/**
 * A gain curve over time: points joined by straight lines, 1 where there is none.
 */
public class Envelope {

   private final TreeMap<Double, Double> points = new TreeMap<Double, Double>();

   public void copyFrom(Envelope other) {
      points.clear();
      points.putAll(other.points);
   }

   /** The gain factor at the given time. */
   public double valueAt(double seconds) {
      Map.Entry<Double, Double> before = points.floorEntry(seconds);
      Map.Entry<Double, Double> after = points.ceilingEntry(seconds);
      if (before == null && after == null) {
         return 1.0;
      }
      if (before == null) {
         return after.getValue();
      }
      if (after == null || after.getKey().equals(before.getKey())) {
         return before.getValue();
      }
      double f = (seconds - before.getKey()) / (after.getKey() - before.getKey());
      return before.getValue() + f * (after.getValue() - before.getValue());
   }
}
