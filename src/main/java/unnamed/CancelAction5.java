package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This class handles the underlying implementation of actionPerformed()
 * for the cancel button on a dialog box.
 * 
 */
final class CancelAction5 extends AbstractAction {

  /**
   * The dialog whose confirmed flag is cleared and which is disposed when Escape is pressed.
   */
  private PitchBendDialog dialog;

	/**
	 * Sets up the components and local variables
	 * @param dialog that owns the cancel button
	 */
	CancelAction5(PitchBendDialog dialog) {
		super();
		
		this.dialog = dialog;
	}

	/**
	 * Responds to the user pressing the cancel button, sets confirmed and
	 * goes away.
	 * @param event
	 */
	public final void actionPerformed(ActionEvent event) {
		// Marks the dialog as not confirmed, the same as the Cancel button does.
		dialog.confirmed = false;
		dialog.dispose();
	}
}
