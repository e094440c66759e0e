package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/*
 * 
 * This class defines the panel holding the bypass and channel lock boxes
 * and the two mode buttons of the delay, echo and bass chorus dialogs.
 * 
 * 
 */

public final class LinkControls extends JPanel {
  
  
  private JCheckBox bypassBox;
  private JCheckBox lockBox;
  private JRadioButton modeOneButton;
  private JRadioButton modeZeroButton;
  
  
  public LinkControls() {
    
    // Everything sits in column 0, one control per row, top to bottom.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    
    bypassBox = new JCheckBox("Bypass");
    bypassBox.setFont(Fonts.getDefaultFont());
    bypassBox.setToolTipText("Select to bypass this effect");
    constraints.gridx = 0;
    constraints.gridy = 0;
    // weightx gives the column the spare width, and NORTHWEST keeps every control at the top left.
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(bypassBox, constraints);
    add(bypassBox);
    
    lockBox = new JCheckBox("Lock channels");
    lockBox.setFont(Fonts.getDefaultFont());
    lockBox.setToolTipText("Select to give the right channel the values of the left channel");
    // The same constraints object is reused, so settings not changed here carry over to the next
    // control.
    constraints.gridy = 1;
    gridbag.setConstraints(lockBox, constraints);
    add(lockBox);
    
    // Only one mode is selected at a time; the dialog selects the effect's mode.
    ButtonGroup group = new ButtonGroup();
    modeOneButton = new JRadioButton("Mode 1");
    modeOneButton.setFont(Fonts.getDefaultFont());
    modeOneButton.setToolTipText("Select mode 1");
    group.add(modeOneButton);
    constraints.gridy = 2;
    // This leaves a 5 px gap between the lock box and the mode buttons.
    constraints.insets.top = 5;
    gridbag.setConstraints(modeOneButton, constraints);
    add(modeOneButton);
    
    modeZeroButton = new JRadioButton("Mode 0");
    modeZeroButton.setFont(Fonts.getDefaultFont());
    modeZeroButton.setToolTipText("Select mode 0");
    group.add(modeZeroButton);
    constraints.gridy = 3;
    // The gap is reset so that Mode 0 sits directly under Mode 1.
    constraints.insets.top = 0;
    // The last row takes the spare height, which keeps all four controls pushed to the top.
    constraints.weighty = 1.0;
    gridbag.setConstraints(modeZeroButton, constraints);
    add(modeZeroButton);
    
  }
  
  
  /*
   * The bypass and lock boxes report their changes to the item listener,
   * the mode buttons their clicks to the action listener.
   */
  
  public final void addItemListener(ItemListener listener) {
    
    // One listener serves both boxes; the event source tells which box changed.
    bypassBox.addItemListener(listener);
    lockBox.addItemListener(listener);
    
  }
  
  
  public final void addActionListener(ActionListener listener) {
    
    modeOneButton.addActionListener(listener);
    modeZeroButton.addActionListener(listener);
    
  }
  
  
  public final JCheckBox getBypassBox() {
    
    return bypassBox;
    
  }
  
  
  public final JCheckBox getLockBox() {
    
    return lockBox;
    
  }
  
  
  public final JRadioButton getModeOneButton() {
    
    return modeOneButton;
    
  }
  
  
  public final JRadioButton getModeZeroButton() {
    
    return modeZeroButton;
    
  }
  
  
  /*
   * The first and second components of the focus order of the dialogs.
   */
  
  public final Component getFirst() {
    
    // The dialogs place these two first in their focus cycles, bypass before lock.
    return bypassBox;
    
  }
  
  
  public final Component getSecond() {
    
    return lockBox;
    
  }
  
}
