/*
 * Swing action bound to the Escape key that disposes the chorus dialog it was constructed with.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EscapeCloseAction extends AbstractAction {
	private BassChorusDialog dialog;

	EscapeCloseAction(BassChorusDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		dialog.dispose();
	}
}
