/*
 * Places each visible child of a Timeline as a 12x12 box centred on the x position of its marker
 * time. That x is the time minus the timeline's horizontal scroll, times one of two pixel scales
 * chosen at construction. Every child must be a Marker and the container a Timeline, because
 * layoutContainer casts both. The preferred height is fixed at 18 pixels, and the preferred width
 * follows the container's current width.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A simple layout manager for the timeline
 */

public final class TimelineLayout implements LayoutManager
{
    // The horizontal offset, reset by measure().
    private int scrollX = 0;

    // The vertical offset, reset by measure().
    private int scrollY = 0;

    // The horizontal content size, in pixels.
    private int contentWidth = 0;

    // The vertical content size, in pixels.
    private int contentHeight = 0;

    // True if the layout is dirty (needs recalculating).
    private boolean dirty = true;

    // True to position markers with the alternate pixel scale.
    private boolean alternateScale;

    public TimelineLayout(Timeline timeline, boolean alternateScale)
    {
        // alternateScale makes layoutContainer use LayoutMetrics.alternatePixelScale instead of
        // LayoutMetrics.pixelScale.
        this.alternateScale = alternateScale;
    }

    public final void addLayoutComponent(final String type, final Component component) { }

    public final void removeLayoutComponent(final Component component) { }

    /**
     * Measure the content area of the layout.
     */
    private void measure(final Container container)
    {
        final Insets insets = container.getInsets();

        contentWidth = container.getWidth() - (insets.left + insets.right);
        // The 18 pixels include the insets: with 2-pixel insets on every side, a 500-pixel-wide
        // container measures 496 by 14 of content.
        contentHeight = 18 - (insets.top + insets.bottom);

        scrollX = 0;
        scrollY = 0;
    }

    public final Dimension preferredLayoutSize(final Container container)
    {
        final Dimension preferredSize = new Dimension(0, 0);

        measure(container);

        final Insets insets = container.getInsets();
        // Adding the insets back gives the container's own width and a height of 18, so the
        // example above yields 500 by 18.
        preferredSize.width = contentWidth + insets.left + insets.right;
        preferredSize.height = contentHeight + insets.top + insets.bottom;

        dirty = false;

        return(preferredSize);
    }

    public final Dimension minimumLayoutSize(final Container container)
    {
        final Dimension minimumSize = new Dimension(0, 0);

        final Insets insets = container.getInsets();
        // The minimum size is just the insets, with no room reserved for content.
        minimumSize.width = 0 + insets.left + insets.right;
        minimumSize.height = 0 + insets.top + insets.bottom;

        dirty = false;

        return(minimumSize);
    }

    public final void layoutContainer(final Container container)
    {
        final Insets insets = container.getInsets();
        final int ncomponents = container.getComponentCount();
        // Every child shares the top inset as its y position; only x differs per child.
        int x_pos, y_pos = insets.top;

        if (dirty)
            measure(container);

        if (alternateScale)
        {   // Alternate pixel scale
            
            for (int i = 0; i < ncomponents; i += 1)
            {
                Component component;
                
                if ((component = container.getComponent(i)).isVisible())
                {
                    // x_pos is the time offset from the scroll position times the scale, truncated
                    // toward zero. With a scale of 100, time 2.5 and scroll 1.0 give 150, and the
                    // box spans 144 to 156.
                    x_pos = (int)((((Marker)component).getTime() -
                                ((Timeline)container).getScrollX()) * 
                                    LayoutMetrics.alternatePixelScale);

                    // Subtracting 6 centres the 12-pixel box on the marker time. A marker whose
                    // time is before the scroll position gets a negative x, and that box is not
                    // hidden.
                    component.setBounds(x_pos - 6, y_pos, 12, 12);
                }
            }
        }
        else
        {   // Regular pixel scale
            
            for (int i = 0; i < ncomponents; i += 1)
            {
                Component component;
                
                if ((component = container.getComponent(i)).isVisible())
                {
                    // Same formula with LayoutMetrics.pixelScale.
                    x_pos = (int)((((Marker)component).getTime() -
                                ((Timeline)container).getScrollX()) *
                                    LayoutMetrics.pixelScale);

                    component.setBounds(x_pos - 6, y_pos, 12, 12);
                }
            }
        }
    }

    /**
     * Reports only the class name.
     */
    public final String toString()
    {
        final StringBuffer string = new StringBuffer();
        string.append(getClass().getName());
        return(string.toString());
    }
}
