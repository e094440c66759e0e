/*
 * Edits a dry mix amount for a set of DryMixTarget objects through a text field and a 0 to 100
 * slider that are kept in step. Values are shown as whole percentages and sent to every target
 * divided by 100, so a slider at 75 sends 0.75. Moving the slider, pressing Enter in the field and
 * leaving the field all push the value to the targets. Bad text in the field is reported when the
 * field loses focus and is replaced by the slider's value.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class DryWetDialog extends JDialog implements ActionListener, FocusListener, ChangeListener {
   
   private JTextField valueField;
   private JSlider dialSlider;
   /**
    * Receivers of every accepted value; each target is given the same fraction.
    */
   private DryMixTarget[] targets;
   
   public DryWetDialog(DryMixTarget[] targets) {
      
      super(AppContext.frame);
      
      DismissAction action;
      
      action = new DismissAction(this);
      
      this.setTitle("Dry / Wet Mix (Dry)");
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      
      GridBagLayout layout;
      GridBagConstraints constraints;
      
      layout = new GridBagLayout();
      constraints = new GridBagConstraints();
      
      this.getContentPane().setLayout(layout);
      valueField = new JTextField(4);
      valueField.setPreferredSize(new Dimension(50, 20));
      valueField.setText("0");
      valueField.addActionListener(this);
      valueField.addFocusListener(this);
      valueField.setToolTipText("Enter new dry mix values");
      // Escape anywhere in the focused window runs the action built from this dialog.
      valueField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
      valueField.getActionMap().put("pressed ESCAPE", action);
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0.0;
      constraints.weighty = 1.0;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets.top = 5;
      constraints.insets.left = 5;
      constraints.insets.bottom = 5;
      layout.setConstraints(valueField, constraints);
      this.getContentPane().add(valueField);
      
      Hashtable labelTable;
      
      labelTable = new Hashtable();
      // Custom labels for the five major ticks, matching the major spacing of 25 set below.
      labelTable.put(new Integer(0), new TickLabel(this, "0"));
      labelTable.put(new Integer(25), new TickLabel(this, "25"));
      labelTable.put(new Integer(50), new TickLabel(this, "50"));
      labelTable.put(new Integer(75), new TickLabel(this, "75"));
      labelTable.put(new Integer(100), new TickLabel(this, "100"));

      dialSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
      dialSlider.setMajorTickSpacing(25);
      dialSlider.setMinorTickSpacing(5);
      dialSlider.setPaintTicks(true);
      dialSlider.setPaintLabels(true);
      dialSlider.setFont(Fonts.tickFont());
      dialSlider.setLabelTable(labelTable);
      dialSlider.addChangeListener(this);
      dialSlider.setToolTipText("Move to change dry mix");
      constraints.gridx = 1;
      constraints.weightx = 1.0;
      constraints.insets.right = 5;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      layout.setConstraints(dialSlider, constraints);
      this.getContentPane().add(dialSlider);

      this.targets = targets;
      
      this.pack();
      valueField.grabFocus();
      
   }

   /**
    * Converts a fraction to a percentage by truncation, so 0.333 becomes 33; if the slider value
    * changes, stateChanged fires and also sends the new value to every target.
    */
   public final void setDryMix(float value) {
      
      dialSlider.setValue((int)(value * 100.0f));
      valueField.setText(Integer.toString((int)(value * 100.0f)));
      
   }
   
   /**
    * Reads the field rather than the slider, so unconfirmed text counts; unparseable text gives
    * 0.0, and there is no range check, so "150" gives 1.5.
    */
   public final float getDryMix() {
      
      float result;
      
      result = 0.0f;
      try {
	 result = Float.parseFloat(valueField.getText()) / 100.0f;
      } catch (NumberFormatException e) {
      }
      return result;
      
   }

   /**
    * Runs for every slider change, including changes made by setDryMix, actionPerformed and
    * focusLost, and keeps the field showing the slider value.
    */
   public final void stateChanged(ChangeEvent evt) {
      
      if (evt.getSource() == dialSlider) {
         int value;
         
         value = dialSlider.getValue();
         valueField.setText(String.valueOf(value));
         for (int i = 0; i < targets.length; i++)
            targets[i].setDryMix((float)value / 100.0f);
      }
   
   }
   
   public final void actionPerformed(ActionEvent evt) {
      
      if (evt.getSource() == valueField) {
         int value;
         
         try {
	    // The text is parsed as a float and truncated, so "42.9" is taken as 42.
	    value = (int)Float.parseFloat(valueField.getText());
	    if (value < 0 || value > 100) {
	       // Moving focus to the slider makes the field lose focus, and focusLost then shows the
	       // error and restores the text.
	       dialSlider.grabFocus();
	    } else {
	       // If this changes the slider, stateChanged also sends the value, so targets may receive
	       // it twice.
	       dialSlider.setValue(value);
               for (int i = 0; i < targets.length; i++)
                  targets[i].setDryMix((float)value / 100.0f);
	    }
         } catch (NumberFormatException e) {
	    dialSlider.grabFocus();
         }
      }
   
   }
   
   public final void focusGained(FocusEvent evt) {
   }
   
   public final void focusLost(FocusEvent evt) {
      
      int value;
      
      if (evt.getSource() == valueField) {
         try {
	    // Because of truncation, "-0.5" becomes 0 and is accepted.
	    value = (int)Float.parseFloat(valueField.getText());
	    if (value < 0 || value > 100) {
	       JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 100", "Error", JOptionPane.ERROR_MESSAGE);
	       // The field is reset to the slider value and focused again, so the user is brought back
	       // to correct it.
	       valueField.setText(String.valueOf(dialSlider.getValue()));
               valueField.grabFocus();
            } else {
	       dialSlider.setValue(value);
               for (int i = 0; i < targets.length; i++)
                  targets[i].setDryMix((float)value / 100.0f);
            }
         } catch (NumberFormatException e) {
	    JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
	    valueField.setText(String.valueOf(dialSlider.getValue()));
      	    valueField.grabFocus();
         }
      }
   
   }
}
