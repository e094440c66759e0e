/*
 * Shows left and right audio levels as two VuMeterBar bars, each with a clip button above it.
 * updateLevels reads frames from a Timeline2, scales each channel's level to a fraction of full
 * scale by bit depth, and repaints the bars. A clip button turns red once its level passes 0.999
 * and stays red until either button is clicked or resetClips is called. resetLevels zeroes both
 * bars but leaves the clip marks as they are.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 *
 *
 * VuMeterPanel provides a simple GUI interface showing the left and right levels
 * of an audio stream as individual bars with clipping buttons
 *
 */
public final class VuMeterPanel
    extends JPanel
    implements ActionListener
{
    /**
     * The bars whose level fields updateLevels writes and whose bars VuMeterBar paints.
     */
    private VuMeterBar leftMeter = null;
    private VuMeterBar rightMeter = null;
    private JButton leftClipButton;
    private JButton rightClipButton;

    // clipping level
	private static final double clipLevel = 0.999;
    // button colors
    private static final Color idleColor = new Color(160, 100, 100);
    /**
     * Used both for a clipped button and by VuMeterBar for the filled part of the bar; emptyColor
     * fills the rest.
     */
    static final Color clipColor = new Color(220, 0, 0);
    static final Color emptyColor = new Color(0, 0, 0);

    /**
     * Construct a new VU Meter component.
     *
     */
    public VuMeterPanel()
    {
        super();

        // VuMeterLayout places children by index (0 and 1 are clip buttons, 2 and 3 are meters),
        // so the add order below must stay as it is.
        setLayout(new VuMeterLayout(this));

        leftClipButton = new javax.swing.JButton();
        leftClipButton.setPreferredSize(new java.awt.Dimension(12, 12));
        leftClipButton.setBackground(idleColor);
        leftClipButton.addActionListener(this);
        leftClipButton.setToolTipText("VU meter clip. Click to remove clip");
        leftClipButton.setOpaque(false);

        add(leftClipButton);

        rightClipButton = new javax.swing.JButton();
        rightClipButton.setPreferredSize(new java.awt.Dimension(12, 12));
        rightClipButton.setBackground(idleColor);
        rightClipButton.addActionListener(this);
        rightClipButton.setToolTipText("VU meter clip. Click to remove clip");
        rightClipButton.setOpaque(false);

        add(rightClipButton);

        leftMeter = new VuMeterBar(this);
        leftMeter.setBorder(BorderFactory.createLoweredBevelBorder());

        add(leftMeter);

        rightMeter = new VuMeterBar(this);
        rightMeter.setBorder(BorderFactory.createLoweredBevelBorder());


        add(rightMeter);
    }

    /**
     * Loops while frm.nextFrame returns true. Each frame overwrites the bar levels, so a bar shows
     * whatever level is held when it paints.
     */
    public final void updateLevels(double seconds, Timeline2 frm, int numChannels)
    {
        int bps;
        while (frm.nextFrame(seconds, 0))
        {
            bps = frm.getBitsPerSample();
            // Each divisor is the largest positive signed sample at that depth, for example
            // 8388607 is 2^23−1. At 16 bits, a level of 16384 gives about 0.5. A 32-bit level is
            // used as is, and any other depth leaves the level unchanged.
            if (bps == 32)
                leftMeter.level = frm.getLeftLevel(0);
            else if (bps == 24)
                leftMeter.level = frm.getLeftLevel(0) / 8388607.0f;
            else if (bps == 16)
                leftMeter.level = frm.getLeftLevel(0) / 32767.0f;
            else if (bps == 8)
                leftMeter.level = frm.getLeftLevel(0) / 127.0f;

                // These steps run for every frame, whatever the bit depth.
                leftMeter.revalidate();
                leftMeter.repaint();
                // The mark is only ever set here, never cleared; a full-scale 16-bit level of
                // 32767 gives 1.0 and clips.
                if (leftMeter.level > clipLevel)
                {
                    leftClipButton.setBackground(clipColor);
                    leftClipButton.repaint();
                }

                // The right channel is scaled the same way, by the same bit depth.
                if (bps == 32)
                    rightMeter.level = frm.getRightLevel(0);
                else if (bps == 24)
                    rightMeter.level = frm.getRightLevel(0) / 8388607.0f;
                else if (bps == 16)
                    rightMeter.level = frm.getRightLevel(0) / 32767.0f;
                else if (bps == 8)
                    rightMeter.level = frm.getRightLevel(0) / 127.0f;

                rightMeter.revalidate();
                rightMeter.repaint();
                if (rightMeter.level > clipLevel)
                {
                    rightClipButton.setBackground(clipColor);
                    rightClipButton.repaint();
                }
        }
    }

    /**
     * Clears only the bars; the clip buttons keep their colour until resetClips or a click.
     */
    public final void resetLevels()
    {
        leftMeter.level = 0.0f;
        leftMeter.revalidate();
        leftMeter.repaint();
        rightMeter.level = 0.0f;
        rightMeter.revalidate();
        rightMeter.repaint();
    }

    /**
     * Used by clipping buttons to clear a clipping warning
     */
    @Override
    public final void actionPerformed(java.awt.event.ActionEvent event)
    {
        // Clicking either clip button clears the marks on both.
        if (event.getSource() == leftClipButton || event.getSource() == rightClipButton)
        {
            leftClipButton.setBackground(idleColor);
            leftClipButton.repaint();
            rightClipButton.setBackground(idleColor);
            rightClipButton.repaint();
        }
    }

    /**
     * Same as clicking a clip button, but callable from code.
     */
    public final void resetClips()
    {
        this.leftClipButton.setBackground(idleColor);
        leftClipButton.repaint();
        this.rightClipButton.setBackground(idleColor);
        rightClipButton.repaint();
    }
}
