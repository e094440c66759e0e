package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the dry mix dialog on Escape; every change it made is already applied.
 */
final class DismissAction extends AbstractAction {

   private DryWetDialog dialog;

   DismissAction(DryWetDialog dialog) {
      this.dialog = dialog;
   }

   public final void actionPerformed(ActionEvent event) {
      dialog.dispose();
   }
}
