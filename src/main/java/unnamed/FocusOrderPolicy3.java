package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/**
 * This class sets the focus order for a PitchBendDialog.
 * 
 */
final class FocusOrderPolicy3 extends ContainerOrderFocusTraversalPolicy {

	private PitchBendDialog dialog;

	/**
	 * Sets up the components and local variables.
	 * @param dialog whose focus order we will modify.
	 */
	FocusOrderPolicy3(PitchBendDialog dialog) {
		super();
		
		this.dialog = dialog;
	}

	/**
	 * OK is both the default and the first component, so focus starts on it when the dialog opens.
	 */
	public final Component getDefaultComponent(Container focusCycleRoot) {
		return dialog.okButton;
	}

	/**
	 * Returns the last component in the cycle
	 * @param focusCycleRoot container whose last component we want
	 * @return last component
	 */
	public final Component getLastComponent(Container focusCycleRoot) {
		// The spinner is the last stop; going forward from it wraps back to OK.
		return dialog.pitchSpinner;
	}

	/**
	 * Returns the first component in the focus cycle
	 * @param focusCycleRoot container whose first component we want
	 * @return first component.
	 */
	public final Component getFirstComponent(Container focusCycleRoot) {
		return dialog.okButton;
	}

	/**
	 * Figures out what component, given this one, should go before in the
	 * traversal cycle.
	 * @param focusCycleRoot container whose elements we want
	 * @return the component we should move to next
	 */
	public final Component getComponentBefore(Container focusCycleRoot,
																						Component component) {
		// This is the exact reverse of getComponentAfter; keep both in step when fields are added.
		if(component == dialog.okButton) {
			return dialog.pitchSpinner;
		}
		else if(component == dialog.pitchSpinner) {
			return dialog.channelBox;
		}
		else if(component == dialog.channelBox) {
			return dialog.tickField;
		}
		else if(component == dialog.tickField) {
			return dialog.timeEntry.getMillisField();
		}
		else if(component == dialog.timeEntry.getMillisField()) {
			return dialog.timeEntry.getSecondsField();
		}
		else if(component == dialog.timeEntry.getSecondsField()) {
			return dialog.timeEntry.getMinutesField();
		}
		else if(component == dialog.timeEntry.getMinutesField()) {
			return dialog.trackBox;
		}
		else if(component == dialog.trackBox) {
			return dialog.cancelButton;
		}
		else if(component == dialog.cancelButton) {
			return dialog.okButton;
		}

		// Any component not in the list, such as the spinner's inner text field or the disabled
		// type box, goes to OK.
		return dialog.okButton;
	}

	/**
	 * Figures out what component, given this one, should go after in the
	 * traversal cycle.
	 * @param focusCycleRoot
	 * @return the component we should move to next
	 */
	public final Component getComponentAfter(Container focusCycleRoot,
																						Component component) {
		// Order: OK, Cancel, track, hours, minutes, seconds, tick, channel, pitch, then back to
		// OK.
		if(component == dialog.okButton) {
			return dialog.cancelButton;
		}
		else if(component == dialog.cancelButton) {
			return dialog.trackBox;
		}
		else if(component == dialog.trackBox) {
			return dialog.timeEntry.getMinutesField();
		}
		else if(component == dialog.timeEntry.getMinutesField()) {
			return dialog.timeEntry.getSecondsField();
		}
		else if(component == dialog.timeEntry.getSecondsField()) {
			return dialog.timeEntry.getMillisField();
		}
		else if(component == dialog.timeEntry.getMillisField()) {
			return dialog.tickField;
		}
		else if(component == dialog.tickField) {
			return dialog.channelBox;
		}
		else if(component == dialog.channelBox) {
			return dialog.pitchSpinner;
		}
		else if(component == dialog.pitchSpinner) {
			return dialog.okButton;
		}

		// Components not listed fall back to OK, so focus never leaves the dialog's cycle.
		return dialog.okButton;
	}
}
