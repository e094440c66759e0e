package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape in the note dialog; closes it as unconfirmed, the same as Cancel.
 */
final class EscapeAction extends AbstractAction
{
    private NoteEditDialog dialog;

    EscapeAction(NoteEditDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        this.dialog.confirmed = false;
        this.dialog.dispose();
    }
}
