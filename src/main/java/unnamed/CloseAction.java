/*
 * Action that disposes the dialog given at construction when fired, closing that dialog's window.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * 
 * This action closes its dialog.
 * 
 * 
 */

final class CloseAction extends AbstractAction {
  
  private BaseDialog dialog;
  
  
  CloseAction(BaseDialog dialog) {
    
    this.dialog = dialog;
    
  }
  
  
  @Override
  public final void actionPerformed(ActionEvent e) {
    
    dialog.dispose();
    
  }
  
}
