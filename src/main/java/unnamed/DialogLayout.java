package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out TrackDialog's children in add order: the three header labels side by side on top, the
 * mixer strip below them, and the status panel along the bottom.
 */
final class DialogLayout implements LayoutManager {

   private static final int HEADER = 20;
   private static final int STATUS = 18;
   /** The mixer strip's own size, as MixerLayout places its children. */
   private static final Dimension STRIP = new Dimension(255, 380);

   DialogLayout(TrackDialog dialog) {
   }

   @Override
   public void addLayoutComponent(String name, Component component) {
   }

   @Override
   public void removeLayoutComponent(Component component) {
   }

   @Override
   public Dimension preferredLayoutSize(Container container) {
      Insets insets = container.getInsets();
      return new Dimension(STRIP.width + insets.left + insets.right, HEADER + STRIP.height + STATUS + insets.top + insets.bottom);
   }

   @Override
   public Dimension minimumLayoutSize(Container container) {
      return preferredLayoutSize(container);
   }

   @Override
   public void layoutContainer(Container container) {
      Insets insets = container.getInsets();
      int width = container.getWidth() - insets.left - insets.right;
      int height = container.getHeight() - insets.top - insets.bottom;
      for (int i = 0; i < 3; i++) {
         container.getComponent(i).setBounds(insets.left + i * width / 3, insets.top, width / 3, HEADER);
      }
      container.getComponent(3).setBounds(insets.left, insets.top + HEADER, width, height - HEADER - STATUS);
      container.getComponent(4).setBounds(insets.left, insets.top + height - STATUS, width, STATUS);
   }
}
