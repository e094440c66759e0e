/*
 * Shows a pan control where a value from -100 to 100 can be typed into a text field or set with a
 * horizontal slider, and sends each applied value, divided by 100, to every channel in the targets
 * array. The slider's change listener and the field's action and focus listeners keep the two
 * controls in step: moving the slider rewrites the field, and a valid entry in the field moves the
 * slider. Text that is out of range or not a number is refused, and when the field loses focus an
 * error box appears and the field is reset to the slider's value.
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

/**
 * The dialog is its own listener for both controls, so each handler checks the event source before
 * acting.
 */
public final class PanDialog extends JDialog implements ActionListener, FocusListener, ChangeListener {
  private JTextField panField;
  private JSlider panSlider;
  /**
   * Channels held as passed in; each receives pan values as floats from -1.0 to 1.0.
   */
  private PannableChannel[] targets;

  public PanDialog(PannableChannel[] targets) {
    super(AppContext.frame);
    PanCancelAction cancelAction = new PanCancelAction(this);
    this.setTitle("Pan");
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    GridBagLayout layout;
    GridBagConstraints constraints = new GridBagConstraints();

    layout = new GridBagLayout();
    getContentPane().setLayout(layout);

    panField = new JTextField(4);
    panField.setPreferredSize(new Dimension(50, 20));
    panField.setText("0");
    panField.addActionListener(this);
    panField.addFocusListener(this);
    panField.setToolTipText("Enter pan");
    // Bound with WHEN_IN_FOCUSED_WINDOW, so Escape runs the cancel action wherever focus sits in
    // the dialog, not only in the field.
    panField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
    panField.getActionMap().put("pressed ESCAPE", cancelAction);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets.top = 5;
    constraints.insets.left = 5;
    constraints.insets.bottom = 5;
    layout.setConstraints(panField, constraints);
    getContentPane().add(panField);

    // Maps each major tick value to its own label component, so the five labels match the 50-step
    // major ticks.
    Hashtable labels = new Hashtable();
    labels.put(new Integer(-100), new SliderLabel3(this, "-100"));
    labels.put(new Integer( -50), new SliderLabel3(this, "-50"));
    labels.put(new Integer(0), new SliderLabel3(this, "0"));
    labels.put(new Integer(50), new SliderLabel3(this, "50"));
    labels.put(new Integer(100), new SliderLabel3(this, "100"));
    // The -100..100 range and initial 0 match the field's starting text, so both controls agree
    // before any input.
    panSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
    panSlider.setMajorTickSpacing(50);
    panSlider.setMinorTickSpacing(10);
    panSlider.setPaintTicks(true);
    panSlider.setPaintLabels(true);
    panSlider.setFont(Fonts.tickFont());
    panSlider.setLabelTable(labels);
    panSlider.addChangeListener(this);
    panSlider.setToolTipText("Move to change pan");
    constraints.gridx = 1;
    constraints.weightx = 1.0;
    constraints.insets.right = 5;
    layout.setConstraints(panSlider, constraints);
    getContentPane().add(panSlider);

    this.targets = targets;
    this.pack();
    panField.grabFocus();
  }

  /**
   * Scales a -1..1 pan to the slider's integer range, with the cast truncating toward zero: 0.257
   * gives 25 and -0.505 gives -50. A changed slider value also fires stateChanged, which rewrites
   * the field and pushes the value to the targets.
   */
  public final void setPan(float value) {
    panSlider.setValue( (int) (value * 100));
    panField.setText(Integer.toString( (int) (value * 100)));
  }

  /**
   * Reads the field, not the slider, so "25" gives 0.25; text that does not parse as a number
   * gives 0.
   */
  public final float getPan() {
    try {
      return Float.parseFloat(panField.getText()) / 100;
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

  public final void stateChanged(ChangeEvent ce) {
    Object source = ce.getSource();

    // Only slider events are handled; the value is mirrored into the field and sent to every
    // target.
    if (source == panSlider) {
      int value = panSlider.getValue();
      panField.setText(String.valueOf(value));
      for (int i = 0; i < targets.length; i++)
      	targets[i].setPan((float)value / 100);
    }
  }

  public final void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == panField) {
      int value;
      try {
        value = (int)Float.parseFloat(panField.getText());
        // Moving focus to the slider makes the field lose focus, and focusLost then shows the
        // error and restores the field.
        if ( (value < -100) || (value > 100)) {
          panSlider.grabFocus();
          return;
        }
        // If the value differs from the slider's, setValue already fires stateChanged, which
        // updates the targets; the loop below then sets them again.
        panSlider.setValue(value);
        for (int i = 0; i < targets.length; i++) {
					targets[i].setPan((float)value / 100);
        }
      } catch (NumberFormatException nfe) {
        panSlider.grabFocus();
        return;
      }
    }
  }

  public final void focusGained(FocusEvent fe) {
  }

  public final void focusLost(FocusEvent fe) {
    int value;

    if (fe.getSource() == panField) {
      try {
        value = (int)Float.parseFloat(panField.getText());
        // Same range rule as the Enter handler; the cast means "100.9" becomes 100 and is
        // accepted.
        if ( (value < -100) || (value > 100)) {
          JOptionPane.showMessageDialog(this,
            "Please enter a number between -100 and 100", "Error",
            JOptionPane.ERROR_MESSAGE);
          // Restores the last value the slider accepted and keeps focus in the field until a valid
          // number is entered.
          panField.setText(String.valueOf(panSlider.getValue()));
          panField.grabFocus();
          return;
        }
        panSlider.setValue(value);
        for (int i = 0; i < targets.length; i++)
					targets[i].setPan((float)value / 100);
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number",
          "Error", JOptionPane.ERROR_MESSAGE);
        panField.setText(String.valueOf(panSlider.getValue()));
        panField.grabFocus();
      }
    }
  }
}
