package unnamed;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape; closes the dialog as unconfirmed, the same as Cancel. The dialogs that use it
 * set their confirmed flag only on OK, which closes them, so it is still false here.
 */
final class CancelKeyAction extends AbstractAction
{
    private Window dialog;

    CancelKeyAction(Window dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        // Only disposes; the confirmed flag stays false, so the caller treats this as Cancel.
        this.dialog.dispose();
    }
}
