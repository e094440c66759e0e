package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the buffer preferences dialog by child index: six rows of a control (children 0, 2 ..
 * 10) with its label to the right (1, 3 .. 11), then OK (12) and Cancel (13) at the bottom right.
 * The dialog argument is ignored.
 */
public final class BufferLayout implements LayoutManager {
   private int controlWidth;
   private int labelWidth;
   private int rowHeight;

   public BufferLayout(BufferPreferencesDialog dialog) {
   }

   public final void addLayoutComponent(String name, Component component) {
   }

   public final void removeLayoutComponent(Component component) {
   }

   /** The widest control, the widest label and the tallest of either. */
   private void measure(Container c) {
      // Cleared first so that each call reflects the current preferred sizes.
      controlWidth = labelWidth = rowHeight = 0;
      // Only the twelve row children are measured; the fixed-size buttons never widen the columns.
      // The dialog must have at least 14 children.
      for (int n = 0; n < 12; n++) {
         Dimension d = c.getComponent(n).getPreferredSize();
         if (n % 2 == 0) {
            controlWidth = Math.max(controlWidth, d.width);
         } else {
            labelWidth = Math.max(labelWidth, d.width);
         }
         rowHeight = Math.max(rowHeight, d.height);
      }
   }

   public final Dimension preferredLayoutSize(Container container) {
      measure(container);
      Insets insets = container.getInsets();
      // Width: 10 margin + control + 10 gap + label + 10 margin, hence 30. Height: 10 top + 25
      // button + 10 bottom, hence 45.
      return new Dimension(controlWidth + labelWidth + 30 + insets.left + insets.right,
            6 * (rowHeight + 5) + 45 + insets.top + insets.bottom);
   }

   public final Dimension minimumLayoutSize(Container container) {
      return preferredLayoutSize(container);
   }

   public final void layoutContainer(Container container) {
      measure(container);
      Insets insets = container.getInsets();
      int y = insets.top + 10;
      for (int n = 0; n < 12; n += 2, y += rowHeight + 5) {
         container.getComponent(n).setBounds(insets.left + 10, y, controlWidth, rowHeight);
         // The label column starts after the 10 margin and a 10 gap.
         container.getComponent(n + 1).setBounds(insets.left + controlWidth + 20, y, labelWidth, rowHeight);
      }
      // The buttons keep 80 x 25 and stay at the bottom right however large the dialog is.
      int right = container.getWidth() - insets.right - 10;
      int bottom = container.getHeight() - insets.bottom - 10;
      // OK sits 170 from the right edge: Cancel's 80, a 10 gap, then OK's 80.
      container.getComponent(12).setBounds(right - 170, bottom - 25, 80, 25);
      container.getComponent(13).setBounds(right - 80, bottom - 25, 80, 25);
   }
}
