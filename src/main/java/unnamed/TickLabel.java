/*
 * Slider tick caption that uses the tick font and, unless high-contrast display is on, white text.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public final class TickLabel extends JLabel {
    
    public TickLabel( Object owner_, String
        text_ )
    {
        super( text_ );
        this.setFont( Fonts.tickFont());
        if ( !DisplayFlags.highContrast ) this.setForeground( Color.white );
    }
}
