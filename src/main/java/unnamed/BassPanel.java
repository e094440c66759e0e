/*
 * Builds the titled bass panel as a two-row grid: a frequency row with a label, a four-column text
 * field and a slider labelled every 300 Hz, then a precision row with a label and a slider
 * labelled only at its ends. One GridBagConstraints object is reused for every component, so each
 * step changes only the fields that differ and anything left alone carries over to later rows. The
 * three controls are package-visible so the owning dialog can read and set them directly.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/*
 * 
 * This class defines the bass panel of the bass chorus dialog: the crossover
 * frequency under which the chorus works (300 to 2100 Hz), as a field and a
 * slider, and the precision of the crossover filter. The precision slider
 * runs from 50 to 800 and the dialog stores 850 less its value, so that Max
 * is the sharpest filter.
 * 
 * 
 */

public final class BassPanel extends JPanel {
  
  
  /**
   * Nothing in this class links frequencyField to frequencySlider, so whoever owns the panel has
   * to keep them in step.
   */
  JSlider frequencySlider;
  JTextField frequencyField;
  JSlider precisionSlider;
  
  
  public BassPanel(BassChorusDialog dialog) {
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    setBorder(BorderFactory.createTitledBorder("Bass"));
    
    JLabel label = new JLabel("Frequency (Hz):");
    label.setFont(Fonts.getDefaultFont());
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    // Neither this top inset nor the NORTHWEST anchor is ever reset, so every later component gets
    // both.
    constraints.insets.top = 5;
    gridbag.setConstraints(label, constraints);
    add(label);
    
    frequencyField = new JTextField(4);
    frequencyField.setPreferredSize(new Dimension(50, 20));
    frequencyField.setToolTipText("Enter the frequency under which the chorus works");
    constraints.gridx = 1;
    // This left gap also reaches the frequency slider; it is set back to 0 for the second label
    // and to 5 again for the precision slider.
    constraints.insets.left = 5;
    gridbag.setConstraints(frequencyField, constraints);
    add(frequencyField);
    
    Hashtable labels = new Hashtable();
    // The loop runs 300, 600 … 2100, seven labels that line up with the major tick spacing of 300.
    for (int i = 300; i <= 2100; i += 300) {
      labels.put(new Integer(i), tickLabel(Integer.toString(i)));
    }
    frequencySlider = new JSlider(JSlider.HORIZONTAL, 300, 2100, 300);
    frequencySlider.setMajorTickSpacing(300);
    // With majors every 300 and minors every 100, each pair of labels has two minor ticks between
    // them.
    frequencySlider.setMinorTickSpacing(100);
    frequencySlider.setPaintTicks(true);
    frequencySlider.setPaintLabels(true);
    frequencySlider.setFont(Fonts.tickFont());
    frequencySlider.setLabelTable(labels);
    frequencySlider.setToolTipText("Change the frequency under which the chorus works");
    constraints.gridx = 2;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(frequencySlider, constraints);
    add(frequencySlider);
    
    label = new JLabel("Precision:");
    label.setFont(Fonts.getDefaultFont());
    constraints.gridx = 0;
    constraints.gridy = 1;
    // The precision label must not stretch, so weight and fill go back to their defaults; it sits
    // in column 0 of row 1.
    constraints.weightx = 0.0;
    constraints.insets.left = 0;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(label, constraints);
    add(label);
    
    // Only the two ends get labels, and each label is keyed by its slider value.
    labels = new Hashtable();
    labels.put(new Integer(800), tickLabel("Max"));
    labels.put(new Integer(50), tickLabel("Min"));
    // The starting value of 650 gives the dialog 850 − 650 = 200. Column 1 of this row stays
    // empty, so the slider lines up under the frequency slider.
    precisionSlider = new JSlider(JSlider.HORIZONTAL, 50, 800, 650);
    precisionSlider.setMajorTickSpacing(50);
    precisionSlider.setMinorTickSpacing(25);
    precisionSlider.setPaintTicks(true);
    precisionSlider.setPaintLabels(true);
    precisionSlider.setFont(Fonts.tickFont());
    precisionSlider.setLabelTable(labels);
    precisionSlider.setToolTipText("Set the precision of the bass filter");
    constraints.gridx = 2;
    constraints.weightx = 1.0;
    constraints.insets.left = 5;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(precisionSlider, constraints);
    add(precisionSlider);
    
  }
  
  
  /*
   * A slider label: white text unless either high-contrast flag is set.
   */
  
  private static JLabel tickLabel(String s) {
    
    JLabel label = new JLabel(s);
    label.setFont(Fonts.tickFont());
    // Both flags must be false for the text to turn white; if either is set, the label keeps its
    // default colour.
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      label.setForeground(Color.white);
    return label;
    
  }
  
}
