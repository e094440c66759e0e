/*
 * Shows the three equalizer bands of the shared reverb settings as text, one label per row, each
 * giving a gain and the frequency range it covers. The constructor lays out five labels and a
 * filler. Refresh reads the gains and frequencies from the reverb, sorts the bands by frequency
 * and writes each label. Range edges are the midpoints between neighboring sorted frequencies,
 * with 0 Hz and 22000 Hz as the outer bounds.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * 
 * This class defines the panel which displays equalization current values.
 * 
 * 
 */

final class EqualizerLabelsPanel extends JPanel {
  
  /*
   * Data members.
   */
  
  private JLabel labels[];
  /**
   * Working copies of the reverb's band gains and frequencies, refilled on each refresh and kept
   * index-aligned while sorting.
   */
  private float gains[];
  private float frequencies[];
  private ReverbSettings settings;
  
  
  public EqualizerLabelsPanel(ReverbSettings settings) {
    
    super();
    this.settings = settings;
    setToolTipText("Show current equalization");
    setBorder(BorderFactory.createLoweredBevelBorder());
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    
    // Five label rows are laid out, but refresh only ever writes the first three.
    labels = new JLabel[5];
    
    for (int i = 0; i < 5; i++) {
      
      labels[i] = new JLabel("");
      
      // White text is used unless either high contrast flag is set, in which case the label keeps
      // its default color.
      if (!DisplayFlags.highContrast && !Settings.highContrast)
        labels[i].setForeground(Color.white);
      
      labels[i].setFont(Fonts.getDefaultFont());
      constraints.gridx = 0;
      constraints.gridy = i;
      constraints.weightx = 1.0;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets.left = 5;
      gridbag.setConstraints(labels[i], constraints);
      add(labels[i]);
      
    }
    
    // The filler takes all the extra vertical weight, so the labels stay packed at the top.
    JPanel placeHolder = new JPanel();
    constraints.gridy = 5;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(placeHolder, constraints);
    add(placeHolder);
    
    gains = new float[3];
    frequencies = new float[3];
    
  }
  
  
  /*
   * This method refreshes the values displayed by equalizer labels' panel.
   */
  
  public final void refresh() {
    
    int i;
    
    for (i = 0; i < 3; i++)
      
      labels[i].setText("");
    
    for (i = 0; i < 3; i++) {
      
      gains[i] = settings.reverb.getGain(i);
      frequencies[i] = settings.reverb.getFrequency(i);
      
    }
    
    // Here swapped is true when a pass made no exchange, so the loop repeats until a full pass
    // over the three entries finds them in ascending frequency order.
    boolean swapped;
    swapped = false;
    
    // Bubble sort of the bands by frequency, keeping gains aligned.
    while (!swapped) {
      
      swapped = true;
      
      for (i = 0; i < 2; i++)
        
        if (frequencies[i] > frequencies[i+1]) {
          
          float temp;
          
          temp = frequencies[i];
          frequencies[i] = frequencies[i+1];
          frequencies[i+1] = temp;
          
          temp = gains[i];
          gains[i] = gains[i+1];
          gains[i+1] = temp;
          
          swapped = false;
          
        }
      
    }
    
    for (i = 0; i < 3; i++) {
      
      String gainText;
      String freqText;
      
      gainText = Float.toString(gains[i]);
      gainText += "dB at ";
      
      // The first band starts at 0 and the last ends at 22000, and inner edges are midpoints.
      // Frequencies 100, 1000 and 5000 give ranges of 0 to 550, 550 to 3000 and 3000 to 22000 Hz.
      // The int cast truncates fractional midpoints.
      if (i == 0)
        freqText = gainText + "0";
      else
        freqText = gainText +
                   Integer.toString((int)(frequencies[i-1] + 
                                          (frequencies[i] -
                                           frequencies[i-1])/2.0f));
      
      freqText += "Hz to ";
      
      if (i == 2)
        freqText += "22000";
      else
        freqText += Integer.toString((int)(frequencies[i] + 
                                           (frequencies[i+1] -
                                            frequencies[i])/2.0f));
      
      freqText += "Hz";
      
      labels[i].setText(freqText);
      
    }
    
  }
  
}
