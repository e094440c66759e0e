package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape key binding for MarkerPropertiesDialog: the same outcome as its Cancel button.
 */
final class MarkerPropertiesCloseAction extends AbstractAction
{
    private MarkerPropertiesDialog dialog;

    MarkerPropertiesCloseAction(MarkerPropertiesDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        // Confirmed is cleared before disposing, so code that reads it after the dialog closes
        // sees a cancel.
        dialog.setConfirmed(false);
        dialog.dispose();
    }
}
