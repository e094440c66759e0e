/*
 * Closes the equalizer dialog it was built with by disposing it; GraphicsEqualizer binds it to the
 * Escape key.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EscapeAction3 extends AbstractAction {
    private GraphicsEqualizer owner;
    
    EscapeAction3( GraphicsEqualizer dialog ) {
        owner = dialog;
    }
    
    @Override
    public final void actionPerformed( ActionEvent a )
    {
        owner.dispose();
    }
}
