package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The marker ruler above the track rows: a scale of seconds scrolled along with the rows, and the
 * session's Markers, laid out by TimelineLayout.
 */
public class Timeline extends JPanel {

   /** The seconds scrolled off to the left. */
   double scrollX;

   public Timeline() {
      setLayout(new TimelineLayout(this, false));
   }

   public double getScrollX() {
      return scrollX;
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      g.setColor(Color.lightGray);
      g.setFont(Fonts.tickFont());
      int h = getHeight();
      for (int s = (int) Math.ceil(scrollX); (s - scrollX) * LayoutMetrics.pixelScale < getWidth(); s++) {
         int x = (int) ((s - scrollX) * LayoutMetrics.pixelScale);
         if (s % 5 == 0) {
            g.drawLine(x, h - 8, x, h);
            g.drawString(String.format("%d:%02d", s / 60, s % 60), x + 2, h - 8);
         } else {
            g.drawLine(x, h - 3, x, h);
         }
      }
   }
}
