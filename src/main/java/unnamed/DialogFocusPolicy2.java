package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/**
 * This policy specifies an order in which the components
 * receive focus when the tab key is pressed.
 */

final class DialogFocusPolicy2 extends ContainerOrderFocusTraversalPolicy {
	
	/**
	 * A reference to the dialog that uses this policy.
	 */
	private VolumeEventDialog dialog;
	
	/**
	 * Constructor.
	 */
	
	DialogFocusPolicy2(VolumeEventDialog dialog) {
		// The dialog's fields are read on every call, not copied here, so its components must
		// exist before any traversal is requested.
		this.dialog = dialog;
	}
	
	/**
	 * Returns the default component for this dialog (the
	 * "OK" button).
	 */
	
	public final Component getDefaultComponent(Container aContainer) {
		// Same as getFirstComponent, so focus starts on the OK button when the dialog opens.
		return dialog.okButton;
	}
	
	/**
	 * returns the last component for this dialog (the
	 * volume field).
	 */
	
	public final Component getLastComponent(Container aContainer) {
		return dialog.volumeSpinner;
	}    
	
	/**
	 * Returns the first component for this dialog (the "OK"
	 * button).
	 */
	
	public final Component getFirstComponent(Container aContainer) {
		return dialog.okButton;
	}

	/**
	 * getComponentBefore specifies the order in which keystroke
	 * traversal runs during Shift-TAB.
	 */
	
	public final Component getComponentBefore(Container aContainer,
					    Component myComponent) {		
		// This is the exact reverse of getComponentAfter. A change to one order needs the mirror
		// change in the other, or Tab and Shift-Tab stop being inverses.
		if(myComponent == dialog.okButton)
			return dialog.volumeSpinner;
		else if(myComponent == dialog.volumeSpinner)
			return dialog.channelBox;
		else if(myComponent == dialog.channelBox)
			return dialog.tickField;
		else if(myComponent == dialog.tickField)
			return dialog.timeInput.getMillisField();
		else if(myComponent == dialog.timeInput.getMillisField())
			return dialog.timeInput.getSecondsField();
		else if(myComponent == dialog.timeInput.getSecondsField())
			return dialog.timeInput.getMinutesField();
		else if(myComponent == dialog.timeInput.getMinutesField())
			return dialog.trackBox;
		else if(myComponent == dialog.trackBox)
			return dialog.cancelButton;
		else if(myComponent == dialog.cancelButton)
			return dialog.okButton;

		// A component not in the cycle sends focus back to the OK button.
		return dialog.okButton;
	}

	/**
	 * getComponentAfter specifies the order in which keystroke
	 * traversal runs when pressing TAB.
	*/
	
	public final Component getComponentAfter(Container aContainer, 
					   Component myComponent) {
		// Cycle: OK, Cancel, track, minutes, seconds, millis, tick, channel, volume, then back to
		// OK.
		if(myComponent == dialog.okButton)
			return dialog.cancelButton;
		else if(myComponent == dialog.cancelButton)
			return dialog.trackBox;
		else if(myComponent == dialog.trackBox)
			return dialog.timeInput.getMinutesField();
		else if(myComponent == dialog.timeInput.getMinutesField())
			return dialog.timeInput.getSecondsField();
		else if(myComponent == dialog.timeInput.getSecondsField())
			return dialog.timeInput.getMillisField();
		else if(myComponent == dialog.timeInput.getMillisField())
			return dialog.tickField;
		else if(myComponent == dialog.tickField)
			return dialog.channelBox;
		else if(myComponent == dialog.channelBox)
			return dialog.volumeSpinner;
		else if(myComponent == dialog.volumeSpinner)
			return dialog.okButton;
		
		return dialog.okButton;
	}
}
