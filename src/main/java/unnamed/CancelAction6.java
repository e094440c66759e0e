package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Handles cancel actions by pressing the ESC key for the effect time dialog
 */

final
class CancelAction6 extends AbstractAction
{

/*
 * Class fields
 */

private
EffectTimesDialog  dialog;

/*
 * Constructor
 */

CancelAction6(EffectTimesDialog  dialog)
{

this.dialog = dialog;

}

/**
 * Handles the resulting cancel action
 */

public
final
void actionPerformed(ActionEvent  event)
{

/*
 * Cancel click
 */
dialog.accepted = false;
// Same effect as the Cancel button: the change is not accepted and the dialog closes.
dialog.dispose();

}

}
