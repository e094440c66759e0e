package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;

/*
 * 
 * This class defines a base class for dialogs used to configure audio effects.
 * 
 * 
 */

public class BaseDialog extends JDialog implements WindowListener {
  
  private AudioEffect effect;
  private Vector openDialogs;
  
  
  public BaseDialog(JFrame parent, AudioEffect effect) {
    
    super(parent);
    this.effect = effect;
    // The shared list of open dialogs is captured at construction; this dialog is removed from it
    // when closed.
    openDialogs = MainFrame.openDialogs;
    addWindowListener(this);
    
  }
  
  
  /*
   * The following function simply allows subclasses to get a reference
   * to the effect being controlled by the dialog.
   */
  
  public final AudioEffect getEffect() {
    
    return effect;
    
  }
  
  
  /*
   * The following methods implement the window listener interface.
   * Only 'windowClosed()' does any work.
   */
  
  @Override
  public void windowDeactivated(WindowEvent e) {  
  }
  @Override
  public void windowActivated(WindowEvent e) {  
  }
  @Override
  public void windowIconified(WindowEvent e) {  
  }
  @Override
  public void windowDeiconified(WindowEvent e) {  
  }
  
  
  /*
   * When a dialog is closed, it must be removed from the list of open dialogs
   * in the main frame. Moreover, the associated refreshable is set to null.
   */
  
  @Override
  public void windowClosed(WindowEvent e) {
    
    // Removing this dialog from the list and detaching it from the effect keeps the effect from
    // refreshing a disposed dialog.
    openDialogs.remove(this);
    // The effect must be non-null here, or closing the dialog throws.
    effect.setRefreshable(null);
    
  }
  
  
  @Override
  public void windowClosing(WindowEvent e) {  
  }
  @Override
  public void windowOpened(WindowEvent e) {  
  }
  
}
