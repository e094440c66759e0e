/*
 * Builds one channel's titled panel as a single stretching column of seven rows: a delay label,
 * field and slider, then a decay label, field and slider, then the polarity box. The add-listener
 * methods give one listener to several controls at once, split by event kind. The getters hand out
 * the controls so the owning dialog can read them and keep each field in step with its slider,
 * since nothing here links them. getFirst to getFifth give the same controls in focus order, and
 * every control exists from the end of the constructor on.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

/*
 * 
 * This class defines the panel holding the controls of one channel of the
 * delay and echo dialogs: the delay in milliseconds (0 to 1000), the decay
 * in percent (0 to 100), each as a field and a slider, and the polarity box.
 * 
 * 
 */

public final class ChannelControls extends JPanel {
  
  
  private JTextField amountField;
  private JSlider amountSlider;
  private JTextField decayField;
  private JSlider decaySlider;
  private JCheckBox polarityBox;
  
  
  public ChannelControls(String title) {
    
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    
    setLayout(gridbag);
    setBorder(BorderFactory.createTitledBorder(title));
    
    JLabel label = new JLabel("Delay (ms):");
    label.setFont(Fonts.getDefaultFont());
    constraints.gridx = 0;
    constraints.gridy = 0;
    // Column 0, the full weight, the horizontal fill and the NORTHWEST anchor are never reset, so
    // each component stretches across the panel's width; later steps change only gridy and the top
    // inset.
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(label, constraints);
    add(label);
    
    amountField = new JTextField(4);
    amountField.setPreferredSize(new Dimension(50, 20));
    amountField.setToolTipText("Enter delay in milliseconds");
    constraints.gridy = 1;
    gridbag.setConstraints(amountField, constraints);
    add(amountField);
    
    // This constructor makes a horizontal slider. Because no label table is set, the labels come
    // from the major spacing of 250: 0, 250, 500, 750 and 1000.
    amountSlider = new JSlider(0, 1000, 0);
    amountSlider.setMajorTickSpacing(250);
    amountSlider.setPaintTicks(true);
    amountSlider.setPaintLabels(true);
    amountSlider.setFont(Fonts.tickFont());
    amountSlider.setToolTipText("Change delay");
    constraints.gridy = 2;
    gridbag.setConstraints(amountSlider, constraints);
    add(amountSlider);
    
    label = new JLabel("Decay (%):");
    label.setFont(Fonts.getDefaultFont());
    constraints.gridy = 3;
    // The 5-pixel gap separates the decay group from the delay slider and is set back to 0 on the
    // next row, so the field sits right under its label.
    constraints.insets.top = 5;
    gridbag.setConstraints(label, constraints);
    add(label);
    
    decayField = new JTextField(4);
    decayField.setPreferredSize(new Dimension(50, 20));
    decayField.setToolTipText("Enter decay in percent");
    constraints.gridy = 4;
    constraints.insets.top = 0;
    gridbag.setConstraints(decayField, constraints);
    add(decayField);
    
    decaySlider = new JSlider(0, 100, 0);
    // A spacing of 25 gives labels at 0, 25, 50, 75 and 100 percent.
    decaySlider.setMajorTickSpacing(25);
    decaySlider.setPaintTicks(true);
    decaySlider.setPaintLabels(true);
    decaySlider.setFont(Fonts.tickFont());
    decaySlider.setToolTipText("Change decay");
    constraints.gridy = 5;
    gridbag.setConstraints(decaySlider, constraints);
    add(decaySlider);
    
    polarityBox = new JCheckBox("Invert polarity");
    polarityBox.setFont(Fonts.getDefaultFont());
    polarityBox.setToolTipText("Select to invert the delayed signal");
    constraints.gridy = 6;
    // The last row takes all spare height, and with the NORTHWEST anchor this keeps the rows
    // packed at the top when the panel grows.
    constraints.weighty = 1.0;
    constraints.insets.top = 5;
    gridbag.setConstraints(polarityBox, constraints);
    add(polarityBox);
    
  }
  
  
  /*
   * Enter in the fields and clicks on the polarity box go to the action
   * listener, slider moves to the change listener; the focus listener hears
   * the fields and the sliders.
   */
  
  public final void addActionListener(ActionListener listener) {
    
    // The same listener hears three sources, two fields and a check box, so it must tell them
    // apart by the event's source.
    amountField.addActionListener(listener);
    decayField.addActionListener(listener);
    polarityBox.addActionListener(listener);
    
  }
  
  
  /**
   * Only the sliders take a change listener; a typed value reaches the action listener only when
   * Enter is pressed.
   */
  public final void addChangeListener(ChangeListener listener) {
    
    amountSlider.addChangeListener(listener);
    decaySlider.addChangeListener(listener);
    
  }
  
  
  /**
   * This overrides JPanel's own method, so the panel itself never gets the listener. The polarity
   * box is left out, so it raises no focus events through here.
   */
  @Override
  public final void addFocusListener(FocusListener listener) {
    
    amountField.addFocusListener(listener);
    amountSlider.addFocusListener(listener);
    decayField.addFocusListener(listener);
    decaySlider.addFocusListener(listener);
    
  }
  
  
  public final JTextField getAmountField() {
    
    return amountField;
    
  }
  
  
  public final JSlider getAmountSlider() {
    
    return amountSlider;
    
  }
  
  
  public final JTextField getDecayField() {
    
    return decayField;
    
  }
  
  
  public final JSlider getDecaySlider() {
    
    return decaySlider;
    
  }
  
  
  public final JCheckBox getPolarityBox() {
    
    return polarityBox;
    
  }
  
  
  /*
   * The five controls in the dialogs' focus order.
   */
  
  public final Component getFirst() {
    
    // In focus order a field comes before its slider, and the delay controls come before the decay
    // controls.
    return amountField;
    
  }
  
  
  public final Component getSecond() {
    
    return amountSlider;
    
  }
  
  
  public final Component getThird() {
    
    return decayField;
    
  }
  
  
  public final Component getFourth() {
    
    return decaySlider;
    
  }
  
  
  public final Component getFifth() {
    
    return polarityBox;
    
  }
  
}
