/*
 * Swing action that cancels an input-device dialog: it marks the dialog unconfirmed before
 * disposing of it.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DialogCloseAction extends AbstractAction
{
    private InputDeviceDialog dialog;

    DialogCloseAction (InputDeviceDialog dialog)
    {
        super ();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed (ActionEvent evt)
    {
        dialog.setConfirmed (false);
        dialog.dispose ();
    }
}
