/*
 * Panel with a label above a spinner for the maximum number of echo repetitions, stacked top-left
 * in a grid bag layout over a filler row. The spinner is exposed through getSpinner, which the
 * echo dialog's focus order uses to reach it.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/*
 * 
 * This class defines the panel which enables to set maximum echo repetitions.
 * 
 * 
 */

public final class RepetitionsPanel extends JPanel {
  
  
  private JSpinner spinner;
  
  
  public RepetitionsPanel(BaseDialog dialog) {
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    
    JLabel label = new JLabel("Max repetitions:");
    label.setFont(Fonts.getDefaultFont());
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(label, constraints);
    add(label);
    
    // The spinner starts at 50 and moves in whole steps of 1 between 1 and 50, so it opens at its
    // maximum.
    SpinnerNumberModel model = new SpinnerNumberModel(50, 1, 50,  1);
    spinner = new JSpinner(model);
    spinner.setPreferredSize(new Dimension(60, 20));
    spinner.setToolTipText("Change maximum echo repetitions");
    // The constraints object is reused, so the top inset of 5 set here also applies to the filler
    // row below.
    constraints.gridy = 1;
    constraints.insets.top = 5;
    gridbag.setConstraints(spinner, constraints);
    add(spinner);
    
    // The filler gets all the vertical weight and fills both ways, pushing the label and spinner
    // to the top.
    JPanel placeHolder = new JPanel();
    constraints.gridy = 2;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(placeHolder, constraints);
    add(placeHolder);
    
  }
  
  
  /*
   * This method returns a reference to the 'JSpinner' component defined
   * by this class.
   */
  
  public final JSpinner getSpinner() {
    
    return spinner;
    
  }
  
}
