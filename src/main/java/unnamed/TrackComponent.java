package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * An envelope strip of a track row: it draws its envelope over the seconds the row's blocks span,
 * and the row's WaveLayout sizes it by that span.
 */
public class TrackComponent extends JComponent {

   /**
    * Null when the track has no such envelope. Then getCurve returns null, and only update is
    * meant to reach the strip.
    */
   private final Envelope envelope;
   private Rectangle2D span;

   public TrackComponent(Envelope envelope) {
      this.envelope = envelope;
   }

   /** The seconds the strip covers (its width), or null before the first update. */
   public Rectangle2D getSpan() {
      return span;
   }

   /** The curve to update when the row's time span changes, or null without an envelope. */
   public TrackComponent getCurve() {
      return envelope == null ? null : this;
   }

   public void update(double seconds) {
      // The span is seconds wide and 1 high. Only its width measures the row's blocks.
      span = new Rectangle2D.Double(0, 0, seconds, 1);
      // revalidate lets the row's WaveLayout resize the strip to the new span.
      revalidate();
      repaint();
   }

   @Override
   protected void paintComponent(Graphics g) {
      g.setColor(Color.orange);
      // h is the last pixel row, so a value of 1 draws at y 0 and a value of 0 at the bottom row.
      int h = getHeight() - 1;
      for (int x = 1; x < getWidth(); x++) {
         // Neighbouring columns are joined by a line. Column x stands for x / pixelScale seconds.
         double a = envelope.valueAt((x - 1) / LayoutMetrics.pixelScale);
         double b = envelope.valueAt(x / LayoutMetrics.pixelScale);
         g.drawLine(x - 1, (int) (h * (1 - a)), x, (int) (h * (1 - b)));
      }
   }
}
