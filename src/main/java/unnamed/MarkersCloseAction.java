package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape key binding for MarkersDialog: the same outcome as its Cancel button.
 */
final class MarkersCloseAction extends AbstractAction
{
    private MarkersDialog dialog;

    MarkersCloseAction(MarkersDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        // This is cleared before disposing, so the result read after the dialog closes is a
        // cancel.
        dialog.confirmed = false;
        dialog.dispose();
    }
}
