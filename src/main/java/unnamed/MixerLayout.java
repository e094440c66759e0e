/*
 * Lays out a fixed set of at least fifteen child components at hard-coded pixel positions chosen
 * by child index, with the lower area stretching to fill the container's height.
 * preferredLayoutSize always re-measures and returns a fixed width of 170 plus insets, with a
 * height taken from the LayoutMetrics header and border heights. minimumLayoutSize returns the
 * largest minimum width and height among visible children, taken from the last measurement. The
 * needsMeasure flag lets layoutContainer skip measuring once either size query has run.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public final class MixerLayout
implements LayoutManager {
   /**
    * Cached by measureComponents; the minimum pair is read only by minimumLayoutSize, which
    * returns zeros plus insets until a measurement has run.
    */
   private int minWidth = 0;
   private int minHeight = 0;
   private int prefWidth = 0;
   private int prefHeight = 0;
   private boolean needsMeasure = true;

   public MixerLayout(TrackControls controls) {
   }

   public final void addLayoutComponent(String name, Component component) {
   }

   public final void removeLayoutComponent(Component component) {
   }

   /**
    * Preferred size is fixed and ignores the children; the minimum size is the largest minimum
    * width and height found among visible children, with hidden ones skipped.
    */
   private void measureComponents(Container c) {
      int numComponents = c.getComponentCount();
      this.prefWidth = 170;
      this.prefHeight = LayoutMetrics.headerHeight + LayoutMetrics.borderHeight;
      this.minWidth = 0;
      this.minHeight = 0;
      for (int n = 0; n < numComponents; ++n) {
         Component currentComponent;
         if (!(currentComponent = c.getComponent(n)).isVisible()) continue;
         this.minWidth = Math.max(currentComponent.getMinimumSize().width, this.minWidth);
         this.minHeight = Math.max(currentComponent.getMinimumSize().height, this.minHeight);
      }
   }

   public final Dimension preferredLayoutSize(Container container) {
      Dimension dimension = new Dimension(0, 0);
      this.measureComponents(container);
      Insets insets = container.getInsets();
      dimension.width = this.prefWidth + insets.left + insets.right;
      dimension.height = this.prefHeight + insets.top + insets.bottom;
      this.needsMeasure = false;
      return dimension;
   }

   public final Dimension minimumLayoutSize(Container container) {
      Dimension dimension = new Dimension(0, 0);
      Insets insets = container.getInsets();
      dimension.width = this.minWidth + insets.left + insets.right;
      dimension.height = this.minHeight + insets.top + insets.bottom;
      // No measurement happens here, so the result reflects whatever the last preferredLayoutSize
      // or layoutContainer call cached.
      this.needsMeasure = false;
      return dimension;
   }

   // Fixed positions by component index; the lower area grows with the container height.
   public final void layoutContainer(Container container) {
      Insets insets = container.getInsets();
      // Inner height; 316 is the height at which the stretching area is 30 pixels tall, e.g. n =
      // 416 gives component 6 a height of 130 and moves component 2 down to y = 321.
      int n = container.getSize().height - (insets.top + insets.bottom);
      if (this.needsMeasure) {
         this.measureComponents(container);
      }
      container.getComponent(0).setBounds(10, 10, 65, 140);
      container.getComponent(1).setBounds(80, 10, 65, 140);
      Component component = container.getComponent(11);
      Dimension d = component.getPreferredSize();
      // Component 11's preferred size is reused for 12, 13 and 14; 11 and 12 sit side by side with
      // a 2-pixel gap, right-aligned at x = 245 and bottom-aligned at y = 150, e.g. width 20 puts
      // 11 at x = 203 and 12 at x = 225.
      component.setBounds(245 - d.width - d.width - 2, 150 - d.height, d.width, d.height);
      container.getComponent(12).setBounds(245 - d.width, 150 - d.height, d.width, d.height);
      // Narrowed by the shared width plus 10 so it leaves the right-hand column free for
      // components 13 and 14.
      container.getComponent(2).setBounds(10, 206 + n - 316 + 5 + 10, 235 - d.width - 10, 90);
      container.getComponent(3).setBounds(155, 10, 30, 140);
      container.getComponent(4).setBounds(190, 10, 55, 16);
      container.getComponent(5).setBounds(10, 160, 80, 16);
      container.getComponent(6).setBounds(10, 181, 235, n - 316 + 30);
      container.getComponent(7).setBounds(52, 160, 46, 16);
      container.getComponent(8).setBounds(101, 160, 46, 16);
      container.getComponent(9).setBounds(150, 160, 46, 16);
      container.getComponent(10).setBounds(199, 160, 46, 16);
      container.getComponent(13).setBounds(245 - d.width, 206 + n - 316 + 5 + 10, d.width, d.height);
      container.getComponent(14).setBounds(245 - d.width, 206 + n - 316 + 5 + 50 + 10, d.width, d.height);
   }

   public final String toString() {
      return this.getClass().getName();
   }
}
