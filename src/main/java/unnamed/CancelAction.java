package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape; closes the dialog as unconfirmed, the same as Cancel.
 */
final class CancelAction extends AbstractAction
{
    private KeySignatureDialog dialog;

    CancelAction(KeySignatureDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        this.dialog.confirmed = false;
        this.dialog.dispose();
    }
}
