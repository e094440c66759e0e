package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape key action that closes its bouncing echo dialog.
 */
final class EscapeAction2 extends AbstractAction {
    private BouncingEchoDialog owner;
    
    EscapeAction2( BouncingEchoDialog dialog ) {
        owner = dialog;
    }
    
    @Override
    public final void actionPerformed( ActionEvent a )
    {
        owner.dispose();
    }
}
