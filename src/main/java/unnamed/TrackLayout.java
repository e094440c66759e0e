/*
 * Places the project's track rows in one column, each trackHeight tall. Every row is as wide as
 * the widest row's preferred width or the pane, whichever is larger.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Stacks the track rows of the multitrack window, one track height each, all as wide as the widest
 * row or the pane.
 */
final class TrackLayout implements LayoutManager {

   private final Project2 project;

   TrackLayout(Project2 project, Project2 document) {
      this.project = project;
   }

   @Override
   public void addLayoutComponent(String name, Component comp) {
   }

   @Override
   public void removeLayoutComponent(Component comp) {
   }

   /**
    * Sizes come from project.tracks rather than the container's children, and the add and remove
    * hooks keep nothing.
    */
   @Override
   public Dimension preferredLayoutSize(Container container) {
      int width = 0;
      for (WaveEditorPanel row : project.tracks) {
         width = Math.max(width, row.getPreferredSize().width);
      }
      return new Dimension(width, project.tracks.length * LayoutMetrics.trackHeight);
   }

   @Override
   public Dimension minimumLayoutSize(Container container) {
      return new Dimension(0, project.tracks.length * LayoutMetrics.trackHeight);
   }

   @Override
   public void layoutContainer(Container container) {
      int width = Math.max(container.getWidth(), preferredLayoutSize(container).width);
      for (int i = 0; i < project.tracks.length; i++) {
         // Row i starts at y = i * trackHeight, so row 2 sits two track heights down.
         project.tracks[i].setBounds(0, i * LayoutMetrics.trackHeight, width, LayoutMetrics.trackHeight);
      }
   }
}
