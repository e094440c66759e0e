package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * A dialog box enabling the user to set the start and end points of an effect
 */

public
final
class EffectTimesDialog extends JDialog
                        implements ActionListener,
                                   FocusListener
{

/*
 * Class fields
 */

TimeField  startField;
TimeField  endField;

JCheckBox  endOfSessionBox;
JButton    okButton;
JButton    cancelButton;
boolean    accepted;

private
double     startValue;
private
double     endValue;

private
AudioEffect  effect;

private
double       originalEnd;

/**
 * Creates a EffectTimesDialog object and initialises it with the parameters of
 * the given audio effect.
 * @param  effect       The audio effect whose start and end times are to be set
 * @param  originalEnd  The end point for effects that end at the end of the session
 * @see    AudioEffect
 */

public
EffectTimesDialog(AudioEffect  effect,
                  double       originalEnd)
{

/*
 * Call super with main frame
 */

super(AppContext.frame);

// Bound to the Escape key on the Cancel button below, so Escape closes the dialog without
// accepting, as Cancel does.
CancelAction6  cancelAction = new CancelAction6(this);

setTitle("Effect Times");
setModal(true);

/*
 * Create label and field for start time
 */

GridBagLayout       layout      = new GridBagLayout();
GridBagConstraints  constraints = new GridBagConstraints();

getContentPane().setLayout(layout);

JLabel  label;

label = new JLabel("Start at:");
label.setFont(Fonts.getDefaultFont());
constraints.gridx = 0;
constraints.gridy = 0;
constraints.weightx = 0.0;
constraints.weighty = 1.0;
constraints.anchor = GridBagConstraints.NORTHWEST;
constraints.fill = GridBagConstraints.HORIZONTAL;
constraints.insets.top = 5;
constraints.insets.left = 5;
layout.setConstraints(label, constraints);
getContentPane().add(label);

startField = new TimeField();
startField.setToolTipText("Enter time at which effect starts");
startField.getMinutesField().addActionListener(this);
startField.getSecondsField().addActionListener(this);
startField.getMillisField().addActionListener(this);
startField.getMinutesField().addFocusListener(this);
startField.getSecondsField().addFocusListener(this);
startField.getMillisField().addFocusListener(this);
constraints.gridx = 1;
constraints.weightx = 1.0;
layout.setConstraints(startField, constraints);
getContentPane().add(startField);

/*
 * Create label and field for end point
 */

label = new JLabel("End at:");
label.setFont(Fonts.getDefaultFont());
constraints.gridx = 0;
constraints.gridy = 1;
constraints.weightx = 0.0;
layout.setConstraints(label, constraints);
getContentPane().add(label);

endField = new TimeField();
endField.setToolTipText("Enter time at which effect ends");
endField.getMinutesField().addActionListener(this);
endField.getSecondsField().addActionListener(this);
endField.getMillisField().addActionListener(this);
endField.getMinutesField().addFocusListener(this);
endField.getSecondsField().addFocusListener(this);
endField.getMillisField().addFocusListener(this);
constraints.gridx = 1;
constraints.weightx = 1.0;
layout.setConstraints(endField, constraints);
getContentPane().add(endField);

/*
 * Create end of session box
 */

endOfSessionBox = new JCheckBox("end of file/session");
endOfSessionBox.setFont(Fonts.getDefaultFont());
endOfSessionBox.addActionListener(this);
endOfSessionBox.setToolTipText("Select to ensure effect ends with end of session or wave");
constraints.gridy = 2;
constraints.insets.bottom = 5;
layout.setConstraints(endOfSessionBox, constraints);
getContentPane().add(endOfSessionBox);

/*
 * Create OK button
 */

okButton = new JButton("OK");
okButton.setFont(Fonts.getDefaultFont());
okButton.addActionListener(this);
constraints.gridx = 2;
constraints.gridy = 0;
constraints.weightx = 0.0;
constraints.insets.bottom = 0;
constraints.insets.right = 5;
layout.setConstraints(okButton, constraints);
getContentPane().add(okButton);

/*
 * Create Cancel button
 */

cancelButton = new JButton("Cancel");
cancelButton.setFont(Fonts.getDefaultFont());
cancelButton.addActionListener(this);
// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus, not only
// the Cancel button.
cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);
constraints.gridy = 1;
constraints.insets.bottom = 5;
layout.setConstraints(cancelButton, constraints);
getContentPane().add(cancelButton);

/*
 * Set focus traversal policy for dialog
 */

setFocusTraversalPolicy(new EffectFocusPolicy(this));

/*
 * Set accepted to false
 */

accepted = false;

/*
 * Initialise
 */

this.effect = effect;
// startValue and endValue hold the last accepted field values; focus handlers restore a field to
// them after rejecting input.
this.startValue = this.effect.getStart();
startField.setTime(this.effect.getStart());
// An end time of zero or less means the effect runs to the end of the session, so the box starts
// ticked and the fields show originalEnd instead.
if (this.effect.getEnd() > 0.0) {

  endOfSessionBox.setSelected(false);
  this.endValue = this.effect.getEnd();
  endField.setTime(this.effect.getEnd());

}
else {

  endOfSessionBox.setSelected(true);
  this.endValue = originalEnd;
  endField.setTime(originalEnd);
  endField.getMinutesField().setEnabled(false);
  endField.getSecondsField().setEnabled(false);
  endField.getMillisField().setEnabled(false);

}
// Kept so that ticking the end of session box later can restore the displayed end to this value.
this.originalEnd = originalEnd;

pack();

}

