package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * 
 * This action closes the echo dialog.
 * 
 * 
 */

final class CloseAction extends AbstractAction {
  
  private BaseDialog f;
  
  
  /**
   * The dialog is kept so the action can dispose of it later.
   */
  CloseAction(BaseDialog f) {
    
    this.f = f;
    
  }
  
  
  @Override
  public final void actionPerformed(ActionEvent e) {
    
    // Disposing raises windowClosed, which is where dialog cleanup hooks run.
    f.dispose();
    
  }
  
}
