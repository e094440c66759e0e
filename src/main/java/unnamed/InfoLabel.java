package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A label drawn with the label font, shown in white unless either
 * display flag is set.
 */
public final class InfoLabel extends JLabel {
    /**
     * Text turns white only when both DisplayFlags.highContrast and Settings.highContrast are false.
     */
    public InfoLabel(CompressorDialog aParent, String aText) {
        super(aText);

	setFont(Fonts.getDefaultFont());

	if(!DisplayFlags.highContrast) {
	    if(!Settings.highContrast) {
	        setForeground(Color.white);
	    }
	}
    }
}
