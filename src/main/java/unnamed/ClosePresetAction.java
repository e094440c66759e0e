/*
 * Swing action that disposes the CompressorDialog2 passed to its constructor each time it fires.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClosePresetAction extends AbstractAction {
  private CompressorDialog2 dialog;

  ClosePresetAction(CompressorDialog2 dialog) {
    super();
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.dispose();
  }
}
