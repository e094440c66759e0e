package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Bound to Escape; closes the dialog as unconfirmed, the same as Cancel. KeySignatureDialog and
 * SmpteOffsetDialog use it; their confirmed flag is set only by OK, which closes the dialog, so it
 * is still false here.
 */
final class CancelAction extends AbstractAction
{
    private JDialog dialog;

    CancelAction(JDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        this.dialog.dispose();
    }
}
