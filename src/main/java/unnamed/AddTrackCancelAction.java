package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape key binding for AddTrackDialog: the same outcome as its Cancel button.
 */
final class AddTrackCancelAction
  extends AbstractAction {

    private AddTrackDialog dialog;

    /**
     * Keeps the dialog so the key can close it.
     */
    AddTrackCancelAction(AddTrackDialog atDialog) {
        super();
        dialog = atDialog;
    }

    public final void actionPerformed(ActionEvent event) {
        // confirmed is cleared before dispose, so whoever reads it after the dialog closes sees a
        // cancel.
        dialog.confirmed = false;
        dialog.dispose();
    }
}
