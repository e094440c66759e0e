/*
 * Draws a schematic reverb response for the shared settings on black: yellow axes with end ticks
 * and labels, and a red direct-sound line at the left. It then draws two reflection spikes whose
 * positions come from the room length and whose heights come from the room width. After each
 * spike, vertical lines shrink by the decay factor until they fall below one thousandth or reach
 * their bound. The settings are read on every paint, so each repaint reflects their current
 * values.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/*
 * 
 * This class defines the panel which displays current reverb curve.
 * 
 * 
 */

final class ReverbCurvePanel extends JPanel {
  
  /*
   * Data members.
   */
  
  private ReverbSettings settings;
  
  
  public ReverbCurvePanel(ReverbSettings settings) {
    
    super();
    this.settings = settings;
    setBackground(Color.black);
    setToolTipText("Show current mike position");
    
  }
  
  
  /*
   * The following method is called to display on the screen the panel
   * contents.
   */
  
  @Override
  public final void paintComponent(Graphics g) {
    
    Rectangle r;
    
    r = this.getBounds();
    
    g.setColor(Color.black);
    g.fillRect(0, 0, r.width, r.height);
    
    g.setColor(Color.yellow);
    g.drawLine(15, r.height-10, r.width-15, r.height-10);
    g.drawLine(15, r.height-12, 15, r.height-8);
    g.drawLine(r.width-15, r.height-12, r.width-15, r.height-8);
    g.drawLine(r.width-10, 15, r.width-10, r.height-15);
    g.drawLine(r.width-12, 15, r.width-8, 15);
    g.drawLine(r.width-12, r.height-15, r.width-8, r.height-15);
    g.drawLine(10, 15, 10, r.height-15);
    g.drawLine(8, 15, 12, 15);
    g.drawLine(8, r.height-15, 12, r.height-15);
    g.drawLine(15, 10, r.width-15, 10);
    g.drawLine(15, 8, 15, 12);
    g.drawLine(r.width-15, 8, r.width-15, 12);
    g.setFont(Fonts.tickFont());
    g.drawString("1 sec", r.width-45, r.height-20);
    g.drawString("Amplitude", 15, 30);
    g.setColor(Color.red);
    // The plot spans x from 30 to width minus 45 and y from height minus 35 up to 45; this red
    // line marks time zero at full height.
    g.drawLine(30, 45, 30, r.height-35);
    g.setColor(Color.yellow);
    
    int i;
    int i1;
    int i2;
    float length;
    float sigma;
    
    // Both spike positions are fractions of the plot width: sigma is sqrt(3L/7) times 0.6/300, and
    // the second is sqrt(7L/3) times 1.4/300. For a room length of 300 and a width of 400, the
    // fractions are about 0.0227 and 0.123 of 325 pixels, placing the spikes near x 37 and 70.
    length = (float)Math.sqrt(7.0f * settings.reverb.getRoomLength()/3.0f);
    sigma = (float)Math.sqrt(3.0f*settings.reverb.getRoomLength()/7.0f) *
            2.0f * 0.3f / 300.0f;
    
    i2 = (int)(30 +
               (r.width-45-30) * (sigma));
    
    // Room width scales the height as a fraction of the plot, so a value of 1 reaches the top at y
    // 45.
    g.drawLine(i2, (int)(r.height-35 -
                         (r.height-35-45) * settings.reverb.getRoomWidth()),
               i2, r.height-35);
    
    i1 = (int)(30 + (r.width-45-30) *
               (length * 2.0f * 0.7f / 300.0f));
    
    settings.reverb.getRoomWidth();
    settings.reverb.getDecay();
    
    for (i = i2 + 1; i < i1; i++) {
      
      float f;
      
      // The exponent grows by one every 0.025 of width minus 80 pixels, which is 8 pixels at width
      // 400. With a decay of 0.5, f reaches 0.5^10, just under 0.001, after 80 pixels, and the
      // loop stops after drawing that line.
      f = (float)Math.pow(settings.reverb.getDecay(), (float)(i - i2) /
                          (r.width-35-45)/0.025);
      
      g.drawLine(i, (int)(r.height-35 -
                          settings.reverb.getRoomWidth() *
                          (r.height-35-45) * f),
                 i, r.height-35);
      
      if (f < 0.001)
        break;
      
    }
    
    g.drawLine(i1, (int)(r.height-35 -
                         (r.height-35-45) * settings.reverb.getRoomWidth()),
               i1, r.height-35);
    
    settings.reverb.getRoomWidth();
    settings.reverb.getDecay();
    
    // The second tail restarts the decay from full height at the second spike and runs until f
    // drops below 0.001 or 30 pixels from the right edge.
    for (i = i1 + 1; i < r.width-30; i++) {
      
      float f;
      
      f = (float)Math.pow(settings.reverb.getDecay(), (float)(i - i1) /
                          (r.width-35-45)/0.025);
      
      g.drawLine(i, (int)(r.height-35 -
                          settings.reverb.getRoomWidth() *
                          (r.height-35-45) * f),
                 i, r.height-35);
      
      if (f < 0.001)
        break;
      
    }
    
  }
  
}
