/*
 * Swing action that disposes its CompressorDialog; the dialog binds it to the Escape key.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EscapeAction4 extends AbstractAction {
	private CompressorDialog	dialog;

	EscapeAction4(CompressorDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
