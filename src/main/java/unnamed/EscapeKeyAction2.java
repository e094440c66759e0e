package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Disposes the parent delay dialog when the escape key is pressed.
 */
final class EscapeKeyAction2 extends AbstractAction {
    /**
     * Bound to Escape on the close button, so the dialog closes without a mouse click.
     */
    EscapeKeyAction2(DelayDialog parent) {
	super();
	dialog = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
	dialog.dispose();
    }

    private DelayDialog dialog;
}
