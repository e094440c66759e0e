package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The marker ruler above the track rows: a scale of seconds scrolled along with the rows, and the
 * session's Markers, laid out by TimelineLayout.
 */
public class Timeline extends JPanel {

   /** The seconds scrolled off to the left. */
   double scrollX;
   /** The session's markers; the Markers dialog edits copies of them, which replace them on OK. */
   Vector markers = new Vector();
   /** On each marker: a drag moves it along the ruler, a double click opens its properties. */
   final MouseAdapter markerMouse = new MouseAdapter() {
      private int dragStart;
      private double dragFrom;

      @Override
      public void mousePressed(MouseEvent e) {
         Marker marker = (Marker) e.getSource();
         dragStart = marker.getX() + e.getX();
         dragFrom = marker.getTime();
      }

      @Override
      public void mouseDragged(MouseEvent e) {
         Marker marker = (Marker) e.getSource();
         marker.setTime(Math.max(0, dragFrom + (marker.getX() + e.getX() - dragStart) / LayoutMetrics.pixelScale));
         revalidate();
         repaint();
      }

      @Override
      public void mouseClicked(MouseEvent e) {
         if (e.getClickCount() == 2) {
            Marker marker = (Marker) e.getSource();
            MarkerPropertiesDialog properties = new MarkerPropertiesDialog();
            properties.setTime(marker.getTime());
            properties.setComment(marker.getComment());
            properties.setModal(true);
            properties.setLocationRelativeTo(AppContext.frame);
            properties.setVisible(true);
            if (properties.isConfirmed()) {
               marker.setTime(properties.getTime());
               marker.setComment(properties.getComment());
               revalidate();
               repaint();
            }
         }
      }
   };

   public Timeline() {
      setLayout(new TimelineLayout(this, false));
   }

   /** Markers…: the Markers dialog on the ruler's markers, which the ruler then shows. */
   void editMarkers() {
      MarkersDialog dialog = new MarkersDialog(markers, markerMouse, markerMouse);
      dialog.setModal(true);
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
      if (dialog.isConfirmed()) {
         markers = dialog.getMarkers();
      }
      removeAll();
      for (Object marker : markers) {
         add((Marker) marker);
      }
      revalidate();
      repaint();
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
