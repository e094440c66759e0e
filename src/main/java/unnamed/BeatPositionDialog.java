/*
 * Asks for a time position through a TimeField with minutes, seconds and milliseconds subfields,
 * and accepts it only when the total does not exceed maxBeat. Each subfield is checked when Enter
 * is pressed in it and when it loses focus, and all three are checked again on OK. Minutes must be
 * at least 0, seconds 0..59 and milliseconds 0..999, each parsed as a float and truncated toward
 * zero. savedPosition holds the last time that passed a check. A failed focus-loss check shows an
 * error, restores that time and returns focus to the bad field. confirmed becomes true only when
 * OK passes every check.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public final class BeatPositionDialog
  extends JDialog
  implements ActionListener, FocusListener {

    TimeField timeField;

    private JButton okButton;
    private JButton cancelButton;

    boolean confirmed;
    /**
     * Upper bound compared with timeField.getTime() on OK. It starts at 0.0, so unless it is
     * raised, only a time of zero is accepted.
     */
    double  maxBeat;

    /**
     * Last time value that passed a field check, restored into the TimeField when a later
     * focus-loss check fails; it starts at 0.0.
     */
    double savedPosition;

    public BeatPositionDialog() {

        super(AppContext.frame);

        // Bound to Escape below, so the key closes the dialog the same way as Cancel.
        CancelAction2 cancelAction = new CancelAction2(this);

        setTitle("Beat Position");

        GridBagLayout sbLayout = new GridBagLayout();
        GridBagConstraints sbScon = new GridBagConstraints();

        getContentPane().setLayout(sbLayout);

        // Create the TimeField
        timeField = new TimeField();
        timeField.setToolTipText("Enter time");

        // Add a listener to the fields
        timeField.getMinutesField().addActionListener(this);
        timeField.getSecondsField().addActionListener(this);
        timeField.getMillisField().addActionListener(this);

        // Focus listeners run the per-field check in focusLost whenever the user tabs or clicks
        // out of a subfield.
        timeField.getMinutesField().addFocusListener(this);
        timeField.getSecondsField().addFocusListener(this);
        timeField.getMillisField().addFocusListener(this);

        // Add the TimeField to the container
        sbScon.gridx = 0;
        sbScon.gridy = 0;
        sbScon.weightx = 1.00;
        sbScon.weighty = 1.00;
        sbScon.insets.left = 5;
        sbScon.insets.top = 5;
        sbScon.anchor = GridBagConstraints.NORTHWEST;
        sbScon.fill = GridBagConstraints.HORIZONTAL;
        sbLayout.setConstraints(timeField, sbScon);
        getContentPane().add(timeField);

        // Create the OK button
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setFont(Fonts.getDefaultFont());

        // Add the button to the container
        sbScon.gridx = 1;
        sbScon.weightx = 0;
        sbScon.insets.right = 5;
        sbLayout.setConstraints(okButton, sbScon);
        getContentPane().add(okButton);

        // Create the Cancel button
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(Fonts.getDefaultFont());
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);

        // Add the button to the container
        sbScon.gridy = 1;
        sbScon.insets.bottom = 5;
        sbLayout.setConstraints(cancelButton, sbScon);
        getContentPane().add(cancelButton);

        // Initialize the variables
        confirmed = false;
        maxBeat = 0.00;

        // Pack the dialog
        pack();
    }

    //
    // ActionListener interface
    //
    public final void actionPerformed(ActionEvent event) {
        // Cancel skips all validation.
        if (event.getSource() == cancelButton) {

            confirmed = false;
            dispose();

        } else
        if (event.getSource() == okButton) {
            // Check the hours input
            try {
                // Float parsing accepts decimal text, and the cast truncates toward zero, so
                // "12.7" counts as 12; non-numeric text throws NumberFormatException. A failure
                // keeps the dialog open and only moves focus to OK, with no message.
                int actVal = (int) Float.parseFloat(timeField.getMinutesField()
                    .getText());
                if (actVal < 0) {
                    okButton.grabFocus();
                    return;
                }
            } catch (NumberFormatException exception) {
                okButton.grabFocus();
                return;
            }

            // Check the minutes input
            try {
                int actVal = (int) Float.parseFloat(timeField.getSecondsField()
                    .getText());
                if (actVal < 0 || actVal > 59) {
                    okButton.grabFocus();
                    return;
                }
            } catch (NumberFormatException exception) {
                okButton.grabFocus();
                return;
            }

            // Check the milliseconds input
            try {
                int actVal = (int) Float.parseFloat(timeField.getMillisField()
                    .getText());
                if (actVal < 0 || actVal > 999) {
                    okButton.grabFocus();
                    return;
                }
            } catch (NumberFormatException exception) {
                okButton.grabFocus();
                return;
            }

            // Get the value and check if it is greater than the max
            // beat value
            double value = timeField.getTime();
            if (value > maxBeat) {
                okButton.grabFocus();
                return;
            }

            // This is the only path that sets confirmed true.
            confirmed = true;
            dispose();

        } else
        if (event.getSource() == timeField.getMinutesField()) {
            try {
                int actVal = (int) Float.parseFloat(timeField.getMinutesField()
                    .getText());
                if (actVal < 0) {
                    okButton.grabFocus();
                    return;
                }
                // The combined time is stored only after this field passed; the other two fields
                // are not checked again here.
                savedPosition = timeField.getTime();
            } catch (NumberFormatException exception) {
                okButton.grabFocus();
                return;
            }

        } else
        if (event.getSource() == timeField.getSecondsField()) {
            try {
                int actVal = (int) Float.parseFloat(timeField.getSecondsField()
                    .getText());
                if (actVal < 0 || actVal > 59) {
                    okButton.grabFocus();
                    return;
                }
                savedPosition = timeField.getTime();
            } catch (NumberFormatException exception) {
                okButton.grabFocus();
                return;
            }

        } else
        if (event.getSource() == timeField.getMillisField()) {
            try {
                int actVal = (int) Float.parseFloat(timeField.getMillisField()
                    .getText());
                if (actVal < 0 || actVal > 999) {
                    okButton.grabFocus();
                    return;
                }
                savedPosition = timeField.getTime();
            } catch (NumberFormatException exception) {
                okButton.grabFocus();
                return;
            }
        }
    }

    //
    // FocusListener interface
    public final void focusGained(FocusEvent event) {}

    /**
     * Each branch first checks the two other subfields silently and returns if either is out of
     * range, so only the field being left is reported. Then the field's own value is checked. A
     * failure shows a message, restores savedPosition with setTime and gives focus back to the
     * field, while success records the current time as savedPosition.
     */
    public final void focusLost(FocusEvent event) {
        if (event.getSource() == timeField.getMinutesField()) {
            // Do not accept wrong minutes/millis values
            try {
                int actVal = (int) Float.parseFloat(timeField.getSecondsField()
                    .getText());
                if (actVal < 0 || actVal > 59) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }
            try {
                int actVal = (int) Float.parseFloat(timeField.getMillisField()
                    .getText());
                if (actVal < 0 || actVal > 999) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }

            try {
                // Check the hours input
                int actVal = (int) Float.parseFloat(timeField.getMinutesField()
                    .getText());
                if (actVal < 0) {
                    // Show an error and exit
                    JOptionPane.showMessageDialog(this,
                        "Please enter a number greater than 0",
                        "Error", JOptionPane.ERROR_MESSAGE);
                    // Restoring before refocusing makes the field reopen with the last accepted
                    // value instead of the rejected text.
                    timeField.setTime(savedPosition);
                    timeField.getMinutesField().grabFocus();
                    return;
                }
                savedPosition = timeField.getTime();

            } catch (NumberFormatException exception) {
                // Show an error and exit
                JOptionPane.showMessageDialog(this,
                    "Please enter a valid number",
                    "Error", JOptionPane.ERROR_MESSAGE);
                timeField.setTime(savedPosition);
                timeField.getMinutesField().grabFocus();
                return;
            }

        } else
        if (event.getSource() == timeField.getSecondsField()) {
            // Do not accept wrong hours/millis values
            try {
                // These two checks mirror the ones in the minutes branch; they only decide whether
                // to go on, and never report.
                int actVal = (int) Float.parseFloat(timeField.getMinutesField()
                    .getText());
                if (actVal < 0) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }
            try {
                int actVal = (int) Float.parseFloat(timeField.getMillisField()
                    .getText());
                if (actVal < 0 || actVal > 999) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }

            try {
                // Check the minutes input
                int actVal = (int) Float.parseFloat(timeField.getSecondsField()
                    .getText());
                // For example, "60" or "75" is rejected here, while "59.9" truncates to 59 and
                // passes.
                if (actVal < 0 || actVal > 59) {
                    // Show an error and exit
                    JOptionPane.showMessageDialog(this,
                        "Please enter a number between 0 and 59",
                        "Error", JOptionPane.ERROR_MESSAGE);
                    timeField.setTime(savedPosition);
                    timeField.getSecondsField().grabFocus();
                    return;
                }
                savedPosition = timeField.getTime();

            } catch (NumberFormatException exception) {
                // Show an error and exit
                JOptionPane.showMessageDialog(this,
                    "Please enter a valid number",
                    "Error", JOptionPane.ERROR_MESSAGE);
                timeField.setTime(savedPosition);
                timeField.getSecondsField().grabFocus();
                return;
            }

        } else
        if (event.getSource() == timeField.getMillisField()) {
            // Do not accept wrong hours/minutes values
            try {
                int actVal = (int) Float.parseFloat(timeField.getMinutesField()
                    .getText());
                if (actVal < 0) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }
            try {
                int actVal = (int) Float.parseFloat(timeField.getSecondsField()
                    .getText());
                if (actVal < 0 || actVal > 59) {
                    return;
                }
            } catch (NumberFormatException exception) {
                return;
            }

            try {
                // Check the milliseconds input
                int actVal = (int) Float.parseFloat(timeField.getMillisField()
                    .getText());
                // For example, "1000" is rejected, and "999" is the largest accepted value.
                if (actVal < 0 || actVal > 999) {
                    // Show an error and exit
                    JOptionPane.showMessageDialog(this,
                        "Please enter a number between 0 and 999",
                        "Error", JOptionPane.ERROR_MESSAGE);
                    timeField.setTime(savedPosition);
                    timeField.getMillisField().grabFocus();
                    return;
                }
                savedPosition = timeField.getTime();

            } catch (NumberFormatException exception) {
                // Show an error and exit
                JOptionPane.showMessageDialog(this,
                    "Please enter a valid number",
                    "Error", JOptionPane.ERROR_MESSAGE);
                timeField.setTime(savedPosition);
                timeField.getMillisField().grabFocus();
                return;
            }
        }
    }
}
