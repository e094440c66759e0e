/*
 * Panel that paints one meter bar: the top part in the empty colour and the bottom part in the
 * clip colour, in proportion to level.
 */
package unnamed;

import javax.swing.JPanel;

final class VuMeterBar
    extends JPanel
{
    public float level;

    public VuMeterBar(VuMeterPanel panel)
    {
        super();
        setToolTipText("VU meter");
        level = 0.0f;
    }

    @Override
    public final void paintComponent(java.awt.Graphics _g)
    {
        super.paintComponent(_g);
        java.awt.Rectangle box = this.getBounds();
        int emptyHeight = 0;
        int fillHeight = 0;
        // For example, with a height of 100 and a level of 0.25, emptyHeight is 75 and fillHeight
        // is 25, so the fill covers y 75 to 100.
        emptyHeight = (int) ((1.0f - level)*((float) box.height));
        fillHeight = (int) (box.height * level);
        _g.setColor(VuMeterPanel.emptyColor);
        _g.fillRect(0, 0, box.width, emptyHeight);
        _g.setColor(VuMeterPanel.clipColor);
        _g.fillRect(0, emptyHeight, box.width, fillHeight);
    }
}
