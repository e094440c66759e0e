/*
 * Escape-key action for BeatPositionDialog: it marks the dialog unconfirmed and disposes it, the
 * same two steps as its Cancel button.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CancelAction2
  extends AbstractAction {

    private BeatPositionDialog dialog;

    CancelAction2(BeatPositionDialog sbDialog) {
        super();
        dialog = sbDialog;
    }

    public final void actionPerformed(ActionEvent event) {
        dialog.confirmed = false;
        dialog.dispose();
    }
}
