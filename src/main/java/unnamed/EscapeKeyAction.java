package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape in the channel pressure dialog; closes it as unconfirmed, the same as Cancel.
 */
final class EscapeKeyAction extends AbstractAction
{
    private ChannelPressureEditor dialog;

    EscapeKeyAction(ChannelPressureEditor dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        this.dialog.confirmed = false;
        this.dialog.dispose();
    }
}
