/*
 * Replaces container order with a fixed focus ring for the noise gate dialog. Forward order is
 * title field, preset combo, save, delete, threshold field, threshold slider, close button, bypass
 * box, then back to the title field; backward order walks the same ring in reverse. Every call
 * reads the dialog's component fields at that moment, and the dialog installs this policy only
 * after it has created all of those controls.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

final class FocusOrderPolicy4 extends ContainerOrderFocusTraversalPolicy {

	private NoiseGateDialog dialog;

	FocusOrderPolicy4(NoiseGateDialog d) {
		super();
		dialog = d;
	}

	/**
	 * The title field is both the default and the first component, so focus starts in the preset
	 * panel.
	 */
	public final Component getDefaultComponent(Container c) {
		return dialog.presetPanel.getTitleField();
	}

	public final Component getLastComponent(Container c) {
		return dialog.bypassBox;
	}

	public final Component getFirstComponent(Container c) {
		return dialog.presetPanel.getTitleField();
	}

	/**
	 * This is the exact reverse of getComponentAfter, so from the title field it wraps back to the
	 * bypass box.
	 */
	public final Component getComponentBefore(Container c, Component existingComp) {
		if (existingComp == dialog.bypassBox) {
			return dialog.buttonPanel.getCloseButton();
		}
		if (existingComp == dialog.buttonPanel.getCloseButton()) {
			return dialog.thresholdSlider;
		}
		if (existingComp == dialog.thresholdSlider) {
			return dialog.thresholdField;
		}
		if (existingComp == dialog.thresholdField) {
			return dialog.presetPanel.getDeleteButton();
		}
		if (existingComp == dialog.presetPanel.getDeleteButton()) {
			return dialog.presetPanel.getSaveButton();
		}
		if (existingComp == dialog.presetPanel.getSaveButton()) {
			return dialog.presetPanel.getPresetCombo();
		}
		if (existingComp == dialog.presetPanel.getPresetCombo()) {
			return dialog.presetPanel.getTitleField();
		}
		if (existingComp == dialog.presetPanel.getTitleField()) {
			return dialog.bypassBox;
		}
		return dialog.presetPanel.getTitleField();
	}

	/**
	 * Components are matched by identity, and any component not in the ring yields the title
	 * field, so traversal always lands back on the ring.
	 */
	public final Component getComponentAfter(Container c, Component existingComp) {
		if (existingComp == dialog.presetPanel.getTitleField()) {
			return dialog.presetPanel.getPresetCombo();
		}
		if (existingComp == dialog.presetPanel.getPresetCombo()) {
			return dialog.presetPanel.getSaveButton();
		}
		if (existingComp == dialog.presetPanel.getSaveButton()) {
			return dialog.presetPanel.getDeleteButton();
		}
		if (existingComp == dialog.presetPanel.getDeleteButton()) {
			return dialog.thresholdField;
		}
		if (existingComp == dialog.thresholdField) {
			return dialog.thresholdSlider;
		}
		if (existingComp == dialog.thresholdSlider) {
			return dialog.buttonPanel.getCloseButton();
		}
		if (existingComp == dialog.buttonPanel.getCloseButton()) {
			return dialog.bypassBox;
		}
		if (existingComp == dialog.bypassBox) {
			return dialog.presetPanel.getTitleField();
		}
		return dialog.presetPanel.getTitleField();
	}

}
