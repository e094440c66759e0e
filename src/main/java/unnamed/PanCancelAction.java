package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the pan dialog on Escape; every change it made is already applied.
 */
final class PanCancelAction extends AbstractAction {

  /**
   * The dialog this action closes; set once, in the constructor.
   */
  private PanDialog dialog;

  PanCancelAction(PanDialog dialog) {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent event) {
    dialog.dispose();
  }
}
