/*
 * Paints the loaded wave as one vertical peak bar per pixel column. It then draws an orange line
 * at the wave's start time and, during playback, a white line at the timeline's time. Both lines
 * use the same pixels-per-time scale.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The display of an editor document: the peaks of its wave across the window, the time Play
 * starts from, and where it plays while it plays.
 */
public class WaveView extends JComponent implements Refreshable {

   private final Project document;

   public WaveView(Project document) {
      this.document = document;
      setPreferredSize(new Dimension(600, 160));
   }

   @Override
   public void refresh() {
      repaint();
   }

   @Override
   protected void paintComponent(Graphics g) {
      int w = getWidth();
      int h = getHeight();
      g.setColor(new Color(30, 33, 36));
      g.fillRect(0, 0, w, h);
      LoadedWave wave = document.getTrack();
      // A length of zero or less ends painting here, which also keeps the scale below from
      // dividing by it.
      if (!document.isLoaded() || wave == null || wave.getLength() <= 0) {
         return;
      }
      float[] peaks = wave.getPeaks();
      g.setColor(new Color(90, 150, 200));
      for (int x = 0; x < w && peaks.length > 0; x++) {
         float peak = 0;
         // Column x takes the peaks from x*n/w up to (x+1)*n/w, always at least one. With n=1000
         // and w=600, column 1 takes peaks 1 and 2; with n=300, columns 0 and 1 both take peak 0.
         for (int i = x * peaks.length / w; i < Math.max(x * peaks.length / w + 1, (x + 1) * peaks.length / w) && i < peaks.length; i++) {
            peak = Math.max(peak, peaks[i]);
         }
         int half = Math.round(peak * (h / 2 - 1));
         g.drawLine(x, h / 2 - half, x, h / 2 + half);
      }
      double scale = w / wave.getLength();
      g.setColor(Color.orange);
      g.drawLine((int) (wave.getStart() * scale), 0, (int) (wave.getStart() * scale), h);
      if (document.timeline.isPlaying()) {
         g.setColor(Color.white);
         g.drawLine((int) (document.timeline.getTime() * scale), 0, (int) (document.timeline.getTime() * scale), h);
      }
   }
}
