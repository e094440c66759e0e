/*
 * Swing action that, when fired, disposes the reverb dialog given to its constructor and does
 * nothing else.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape-key action that closes its reverb dialog.
 */
final class EscapeAction5 extends AbstractAction {
	private ReverbDialog dialog;

	EscapeAction5(ReverbDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
