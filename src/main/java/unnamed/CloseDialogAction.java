/*
 * Swing action that disposes the CompressorFrame passed to its constructor each time it fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CloseDialogAction extends AbstractAction {
  private CompressorFrame dialog;

  CloseDialogAction(CompressorFrame dialog) {
    super();
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.dispose();
  }
}
