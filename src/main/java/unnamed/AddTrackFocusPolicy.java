/*
 * Defines a fixed keyboard focus ring for AddTrackDialog that starts at the OK button: OK, Cancel,
 * title, instrument, channel, volume, pan, then back to OK. getComponentBefore walks the same ring
 * backward. The instrument box's visibility signals title-only mode, where the ring shrinks to OK,
 * Cancel and title, and a disabled instrument box is skipped.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

final class AddTrackFocusPolicy
  extends ContainerOrderFocusTraversalPolicy {

    private AddTrackDialog dialog;

    AddTrackFocusPolicy(AddTrackDialog atDialog) {
        super();
        dialog = atDialog;
    }

    public final Component getDefaultComponent(Container container) {
        return dialog.okButton;
    }

    public final Component getLastComponent(Container container) {
        // The last stop is the pan spinner in full mode and the title field in title-only mode.
        return dialog.instrumentBox.isVisible() ? dialog.panSpinner : dialog.titleField;
    }

    public final Component getFirstComponent(Container container) {
        return dialog.okButton;
    }

    public final Component getComponentBefore(Container container,
                                              Component component) {
        if (component == dialog.okButton) {
            return dialog.instrumentBox.isVisible() ? dialog.panSpinner : dialog.titleField;
        } else
        if (component == dialog.panSpinner) {
            return dialog.volumeSpinner;
        } else
        if (component == dialog.volumeSpinner) {
            return dialog.channelBox;
        } else
        if (component == dialog.channelBox) {
            // Backward from the channel box, focus goes to the instrument box if it is enabled and
            // otherwise to the title field; when the instrument box is hidden, this branch goes to
            // Cancel.
            if (dialog.instrumentBox.isVisible()) {
                if (dialog.instrumentBox.isEnabled()) {
                    return dialog.instrumentBox;
                } else {
                    return dialog.titleField;
                }
            } else {
                return dialog.cancelButton;
            }
        } else
        if (component == dialog.instrumentBox) {
            return dialog.titleField;
        } else
        if (component == dialog.titleField) {
            return dialog.cancelButton;
        } else
        if (component == dialog.cancelButton) {
            return dialog.okButton;
        } else {
            return dialog.okButton;
        }
    }

    public final Component getComponentAfter(Container container,
                                             Component component) {
        if (component == dialog.okButton) {
            return dialog.cancelButton;
        } else
        if (component == dialog.cancelButton) {
            return dialog.titleField;
        } else
        if (component == dialog.titleField) {
            // A disabled instrument box, which happens on channel 9, with Percussion selected or
            // with no synthesizer, is skipped, and focus goes straight to the channel box.
            if (dialog.instrumentBox.isVisible()) {
                if (dialog.instrumentBox.isEnabled()) {
                    return dialog.instrumentBox;
                } else {
                    return dialog.channelBox;
                }
            } else {
                return dialog.okButton;
            }
        } else
        if (component == dialog.instrumentBox) {
            return dialog.channelBox;
        } else
        if (component == dialog.channelBox) {
            return dialog.volumeSpinner;
        } else
        if (component == dialog.volumeSpinner) {
            return dialog.panSpinner;
        } else
        if (component == dialog.panSpinner) {
            return dialog.okButton;
        } else {
            return dialog.okButton;
        }
    }

}
