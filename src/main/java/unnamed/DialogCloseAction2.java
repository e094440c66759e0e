/*
 * Swing action that disposes the limiter dialog it was built with; that dialog binds it to the
 * Escape key.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DialogCloseAction2 extends AbstractAction 
{
  private LimiterDialog owner;

  DialogCloseAction2( LimiterDialog dialog )
  {
    super();
    this.owner = dialog;
    return;
  }

  @Override
  public final void actionPerformed( ActionEvent event )
  {
    owner.dispose();
    return;
  }
}
