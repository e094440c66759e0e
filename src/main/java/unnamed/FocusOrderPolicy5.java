/*
 * Fixes the tab order of the spectrum dialog. The order list is rebuilt from the dialog's
 * components on every query, so showing or hiding the channel buttons takes effect at once. Next
 * and previous both wrap around the ends.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.util.Vector;

import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;

/**
 * Tab order of the spectrum dialog: the start and end time fields, the step, low and high
 * frequency spinners, the channel buttons when shown, Update and Close, and round again.
 */
final class FocusOrderPolicy5 extends ContainerOrderFocusTraversalPolicy {

   private final SpectrumDialog dialog;

   FocusOrderPolicy5(SpectrumDialog dialog) {
      this.dialog = dialog;
   }

   private Vector order() {
      Vector order = new Vector();
      for (TimeField field : new TimeField[] {dialog.startTimeField, dialog.endTimeField}) {
         order.add(field.getMinutesField());
         order.add(field.getSecondsField());
         order.add(field.getMillisField());
      }
      for (JSpinner spinner : new JSpinner[] {dialog.stepSpinner, dialog.lowFreqSpinner, dialog.highFreqSpinner}) {
         // Each spinner's editor text field receives focus rather than the spinner itself.
         order.add(((DefaultEditor) spinner.getEditor()).getTextField());
      }
      // The visibility of bothChannelsButton decides whether all three channel buttons are in the
      // cycle.
      if (dialog.bothChannelsButton.isVisible()) {
         order.add(dialog.bothChannelsButton);
         order.add(dialog.leftChannelButton);
         order.add(dialog.rightChannelButton);
      }
      order.add(dialog.updateButton);
      order.add(dialog.closeButton);
      return order;
   }

   @Override
   public Component getComponentAfter(Container c, Component existing) {
      Vector order = order();
      // A component not in the list gives an index of -1, so focus goes to the first entry, and
      // the last entry wraps to the first.
      return (Component) order.get((order.indexOf(existing) + 1) % order.size());
   }

   @Override
   public Component getComponentBefore(Container c, Component existing) {
      Vector order = order();
      int i = order.indexOf(existing);
      // A result of i <= 0 covers both the first entry and an unknown component, and each of them
      // goes to the last entry.
      return (Component) order.get(i <= 0 ? order.size() - 1 : i - 1);
   }

   @Override
   public Component getFirstComponent(Container c) {
      return (Component) order().firstElement();
   }

   @Override
   public Component getLastComponent(Container c) {
      return (Component) order().lastElement();
   }

   @Override
   public Component getDefaultComponent(Container c) {
      return getFirstComponent(c);
   }
}