/**
 * Returns whether the changes in this dialog were accepted.
 * @return  true if accepted, false otherwise
 */

public
final
boolean isAccepted()
{

return(accepted);

}

/**
 * Handles action events for OK, Cancel, the end of session checkbox and the time fields
 * @param  event  the action event
 */

public
final
void actionPerformed(ActionEvent  event)
{

int  value;

/*
 * Handle OK and Cancel button presses
 */

if (event.getSource() == okButton) {

  /*
   * Test start values
   */

  try {

    // Each part is parsed as a float then truncated to an int, so "2.7" passes as 2 and "-0.5"
    // truncates to 0 and passes the non-negative test.
    if ((value = (int)Float.parseFloat(startField.getMinutesField().getText())) < 0) {

      // On a bad start value focus moves to the end field, not back to the start field; the end
      // checks below do the mirror of this.
      endField.getMinutesField().grabFocus();
      return;

    }

  }
  catch (NumberFormatException exception) {

    endField.getMinutesField().grabFocus();
    return;

  }

  try {

    if (((value = (int)Float.parseFloat(startField.getSecondsField().getText())) < 0) || (value > 59)) {

      endField.getMinutesField().grabFocus();
      return;

    }

  }
  catch (NumberFormatException exception) {

    endField.getMinutesField().grabFocus();
    return;

  }

  try {

    // Seconds may go up to 999, not 59, so a start can be typed as, for example, 0 h 0 m 125 s.
    if (((value = (int)Float.parseFloat(startField.getMillisField().getText())) < 0) || (value > 999)) {

      endField.getMinutesField().grabFocus();
      return;

    }

  }
  catch (NumberFormatException exception) {

    endField.getMinutesField().grabFocus();
    return;

  }

  /*
   * Test end values
   */

  try {

    if ((value = (int)Float.parseFloat(endField.getMinutesField().getText())) < 0) {

      startField.getMinutesField().grabFocus();
      return;

    }

  }
  catch (NumberFormatException exception) {

    startField.getMinutesField().grabFocus();
    return;

  }

  try {

    if (((value = (int)Float.parseFloat(endField.getSecondsField().getText())) < 0) || (value > 59)) {

      startField.getMinutesField().grabFocus();
      return;

    }

  }
  catch (NumberFormatException exception) {

    startField.getMinutesField().grabFocus();
    return;

  }

  try {

    if (((value = (int)Float.parseFloat(endField.getMillisField().getText())) < 0) || (value > 999)) {

      startField.getMinutesField().grabFocus();
      return;

    }

  }
  catch (NumberFormatException exception) {

    startField.getMinutesField().grabFocus();
    return;

  }

  /*
   * Test relationship between start and end
   */

  double  start = startField.getTime();
  // Minus one is stored as the end when the end of session box is ticked, matching the rule that
  // an end of zero or less means end of session.
  double  end = -1;
  if (!endOfSessionBox.isSelected()) {

    end = endField.getTime();

  }
  // Only checked for a real end time; start equal to end is allowed, for example 10 s to 10 s.
  if ((end > 0.0) && (start > end)) {

    JOptionPane.showMessageDialog(this, "Please enter an end time that is greater than the start time",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    endField.grabFocus();
    return;

  }

  /*
   * Accept the changes
   */

  Object[]  undoArgs = new Object[1];
  undoArgs[0] = effect;
  AppContext.undoManager.addEdit(undoArgs, "Undo Effect Times");
  effect.setStart(start);
  effect.setEnd(end);
  accepted = true;

  /*
   * Return to calling object
   */

  dispose();

}
else if (event.getSource() == cancelButton) {

  /*
   * Cancel the changes
   */

  accepted = false;

  /*
   * Return to calling object
   */

  dispose();

}
else if (event.getSource() == endOfSessionBox) {

  /*
   * End of session box was selected, enable or disable end point fields as appropriate
   */

  if (endOfSessionBox.isSelected()) {

    endField.getMinutesField().setEnabled(false);
    endField.getSecondsField().setEnabled(false);
    endField.getMillisField().setEnabled(false);
    // Ticking the box resets the shown end to originalEnd; unticking leaves that value in place
    // for the user to edit.
    endField.setTime(originalEnd);

  }
  else {

    endField.getMinutesField().setEnabled(true);
    endField.getSecondsField().setEnabled(true);
    endField.getMillisField().setEnabled(true);

  }

}
else if (event.getSource() == startField.getMinutesField()) {

  /*
   * Deal with pressing enter in the start hours field
   */

  try {

    if ((value = (int)Float.parseFloat(startField.getMinutesField().getText())) < 0) {

      endField.getMinutesField().grabFocus();
      return;

    }
    // Pressing Enter in a field only records startValue when that field parses; other fields are
    // not checked here.
    startValue = startField.getTime();

  }
  catch (NumberFormatException exception) {

    endField.getMinutesField().grabFocus();
    return;

  }

}
else if (event.getSource() == startField.getSecondsField()) {

  /*
   * Deal with pressing enter in the start minutes field
   */

  try {

    if (((value = (int)Float.parseFloat(startField.getSecondsField().getText())) < 0) || (value > 59)) {

      endField.getMinutesField().grabFocus();
      return;

    }
    startValue = startField.getTime();

  }
  catch (NumberFormatException exception) {

    endField.getMinutesField().grabFocus();
    return;

  }

}
else if (event.getSource() == startField.getMillisField()) {

  /*
   * Deal with pressing enter in the start seconds field
   */

  try {

    if (((value = (int)Float.parseFloat(startField.getMillisField().getText())) < 0) || (value > 999)) {

      endField.getMinutesField().grabFocus();
      return;

    }
    startValue = startField.getTime();

  }
  catch (NumberFormatException exception) {

    endField.getMinutesField().grabFocus();
    return;

  }

}
else if (event.getSource() == endField.getMinutesField()) {

  /*
   * Deal with pressing enter in the end hours field
   */

  try {

    if ((value = (int)Float.parseFloat(endField.getMinutesField().getText())) < 0) {

      startField.getMinutesField().grabFocus();
      return;

    }
    endValue = endField.getTime();

  }
  catch (NumberFormatException exception) {

    startField.getMinutesField().grabFocus();
    return;

  }

}
else if (event.getSource() == endField.getSecondsField()) {

  /*
   * Deal with pressing enter in the end minutes field
   */

  try {

    if (((value = (int)Float.parseFloat(endField.getSecondsField().getText())) < 0) || (value > 59)) {

      startField.getMinutesField().grabFocus();
      return;

    }
    endValue = endField.getTime();

  }
  catch (NumberFormatException exception) {

    startField.getMinutesField().grabFocus();
    return;

  }

}
else if (event.getSource() == endField.getMillisField()) {

  /*
   * Deal with pressing enter in the end seconds field
   */

  try {

    if (((value = (int)Float.parseFloat(endField.getMillisField().getText())) < 0) || (value > 999)) {

      startField.getMinutesField().grabFocus();
      return;

    }
    endValue = endField.getTime();

  }
  catch (NumberFormatException exception) {

    startField.getMinutesField().grabFocus();
    return;

  }

}

}

/**
 * Handles focus gained events (unused)
 * @param  event  the focus event
 */

public
final
void focusGained(FocusEvent  event)
{
}

/**
 * Handles focus lost events for the time fields
 * @param  event  the focus event
 */

public
final
void focusLost(FocusEvent  event)
{

// secondValue holds the value of the other field checked in the guard step.
int  value;
int  secondValue;

/*
 * Handle focus lost for start hours field
 */

if (event.getSource() == startField.getMinutesField()) {

  /*
   * Skip the check unless the minutes and seconds fields hold valid values
   */

  try {

    // The guard returns quietly when any other part of the same time is invalid, so only one error
    // dialog shows for a half-edited time.
    if (((value = (int)Float.parseFloat(startField.getSecondsField().getText())) < 0) || (value > 59)) { return; }
    if (((secondValue = (int)Float.parseFloat(startField.getMillisField().getText())) < 0) || (secondValue > 999)) {

      return;

    }

  }
  catch (NumberFormatException exception) {

    return;

  }

  /*
   * Check for valid contents
   */

  try {

    // Zero hours passes this check although the message asks for a number greater than 0.
    if ((value = (int)Float.parseFloat(startField.getMinutesField().getText())) < 0) {

      JOptionPane.showMessageDialog(this, "Please enter a number greater than 0",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
      // After an error the whole field is reset to the last accepted value, undoing edits in all
      // three parts, then focus returns to the bad part.
      startField.setTime(startValue);
      startField.getMinutesField().grabFocus();
      return;

    }
    startValue = startField.getTime();

  }
  catch (NumberFormatException exception) {

    JOptionPane.showMessageDialog(this, "Please enter a valid number",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    startField.setTime(startValue);
    startField.getMinutesField().grabFocus();
    return;

  }

}

/*
 * Handle focus lost for start minutes field
 */

else if (event.getSource() == startField.getSecondsField()) {

  /*
   * Skip the check unless the hours and seconds fields hold valid values
   */

  try {

    if ((value = (int)Float.parseFloat(startField.getMinutesField().getText())) < 0) { return; }
    if (((secondValue = (int)Float.parseFloat(startField.getMillisField().getText())) < 0) || (secondValue > 999)) {

      return;

    }

  }
  catch (NumberFormatException exception) {

    return;

  }

  /*
   * Check for valid contents
   */

  try {

    if (((value = (int)Float.parseFloat(startField.getSecondsField().getText())) < 0) || (value > 59)) {

      JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 59",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
      startField.setTime(startValue);
      startField.getSecondsField().grabFocus();
      return;

    }
    startValue = startField.getTime();

  }
  catch (NumberFormatException exception) {

    JOptionPane.showMessageDialog(this, "Please enter a valid number",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    startField.setTime(startValue);
    startField.getSecondsField().grabFocus();
    return;

  }

}

/*
 * Handle focus lost for start seconds field
 */


else if (event.getSource() == startField.getMillisField()) {

  /*
   * Skip the check unless the hours and minutes fields hold valid values
   */

  try {

    if ((value = (int)Float.parseFloat(startField.getMinutesField().getText())) < 0) { return; }
    if (((secondValue = (int)Float.parseFloat(startField.getSecondsField().getText())) < 0) || (secondValue > 59)) {

      return;

    }

  }
  catch (NumberFormatException exception) {

    return;

  }

  /*
   * Check for valid contents
   */

  try {

    if (((value = (int)Float.parseFloat(startField.getMillisField().getText())) < 0) || (value > 999)) {

      JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 999",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
      startField.setTime(startValue);
      startField.getMillisField().grabFocus();
      return;

    }
    startValue = startField.getTime();

  }
  catch (NumberFormatException exception) {

    JOptionPane.showMessageDialog(this, "Please enter a valid number",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    startField.setTime(startValue);
    startField.getMillisField().grabFocus();
    return;

  }

}

/*
 * Handle focus lost for end hours field
 */

else if (event.getSource() == endField.getMinutesField()) {

  /*
   * Skip the check unless the minutes and seconds fields hold valid values
   */

  try {

    if (((value = (int)Float.parseFloat(endField.getSecondsField().getText())) < 0) || (value > 59)) { return; }
    if (((secondValue = (int)Float.parseFloat(endField.getMillisField().getText())) < 0) || (secondValue > 999)) {

      return;

    }

  }
  catch (NumberFormatException exception) {

    return;

  }

  /*
   * Check for valid contents
   */

  try {

    if ((value = (int)Float.parseFloat(endField.getMinutesField().getText())) < 0) {

      JOptionPane.showMessageDialog(this, "Please enter a number greater than 0",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
      endField.setTime(endValue);
      endField.getMinutesField().grabFocus();
      return;

    }
    endValue = endField.getTime();

  }
  catch (NumberFormatException exception) {

    JOptionPane.showMessageDialog(this, "Please enter a valid number",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    endField.setTime(endValue);
    endField.getMinutesField().grabFocus();
    return;

  }

}

/*
 * Handle focus lost for end minutes field
 */

else if (event.getSource() == endField.getSecondsField()) {

  /*
   * Skip the check unless the hours and seconds fields hold valid values
   */

  try {

    if ((value = (int)Float.parseFloat(endField.getMinutesField().getText())) < 0) { return; }
    if (((secondValue = (int)Float.parseFloat(endField.getMillisField().getText())) < 0) || (secondValue > 999)) {

      return;

    }

  }
  catch (NumberFormatException exception) {

    return;

  }

  /*
   * Check for valid contents
   */

  try {

    if (((value = (int)Float.parseFloat(endField.getSecondsField().getText())) < 0) || (value > 59)) {

      JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 59",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
      endField.setTime(endValue);
      endField.getSecondsField().grabFocus();
      return;

    }
    endValue = endField.getTime();

  }
  catch (NumberFormatException exception) {

    JOptionPane.showMessageDialog(this, "Please enter a valid number",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    endField.setTime(endValue);
    endField.getSecondsField().grabFocus();
    return;

  }

}

/*
 * Handle focus lost for end seconds field
 */

else if (event.getSource() == endField.getMillisField()) {

  /*
   * Skip the check unless the hours and minutes fields hold valid values
   */

  try {

    if ((value = (int)Float.parseFloat(endField.getMinutesField().getText())) < 0) { return; }
    if (((secondValue = (int)Float.parseFloat(endField.getSecondsField().getText())) < 0) || (secondValue > 59)) {

      return;

    }

  }
  catch (NumberFormatException exception) {

    return;

  }

  /*
   * Check for valid contents
   */

  try {

    if (((value = (int)Float.parseFloat(endField.getMillisField().getText())) < 0) || (value > 999)) {

      JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 999",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
      endField.setTime(endValue);
      endField.getMillisField().grabFocus();
      return;

    }
    endValue = endField.getTime();

  }
  catch (NumberFormatException exception) {

    JOptionPane.showMessageDialog(this, "Please enter a valid number",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
    endField.setTime(endValue);
    endField.getMillisField().grabFocus();
    return;

  }

}

}

}
