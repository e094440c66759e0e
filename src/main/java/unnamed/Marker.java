package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A marker on the ruler at a time of the session, with a comment: a 12×12 flag that TimelineLayout
 * centres on its time.
 */
public class Marker extends JComponent {

   private double time;
   private String comment = "";

   /** The marker's time in seconds. */
   public double getTime() {
      return time;
   }

   public void setTime(double seconds) {
      time = seconds;
   }

   public String getComment() {
      return comment;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   @Override
   protected void paintComponent(Graphics g) {
      g.setColor(Color.yellow);
      // The flag is a downward triangle with its tip at x = 6, half of the 12 px width. That is
      // the point TimelineLayout centres on the time.
      g.fillPolygon(new int[] {0, 12, 6}, new int[] {0, 0, 12}, 3);
   }
}
