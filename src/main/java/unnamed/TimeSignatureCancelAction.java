package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape in the time signature dialog; closes it as unconfirmed, the same as Cancel.
 */
final class TimeSignatureCancelAction extends AbstractAction
{
    private TimeSignatureDialog dialog;

    TimeSignatureCancelAction(TimeSignatureDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event)
    {
        // Cleared before dispose, so whatever reads confirmed after the modal dialog returns sees
        // a cancel.
        this.dialog.confirmed = false;
        this.dialog.dispose();
    }
}
