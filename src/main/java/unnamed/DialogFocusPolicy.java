/*
 * Gives a dialog a fixed Tab order by answering Swing's focus traversal queries from component
 * references captured when the policy is built. Each constructor copies one dialog's fields into a
 * Parts holder. The before and after methods compare the queried component by identity against
 * that holder, and ask the TimeField for its three sub-fields on every call. The Container
 * argument is ignored throughout, so an instance serves only the dialog it was built from.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/**
 * Fixed focus cycle: OK, Cancel, track, minutes, seconds, millis, tick, key, Major/Minor, then
 * back to OK. Any component outside this cycle goes to OK in both directions. TempoDialog has the
 * same cycle with its microseconds field and BPM spinner in place of key and Major/Minor.
 */
final class DialogFocusPolicy extends ContainerOrderFocusTraversalPolicy
{
    /**
     * Filled once in the constructor; if the dialog later replaces one of these components, the
     * policy keeps pointing at the old one.
     */
    private Parts dialog;

    DialogFocusPolicy(KeySignatureDialog dialog)
    {
        this.dialog = new Parts(dialog.okButton, dialog.cancelButton, dialog.trackBox, dialog.timeField,
                                dialog.tickField, dialog.keyBox, dialog.majorButton);
    }

    /**
     * Puts microsecondsField in the keyBox slot and bpmSpinner in the majorButton slot, so
     * getLastComponent returns the spinner for this dialog.
     */
    DialogFocusPolicy(TempoDialog dialog)
    {
        this.dialog = new Parts(dialog.okButton, dialog.cancelButton, dialog.trackBox, dialog.timeField,
                                dialog.tickField, dialog.microsecondsField, dialog.bpmSpinner);
    }

    /**
     * The components of the cycle, under KeySignatureDialog's names.
     */
    private static final class Parts
    {
        final Component okButton, cancelButton, trackBox, tickField, keyBox, majorButton;
        /**
         * Kept as a TimeField rather than a Component because the cycle visits its minutes,
         * seconds and millis fields one by one, never the TimeField itself.
         */
        final TimeField timeField;

        Parts(Component okButton, Component cancelButton, Component trackBox, TimeField timeField,
              Component tickField, Component keyBox, Component majorButton)
        {
            this.okButton = okButton;
            this.cancelButton = cancelButton;
            this.trackBox = trackBox;
            this.timeField = timeField;
            this.tickField = tickField;
            this.keyBox = keyBox;
            this.majorButton = majorButton;
        }
    }

    /**
     * The Container is not consulted; the answer is always the captured OK button.
     */
    public final Component getDefaultComponent(Container container)
    {
        return this.dialog.okButton;
    }

    public final Component getLastComponent(Container container)
    {
        // The last stop of the cycle: majorButton here, or bpmSpinner for TempoDialog.
        return this.dialog.majorButton;
    }

    public final Component getFirstComponent(Container container)
    {
        return this.dialog.okButton;
    }

    public final Component getComponentBefore(Container container,
            Component component)
    {
        // Walks the cycle backwards by identity comparison, so only the exact captured instances
        // match.
        if (component == this.dialog.okButton)
        {
            return this.dialog.majorButton;
        }
        else if (component == this.dialog.majorButton)
        {
            return this.dialog.keyBox;
        }
        else if (component == this.dialog.keyBox)
        {
            return this.dialog.tickField;
        }
        else if (component == this.dialog.tickField)
        {
            return this.dialog.timeField.getMillisField();
        }
        else if (component == this.dialog.timeField.getMillisField())
        {
            return this.dialog.timeField.getSecondsField();
        }
        else if (component == this.dialog.timeField.getSecondsField())
        {
            return this.dialog.timeField.getMinutesField();
        }
        else if (component == this.dialog.timeField.getMinutesField())
        {
            return this.dialog.trackBox;
        }
        else if (component == this.dialog.trackBox)
        {
            return this.dialog.cancelButton;
        }
        else
        {
            // Both branches of the conditional yield okButton, so Cancel and any unmatched
            // component lead back to OK.
            return component == this.dialog.cancelButton ? this.dialog.okButton
                   : this.dialog.okButton;
        }
    }

    public final Component getComponentAfter(Container container,
            Component component)
    {
        if (component == this.dialog.okButton)
        {
            return this.dialog.cancelButton;
        }
        else if (component == this.dialog.cancelButton)
        {
            return this.dialog.trackBox;
        }
        else if (component == this.dialog.trackBox)
        {
            return this.dialog.timeField.getMinutesField();
        }
        else if (component == this.dialog.timeField.getMinutesField())
        {
            return this.dialog.timeField.getSecondsField();
        }
        else if (component == this.dialog.timeField.getSecondsField())
        {
            return this.dialog.timeField.getMillisField();
        }
        else if (component == this.dialog.timeField.getMillisField())
        {
            return this.dialog.tickField;
        }
        else if (component == this.dialog.tickField)
        {
            return this.dialog.keyBox;
        }
        else if (component == this.dialog.keyBox)
        {
            return this.dialog.majorButton;
        }
        else
        {
            // Reached from majorButton or from any component not matched above; each case ends on
            // okButton, which closes the loop.
            return component == this.dialog.majorButton ? this.dialog.okButton
                   : this.dialog.okButton;
        }
    }
}
