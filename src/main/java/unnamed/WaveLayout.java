/*
 * Lays out the components of one track strip. Audio clips are placed along x at their position
 * times LayoutMetrics.pixelScale, a label sits in a fixed corner, and other components span from x
 * = 0 by their span width. measureComponents computes the preferred and minimum sizes.
 * preferredLayoutSize runs it on every call, minimumLayoutSize reuses its last result, and
 * layoutContainer measures only while needsMeasure is still set.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JLabel;

public final class WaveLayout implements LayoutManager {
    private int minimumWidth;
    private int minLayoutWidth;
    private int minLayoutHeight;
    private int preferredWidth;
    private int preferredHeight;
    /**
     * Set true only by the constructor. Once either size query has run, layoutContainer stops
     * measuring.
     */
    private boolean needsMeasure;

    public WaveLayout(WaveEditorPanel editor) {
        minimumWidth = 0;
        minLayoutWidth = 0;
        minLayoutHeight = 0;
        preferredWidth = 0;
        preferredHeight = 0;
        needsMeasure = true;
        WaveEditorPanel.resetZoom(0.0);
    }

    public final void setMinimumWidth(int width) {
        minimumWidth = width;
    }

    @Override
    public final void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public final void removeLayoutComponent(Component comp) {
    }

    /**
     * Preferred width is the largest of: the visible AudioInput lengths times pixelScale (for
     * example, length 10 at scale 50 gives 500), minimumWidth, every visible component's preferred
     * width, and 20 + pixelScale * zoom. The first pass counts only components whose class is
     * exactly AudioInput.
     */
    private void measureComponents(Container container) {
        Component e;
        AudioInput aw;
        int n1 = container.getComponentCount();
        preferredWidth = 0;
        for (int i = 0; i < n1; i++) {
            if (container.getComponent(i).getClass() == AudioInput.class) {
                aw = (AudioInput)container.getComponent(i);
                if (aw.isVisible()) {
                    preferredWidth = (int)Math.max(preferredWidth,(aw.getLength() * LayoutMetrics.pixelScale));
                }
            }
        }
        preferredWidth = Math.max(preferredWidth,minimumWidth);
        // The preferred height is always one track height, whatever the children ask for.
        preferredHeight = LayoutMetrics.trackHeight;
        minLayoutWidth = 0;
        minLayoutHeight = 0;
        for (int i = 0; i < n1; i++) {
            e = container.getComponent(i);
            if (e.isVisible()) {
                preferredWidth = Math.max(e.getPreferredSize().width,preferredWidth);
                minLayoutWidth = Math.max(e.getMinimumSize().width,minLayoutWidth);
                minLayoutHeight = Math.max(e.getMinimumSize().height,minLayoutHeight);
            }
        }
        preferredWidth = (int)Math.max(preferredWidth,20 + (LayoutMetrics.pixelScale * WaveEditorPanel.zoom));
    }

    @Override
    public final Dimension preferredLayoutSize(Container container) {
        Dimension dim = new Dimension(0,0);
        measureComponents(container);
        Insets ins = container.getInsets();
        dim.width = preferredWidth + ins.left + ins.right;
        dim.height = preferredHeight + ins.top + ins.bottom;
        needsMeasure = false;
        return dim;
    }

    @Override
    public final Dimension minimumLayoutSize(Container container) {
        // Uses minLayoutWidth and minLayoutHeight from the last measure, so both are 0 before any
        // preferred-size query.
        Dimension dim = new Dimension(0,0);
        Insets ins = container.getInsets();
        dim.width = minLayoutWidth + ins.left + ins.right;
        dim.height = minLayoutHeight + ins.top + ins.bottom;
        needsMeasure = false;
        return dim;
    }

    @Override
    public final void layoutContainer(Container container) {
        Insets ins = container.getInsets();
        int n1 = container.getComponentCount();
        // currentHeight never advances, so every AudioInput sits at the top inset. Each clip is at
        // least 2 pixels wide.
        int currentHeight = ins.top;
        if (needsMeasure == true) {
            measureComponents(container);
        }
        for (int i = 0; i < n1; i++) {
            Component e = container.getComponent(i);
            if (e.isVisible()) {
                if (e.getClass() == AudioInput.class) {
                    e.setBounds((int)(((AudioInput)e).getPosition() * LayoutMetrics.pixelScale),currentHeight,Math.max(2,(int)(((AudioInput)e).getLength() * LayoutMetrics.pixelScale)),LayoutMetrics.trackHeight - ins.top - ins.bottom);
                } else if (e.getClass() == JLabel.class) {
                    e.setBounds(5,5,40,20);
                } else {
                    // A component that is neither an AudioInput nor a JLabel is cast to
                    // TrackComponent. One without a span keeps its previous bounds.
                    if (((TrackComponent)e).getSpan() != null) {
                        e.setBounds(0,currentHeight,Math.max(2,(int)(((TrackComponent)e).getSpan().getWidth() * LayoutMetrics.pixelScale)),LayoutMetrics.trackHeight);
                    }
                }
            }
        }
    }

    @Override
    public final String toString() {
        return getClass().getName();
    }
}
