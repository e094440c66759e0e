/*
 * Edits the start and end times of a wave block through two TimeField controls, each split into
 * minutes, seconds and milliseconds subfields. A change to either time, applied by Enter or by
 * leaving a subfield, shifts the other time by the same amount, so the block keeps its length;
 * prevStart and prevEnd hold the last applied times, serving as the baseline for that shift and as
 * the value restored after bad input. OK checks all six subfields, registers an undo edit and
 * moves the track to the start time, while Cancel or Escape close without changes. isConfirmed
 * tells the caller afterwards which way the dialog was closed.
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public final class WaveMoveDialog extends JDialog implements ActionListener, FocusListener {
  private TimeField startField;
  private TimeField endField;
  /**
   * Start time as of the last applied change; the next shift of the end time is measured from it,
   * and bad start input is reset to it.
   */
  private double prevStart;
  /**
   * End time as of the last applied change, used the same way for edits to the end field.
   */
  private double prevEnd;
  private JButton okButton;
  private JButton cancelButton;
  /**
   * Set to true only on the OK path, just before the dialog is disposed; left false for Cancel,
   * Escape or closing the window.
   */
  boolean confirmed;
  private AudioInput track;
  private Track2 model;

  public WaveMoveDialog(final AudioInput track, AudioDocument doc, Track2 model) {
  	super(AppContext.frame);
    this.setTitle("Wave Position (mm:ss.ms)");
    this.track = track;
    confirmed = false;
    CancelKeyAction cancelAction = new CancelKeyAction(this);
    GridBagLayout layout;
    GridBagConstraints constraints = new GridBagConstraints();

    layout = new GridBagLayout();
    getContentPane().setLayout(layout);

    JLabel l = new JLabel("Start: ");
    l.setFont(Fonts.getDefaultFont());
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.insets.left = 5;
    constraints.insets.top = 5;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(l, constraints);
    getContentPane().add(l);
    startField = new TimeField();
    // The start comes from the document's start time and the end from its block end, so the
    // initial gap between them is the block length that later shifts preserve.
    startField.setTime(doc.getStartTime());
    startField.setToolTipText("Start time of wave block");
    // Every subfield gets both listeners, so Enter in any of them and leaving any of them both
    // apply a change.
    startField.getMinutesField().addActionListener(this);
    startField.getSecondsField().addActionListener(this);
    startField.getMillisField().addActionListener(this);
    startField.getMinutesField().addFocusListener(this);
    startField.getSecondsField().addFocusListener(this);
    startField.getMillisField().addFocusListener(this);
    constraints.gridx = 1;
    layout.setConstraints(startField, constraints);
    getContentPane().add(startField);

    l = new JLabel("End: ");
    l.setFont(Fonts.getDefaultFont());
    constraints.gridx = 0;
    constraints.gridy = 1;
    // Only the second row gets a bottom margin, giving the grid padding under the End row.
    constraints.insets.bottom = 5;
    layout.setConstraints(l, constraints);
    getContentPane().add(l);
    endField = new TimeField();
    endField.setTime(doc.getBlockEnd());
    endField.setToolTipText("End time of wave block");
    endField.getMinutesField().addActionListener(this);
    endField.getSecondsField().addActionListener(this);
    endField.getMillisField().addActionListener(this);
    endField.getMinutesField().addFocusListener(this);
    endField.getSecondsField().addFocusListener(this);
    endField.getMillisField().addFocusListener(this);
    constraints.gridx = 1;
    layout.setConstraints(endField, constraints);
    getContentPane().add(endField);

    okButton = new JButton("OK");
    okButton.setFont(Fonts.getDefaultFont());
    okButton.addActionListener(this);
    // The buttons go in a third column, OK beside the Start row and Cancel beside the End row.
    constraints.gridx = 2;
    constraints.gridy = 0;
    constraints.insets.right = 5;
    // Cleared for the first row and set again for Cancel, mirroring the label rows.
    constraints.insets.bottom = 0;
    layout.setConstraints(okButton, constraints);
    getContentPane().add(okButton);

    cancelButton = new JButton("Cancel");
    cancelButton.setFont(Fonts.getDefaultFont());
    cancelButton.addActionListener(this);
    // Bound in window scope on the Cancel button, so Escape cancels whichever component has focus.
    cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
    cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);
    constraints.gridy = 1;
    constraints.insets.bottom = 5;
    layout.setConstraints(cancelButton, constraints);
    getContentPane().add(cancelButton);
    
    this.model = model;
    // Baselines are read back from the fields after setTime, so the first shift is measured
    // against the times the fields actually hold.
    prevStart = startField.getTime();
    prevEnd = endField.getTime();

    this.pack();
  }

  /**
   * Meaningful once the dialog has been closed; reads false until OK succeeds.
   */
  public final boolean isConfirmed() {
    return confirmed;
  }

  public final void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Checks the start subfields and then the end subfields in turn: minutes at least 0, seconds 0
    // to 59, milliseconds 0 to 999. Each is parsed as a float and truncated, so "59.9" counts as
    // 59. The first failure moves focus to OK and returns with the dialog still open; the parsed
    // numbers are only range-checked, and the times applied come from getTime.
    if (source == okButton) {
      int minutes;
      int seconds;
      int ms;

      try {
        minutes = (int)Float.parseFloat(startField.getMinutesField().getText());
        if (minutes < 0) {
          okButton.grabFocus();
          return;
        }
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      try {
        seconds = (int)Float.parseFloat(startField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59)) {
          okButton.grabFocus();
          return;
        }
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      try {
        ms = (int)Float.parseFloat(startField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999)) {
          okButton.grabFocus();
          return;
        }
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      try {
        minutes = (int)Float.parseFloat(endField.getMinutesField().getText());
        if (minutes < 0) {
          okButton.grabFocus();
          return;
        }
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      try {
        seconds = (int)Float.parseFloat(endField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59)) {
          okButton.grabFocus();
          return;
        }
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      try {
        ms = (int)Float.parseFloat(endField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999)) {
          okButton.grabFocus();
          return;
        }
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      // The edit is built and registered with the undo manager while the track still sits at its
      // old position.
      MoveWaveEdit moveWaveEdit = new MoveWaveEdit();
      moveWaveEdit.addWave(track);
      moveWaveEdit.track = model;
      AppContext.undoManager.addEdit(new Object[] {
						   moveWaveEdit},
        "Undo Move Wave");
      // The two getPosition terms cancel, so the track moves to the start time: from 10.0 with a
      // start of 12.5, 10.0 + 12.5 - 10.0 gives 12.5. The end field is not passed on here.
      track.setPosition(track.getPosition() + startField.getTime() - track.getPosition(), false);
      track.refresh();
      
      // Set before dispose so a caller waiting on the dialog reads true.
      confirmed = true;
      dispose();
    } else if (source == cancelButton) {
      confirmed = false;
      dispose();
    } else if (source == startField.getMinutesField()) {
      int minutes;
      try {
        minutes = (int)Float.parseFloat(startField.getMinutesField().getText());
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      if (minutes < 0) {
        okButton.grabFocus();
        return;
      }

      // Shifts the end by the change in start: with prevStart 5.0, prevEnd 8.0 and a new start of
      // 6.0, the end becomes 8.0 + 6.0 - 5.0 = 9.0, keeping the 3.0 length. Both baselines are
      // then updated so the next delta starts from here.
      endField.setTime(endField.getTime() + startField.getTime() - prevStart);
      prevStart = startField.getTime();
      prevEnd = endField.getTime();
    } else if (source == startField.getSecondsField()) {
      int seconds;
      try {
        seconds = (int)Float.parseFloat(startField.getSecondsField().getText());
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      if ( (seconds < 0) || (seconds > 59)) {
        okButton.grabFocus();
        return;
      }
      endField.setTime(endField.getTime() + startField.getTime() - prevStart);
      prevStart = startField.getTime();
      prevEnd = endField.getTime();
    } else if (source == startField.getMillisField()) {
      int ms;
      try {
        ms = (int)Float.parseFloat(startField.getMillisField().getText());
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      if ( (ms < 0) || (ms > 999)) {
        okButton.grabFocus();
        return;
      }
      endField.setTime(endField.getTime() + startField.getTime() - prevStart);
      prevStart = startField.getTime();
      prevEnd = endField.getTime();
    } else if (source == endField.getMinutesField()) {
      int minutes;
      try {
        minutes = (int)Float.parseFloat(endField.getMinutesField().getText());
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      if (minutes < 0) {
        okButton.grabFocus();
        return;
      }
      // Both baselines are refreshed after the shift, so a following focusLost on the same values
      // computes a zero delta and does not shift a second time.
      startField.setTime(startField.getTime() + endField.getTime() - prevEnd);
      prevStart = startField.getTime();
      prevEnd = endField.getTime();
    } else if (source == endField.getSecondsField()) {
      int seconds;
      try {
        seconds = (int)Float.parseFloat(endField.getSecondsField().getText());
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      if ( (seconds < 0) || (seconds > 59)) {
        okButton.grabFocus();
        return;
      }
      startField.setTime(startField.getTime() + endField.getTime() - prevEnd);
      prevStart = startField.getTime();
      prevEnd = endField.getTime();
    } else if (source == endField.getMillisField()) {
      int ms;
      try {
        ms = (int)Float.parseFloat(endField.getMillisField().getText());
      } catch (NumberFormatException nfe) {
        okButton.grabFocus();
        return;
      }
      if ( (ms < 0) || (ms > 999)) {
        okButton.grabFocus();
        return;
      }
      startField.setTime(startField.getTime() + endField.getTime() - prevEnd);
      prevStart = startField.getTime();
      prevEnd = endField.getTime();
    }
  }

  public final void focusGained(FocusEvent fe) {
  }

  /**
   * Each branch first silently checks the two other subfields of the same TimeField and returns
   * without a message or shift if either is invalid, leaving that subfield to report its own error
   * when it loses focus. Only then is the subfield that lost focus checked. Bad input shows a
   * message, resets the whole TimeField to its baseline and puts focus back in that subfield; good
   * input shifts the other field.
   */
  public final void focusLost(FocusEvent fe) {
    int minutes;
    int seconds;
    int ms;

    if (fe.getSource() == startField.getMinutesField()) {
      try {
        seconds = (int)Float.parseFloat(startField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59))
          return;
        ms = (int)Float.parseFloat(startField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999))
          return;
      } catch (NumberFormatException nfe) {
        return;
      }
      try {
        minutes = (int)Float.parseFloat(startField.getMinutesField().getText());
        if (minutes < 0) {
          JOptionPane.showMessageDialog(this, "Please enter a number greater than 0", "Error", JOptionPane.ERROR_MESSAGE);
          // Resetting to prevStart puts back all three start subfields, not just minutes, so the
          // field again matches the baseline the end was last shifted from.
          startField.setTime(prevStart);
          startField.getMinutesField().grabFocus();
          return;
        }
        // After an Enter that already applied this value, prevStart equals the current start, so
        // this adds 0 and the end stays put.
        endField.setTime(endField.getTime() + startField.getTime() - prevStart);
        prevStart = startField.getTime();
        prevEnd = endField.getTime();
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
        startField.setTime(prevStart);
        startField.getMinutesField().grabFocus();
      }
    } else if (fe.getSource() == startField.getSecondsField()) {
      try {
        minutes = (int)Float.parseFloat(startField.getMinutesField().getText());
        if (minutes < 0)
          return;
        ms = (int)Float.parseFloat(startField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999))
          return;
      } catch (NumberFormatException nfe) {
        return;
      }
      try {
        seconds = (int)Float.parseFloat(startField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59)) {
          JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 59", "Error", JOptionPane.ERROR_MESSAGE);
          startField.setTime(prevStart);
          startField.getSecondsField().grabFocus();
          return;
        }
        // Same shift as the minutes branch: the end moves by however far the start has moved from
        // prevStart.
        endField.setTime(endField.getTime() + startField.getTime() - prevStart);
        prevStart = startField.getTime();
        prevEnd = endField.getTime();
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
        startField.setTime(prevStart);
        startField.getSecondsField().grabFocus();
      }
    } else if (fe.getSource() == startField.getMillisField()) {
      try {
        minutes = (int)Float.parseFloat(startField.getMinutesField().getText());
        if (minutes < 0)
          return;
        seconds = (int)Float.parseFloat(startField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59))
          return;
      } catch (NumberFormatException nfe) {
        return;
      }
      try {
        ms = (int)Float.parseFloat(startField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999)) {
          JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 999", "Error", JOptionPane.ERROR_MESSAGE);
          startField.setTime(prevStart);
          startField.getMillisField().grabFocus();
          return;
        }
        // Same shift as the other start branches.
        endField.setTime(endField.getTime() + startField.getTime() - prevStart);
        prevStart = startField.getTime();
        prevEnd = endField.getTime();
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
        startField.setTime(prevStart);
        startField.getMillisField().grabFocus();
      }
    } else if (fe.getSource() == endField.getMinutesField()) {
      // The end branches mirror the start branches, with prevEnd as the baseline and the start
      // field as the one that moves.
      try {
        seconds = (int)Float.parseFloat(endField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59))
          return;
        ms = (int)Float.parseFloat(endField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999))
          return;
      } catch (NumberFormatException nfe) {
        return;
      }
      try {
        minutes = (int)Float.parseFloat(endField.getMinutesField().getText());
        if (minutes < 0) {
          JOptionPane.showMessageDialog(this, "Please enter a number greater than 0", "Error", JOptionPane.ERROR_MESSAGE);
          // Resetting to prevEnd restores all three end subfields to the last applied end time.
          endField.setTime(prevEnd);
          endField.getMinutesField().grabFocus();
          return;
        }
        // The start moves by the end's change from prevEnd: with prevEnd 9.0, a new end of 10.0
        // and a start of 6.0, the start becomes 7.0.
        startField.setTime(startField.getTime() + endField.getTime() - prevEnd);
        prevStart = startField.getTime();
        prevEnd = endField.getTime();
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
        endField.setTime(prevEnd);
        endField.getMinutesField().grabFocus();
      }
    } else if (fe.getSource() == endField.getSecondsField()) {
      try {
        minutes = (int)Float.parseFloat(endField.getMinutesField().getText());
        if (minutes < 0)
          return;
        ms = (int)Float.parseFloat(endField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999))
          return;
      } catch (NumberFormatException nfe) {
        return;
      }
      try {
        seconds = (int)Float.parseFloat(endField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59)) {
          JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 59", "Error", JOptionPane.ERROR_MESSAGE);
          endField.setTime(prevEnd);
          endField.getSecondsField().grabFocus();
          return;
        }
        // Same shift as the end minutes branch.
        startField.setTime(startField.getTime() + endField.getTime() - prevEnd);
        prevStart = startField.getTime();
        prevEnd = endField.getTime();
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
        endField.setTime(prevEnd);
        endField.getSecondsField().grabFocus();
      }
    } else if (fe.getSource() == endField.getMillisField()) {
      try {
        minutes = (int)Float.parseFloat(endField.getMinutesField().getText());
        if (minutes < 0)
          return;
        seconds = (int)Float.parseFloat(endField.getSecondsField().getText());
        if ( (seconds < 0) || (seconds > 59))
          return;
      } catch (NumberFormatException nfe) {
        return;
      }
      try {
        ms = (int)Float.parseFloat(endField.getMillisField().getText());
        if ( (ms < 0) || (ms > 999)) {
          JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 999", "Error", JOptionPane.ERROR_MESSAGE);
          endField.setTime(prevEnd);
          endField.getMillisField().grabFocus();
          return;
        }
        // Same shift as the other end branches, followed by the baseline update that keeps a
        // repeated run from shifting again.
        startField.setTime(startField.getTime() + endField.getTime() - prevEnd);
        prevStart = startField.getTime();
        prevEnd = endField.getTime();
      } catch (NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
        endField.setTime(prevEnd);
        endField.getMillisField().grabFocus();
      }
    }
  }
}
