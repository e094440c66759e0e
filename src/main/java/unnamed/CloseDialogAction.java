package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that disposes the given frame when it fires.
 */
final class CloseDialogAction extends AbstractAction {
  private CompressorFrame dialog;

  CloseDialogAction(CompressorFrame d) {
    super();
    this.dialog = d;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.dispose();
  }
}
