/*
 * Builds one channel's titled panel for the bass chorus as a two-column grid: four rows of a label
 * and a spinner, then an Invert box across both columns. addSpinner places each pair on the same
 * shared GridBagConstraints object and puts its left inset back to 0 each time, so the next label
 * starts flush with the edge. The getters hand the spinners and the box to the dialog, which reads
 * their values.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/*
 * 
 * This class defines the panel holding the controls of one channel of the
 * bass chorus dialog: the rate (Hz), the number of voices, the maximum and
 * minimum delays (ms), each in a spinner, and the invert box.
 * 
 * 
 */

public final class ChannelPanel extends JPanel {
  
  
  /**
   * The rate spinner's model holds Float values and the other three hold Integer values, so a
   * caller must cast getValue() to the matching type.
   */
  private JSpinner rateSpinner;
  private JSpinner voicesSpinner;
  private JSpinner maxDelaySpinner;
  private JSpinner minDelaySpinner;
  private JCheckBox invertBox;
  
  
  public ChannelPanel(String title) {
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    setBorder(BorderFactory.createTitledBorder(title));
    
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets.top = 5;
    
    // The rate is a Float, the voices and delays are Integers.
    rateSpinner = addSpinner(gridbag, constraints, 0, "Rate (Hz):",
        new SpinnerNumberModel(new Float(0.5f), new Float(0.1f), new Float(10.0f), new Float(0.1f)),
        "Change the rate at which the voices sweep their delays");
    voicesSpinner = addSpinner(gridbag, constraints, 1, "Voices:",
        new SpinnerNumberModel(2, 1, 20, 1), "Change the number of voices");
    // The maximum and minimum delays each range from 0 to 100, starting at 35 and 15. Nothing in
    // this panel stops the minimum from being set above the maximum.
    maxDelaySpinner = addSpinner(gridbag, constraints, 2, "Max delay (ms):",
        new SpinnerNumberModel(35, 0, 100, 1), "Change the longest delay of the voices");
    minDelaySpinner = addSpinner(gridbag, constraints, 3, "Min delay (ms):",
        new SpinnerNumberModel(15, 0, 100, 1), "Change the shortest delay of the voices");
    
    invertBox = new JCheckBox("Invert");
    invertBox.setFont(Fonts.getDefaultFont());
    invertBox.setToolTipText("Select to invert the voices of this channel");
    constraints.gridx = 0;
    constraints.gridy = 4;
    // Spanning both columns puts the box under the label and spinner columns. A vertical weight of
    // 1 lets it take the spare height, so the rows stay at the top.
    constraints.gridwidth = 2;
    constraints.weighty = 1.0;
    gridbag.setConstraints(invertBox, constraints);
    add(invertBox);
    
  }
  
  
  /*
   * This method adds a label and its spinner on the given row.
   */
  
  private JSpinner addSpinner(GridBagLayout gridbag, GridBagConstraints constraints, int row,
      String text, SpinnerNumberModel model, String tip) {
    
    JLabel label = new JLabel(text);
    label.setFont(Fonts.getDefaultFont());
    // The column and row are set on every call. The top inset of 5 from the constructor stays, so
    // the rows sit 5 pixels apart.
    constraints.gridx = 0;
    constraints.gridy = row;
    // The label takes all spare width and the spinner none, so the spinners stay lined up at the
    // right edge.
    constraints.weightx = 1.0;
    gridbag.setConstraints(label, constraints);
    add(label);
    
    JSpinner spinner = new JSpinner(model);
    // A fixed preferred size of 60 × 20 gives all four spinners the same width, whether they hold
    // 0.5 or 100.
    spinner.setPreferredSize(new Dimension(60, 20));
    spinner.setToolTipText(tip);
    constraints.gridx = 1;
    constraints.weightx = 0.0;
    constraints.insets.left = 5;
    gridbag.setConstraints(spinner, constraints);
    add(spinner);
    // Without this reset the next row's label, and the Invert box, would keep the spinner's
    // 5-pixel left gap.
    constraints.insets.left = 0;
    
    return spinner;
    
  }
  
  
  public final JSpinner getRateSpinner() {
    
    return rateSpinner;
    
  }
  
  
  public final JSpinner getVoicesSpinner() {
    
    return voicesSpinner;
    
  }
  
  
  public final JSpinner getMaxDelaySpinner() {
    
    return maxDelaySpinner;
    
  }
  
  
  public final JSpinner getMinDelaySpinner() {
    
    return minDelaySpinner;
    
  }
  
  
  public final JCheckBox getInvertBox() {
    
    return invertBox;
    
  }
  
}
