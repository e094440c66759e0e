package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/*
 * 
 * This class defines the panel holding the close button.
 * 
 * 
 */

public final class ButtonPanel extends JPanel {
  
  private JButton button;
  
  
  public ButtonPanel() {
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    
    // getButton exposes this button so the owning dialog can attach its close action and focus
    // order.
    button = new JButton("Close");
    button.setFont(Fonts.getDefaultFont());
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    // A weighty of 1 with NORTH anchoring keeps the button at the top while it fills the width.
    constraints.weighty = 1.0;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTH;
    gridbag.setConstraints(button, constraints);
    add(button);
    
  }
  
  
  public final JButton getButton() {
    
    return button;
    
  }
  
  
  /*
   * The same close button, by the name most dialogs use.
   */
  
  public final JButton getCloseButton() {
    
    return button;
    
  }
  
}
