package unnamed;

import javax.swing.JComponent;

/**
 * A marker on the ruler at a time of the session.
 */
public class Marker extends JComponent {

   private double time;

   /** The marker's time in seconds. */
   public double getTime() {
      return time;
   }

   public void setTime(double seconds) {
      time = seconds;
   }
}
