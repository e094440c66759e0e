/*
 * Three text fields, minutes, seconds and milliseconds, sit in a left-aligned row separated by ":"
 * and "." labels, and read and write one time in seconds. getTime adds the parsed fields up, and
 * setTime splits a rounded millisecond count back into them. Listeners, tooltip, font and enabled
 * state set on the panel are passed on to the three fields, so callers can treat it as one
 * control.
 */
package unnamed;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A time entered as minutes, seconds and milliseconds in three fields. The dialogs check the
 * fields themselves: minutes from 0, seconds 0..59, milliseconds 0..999.
 */
public class TimeField extends JPanel {

   private final JTextField minutesField = new JTextField(3);
   private final JTextField secondsField = new JTextField(2);
   private final JTextField millisField = new JTextField(3);
   private final JLabel[] separators = {new JLabel(":"), new JLabel(".")};

   public TimeField() {
      setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
      add(minutesField);
      add(separators[0]);
      add(secondsField);
      add(separators[1]);
      add(millisField);
      setTime(0);
   }

   public JTextField getMinutesField() {
      return minutesField;
   }

   public JTextField getSecondsField() {
      return secondsField;
   }

   public JTextField getMillisField() {
      return millisField;
   }

   /** The time in seconds; throws NumberFormatException when a field does not hold a number. */
   public double getTime() {
      // Float.parseFloat accepts fractions and values outside the usual ranges, and the result has
      // float precision; for example 1, 15 and 500 give 60 + 15 + 0.5 = 75.5.
      return Float.parseFloat(minutesField.getText()) * 60 + Float.parseFloat(secondsField.getText())
            + Float.parseFloat(millisField.getText()) / 1000;
   }

   public void setTime(double seconds) {
      // Rounding once to whole milliseconds keeps the three parts consistent: 75.5 s becomes 75500
      // ms, shown as 1, 15 and 500.
      long ms = Math.round(seconds * 1000);
      minutesField.setText(Long.toString(ms / 60000));
      secondsField.setText(Long.toString((ms / 1000) % 60));
      millisField.setText(Long.toString(ms % 1000));
   }

   public void addFieldActionListener(ActionListener listener) {
      minutesField.addActionListener(listener);
      secondsField.addActionListener(listener);
      millisField.addActionListener(listener);
   }

   public void addFieldFocusListener(FocusListener listener) {
      minutesField.addFocusListener(listener);
      secondsField.addFocusListener(listener);
      millisField.addFocusListener(listener);
   }

   @Override
   public void setToolTipText(String text) {
      super.setToolTipText(text);
      // The fields are still null if this runs from the superclass constructor, before field
      // initializers, so such early calls reach only the panel itself.
      if (millisField != null) {
         minutesField.setToolTipText(text);
         secondsField.setToolTipText(text);
         millisField.setToolTipText(text);
      }
   }

   @Override
   public void setFont(Font font) {
      super.setFont(font);
      if (millisField != null) {
         minutesField.setFont(font);
         secondsField.setFont(font);
         millisField.setFont(font);
         separators[0].setFont(font);
         separators[1].setFont(font);
      }
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      minutesField.setEnabled(enabled);
      secondsField.setEnabled(enabled);
      millisField.setEnabled(enabled);
   }
}
