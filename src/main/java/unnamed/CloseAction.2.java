package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Escape. Disposes the dialog without checking its invalid-input flag.
 */
final class CloseAction extends AbstractAction {

	private NoiseGateDialog dialog;

	CloseAction(NoiseGateDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}

}
