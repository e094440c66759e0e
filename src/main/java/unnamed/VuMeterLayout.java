package unnamed;

/**
 *
 * VuMeterLayout ensures VU meters are correctly laid out.
 *
 */
public final class VuMeterLayout
    implements java.awt.LayoutManager
{
    /**
     * Fixed sizes for the two-channel meter: 40 x 130 plus the container insets.
     */
    private int minWidth = 0;
    private int minHeight = 0;
    private int preferredWidth = 0;
    private int preferredHeight = 0;
    private boolean sizeUnset = true;

    /**
     * Construct a new VuMeterLayout.
     *
     * @param container the panel being laid out
     */
    public VuMeterLayout(VuMeterPanel container)
    {
        super();
    }

    /** Empty Implementation */
    @Override
    public final void addLayoutComponent(String name, java.awt.Component component)
    {
    }

    /** Empty Implementation */
    @Override
    public final void removeLayoutComponent(java.awt.Component component)
    {
    }

    /**
     * Set the preferred and minimum sizes for VU Meters.
     */
    private void applyDefaultSizes()
    {
        preferredWidth = 40;
        preferredHeight = 130;
        minWidth = 40;
        minHeight = 130;
    }

    /**
     * Get the layouts preferred size.
     *
     * @param parent container
     */
    @Override
    public final java.awt.Dimension preferredLayoutSize(java.awt.Container parent)
    {
        java.awt.Dimension dim = new java.awt.Dimension(0, 0);
        // The preferred size always resets the defaults first, while the minimum size uses
        // whatever was last set.
        applyDefaultSizes();
        java.awt.Insets insets = parent.getInsets();
        dim.width = preferredWidth + insets.left + insets.right;
        dim.height = preferredHeight + insets.top + insets.bottom;
        sizeUnset = false;
        return dim;
    }

    /**
     * Get the layouts minimum size.
     *
     * @param parent container
     */
    @Override
    public final java.awt.Dimension minimumLayoutSize(java.awt.Container parent)
    {
        java.awt.Dimension dim = new java.awt.Dimension(0, 0);
        java.awt.Insets insets = parent.getInsets();
        dim.width = minWidth + insets.left + insets.right;
        dim.height = minHeight + insets.top + insets.bottom;
        sizeUnset = false;
        return dim;
    }

    /**
     * Layout the VU Meters
     *
     * @param parent container
     */
    @Override
    public final void layoutContainer(java.awt.Container parent)
    {
        java.awt.Insets insets = parent.getInsets();
        // The meters fill the height below a 16 px strip holding the 12 px clip buttons. Example:
        // 146 tall, 0 insets gives meters 130 high.
        int totalHeight = (parent.getSize()).height - (insets.top + insets.bottom);
        int actualWidth = 12;
        int actualHeight = totalHeight - 16;

        if (sizeUnset)
        {
            applyDefaultSizes();
        }

        java.awt.Component c;
        // This relies on VuMeterPanel adding exactly four children in this order; fewer makes
        // getComponent throw.
        c = parent.getComponent(0); // left clip button
        c.setBounds(0, 0, 12, 12);
        c = parent.getComponent(1); // right clip button
        c.setBounds(16, 0, 12, 12);
        c = parent.getComponent(2); // left channel meter
        c.setBounds(0, 16, actualWidth, actualHeight);
        c = parent.getComponent(3); // right channel meter
        c.setBounds(16, 16, actualWidth, actualHeight);
    }

    @Override
    public final String toString()
    {
        return getClass().getName();
    }
}
