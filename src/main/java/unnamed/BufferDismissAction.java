package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape in the buffer preferences dialog; closes it without changes, the same as Cancel.
 */
final class BufferDismissAction extends AbstractAction
{
    /**
     * Only disposed; the action reads nothing from the dialog.
     */
    private BufferPreferencesDialog dialog;

    BufferDismissAction(BufferPreferencesDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        // Nothing is applied before closing, so no setting changes.
        this.dialog.dispose();
    }
}
