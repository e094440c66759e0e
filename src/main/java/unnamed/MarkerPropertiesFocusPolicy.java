/*
 * Gives the marker properties dialog a fixed Tab ring instead of container order. Forward, it runs
 * OK, Cancel, the three time sub-fields in order, the comment area and back to OK; backward runs
 * the same ring in reverse. The policy keeps the dialog and compares the component it is given
 * against the dialog's package-private fields by reference, so those fields must be set before
 * focus moves.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/**
 * A custom focus traversal policy for the marker properties dialog
 */
 
final class MarkerPropertiesFocusPolicy extends ContainerOrderFocusTraversalPolicy
{
    /**
     * The dialog whose components are traversed
     */
     
    private MarkerPropertiesDialog      dialog;
    
    /**
     * Constructor
     *
     * @param d A MarkerPropertiesDialog that is controlled by this policy
     */
    
    MarkerPropertiesFocusPolicy(MarkerPropertiesDialog d)
    {
        super();
        dialog = d;
    }
    
    /**
     * Initial focus lands on OK.
     */
    public final Component getDefaultComponent(final Container embedder)
    {
        return(dialog.okButton);
    }
    
    /**
     * The comment area is last so that stepping back from OK reaches it, matching
     * getComponentBefore.
     */
    public final Component getLastComponent(final Container embedder)
    {
        return(dialog.commentArea);
    }
    
    public final Component getFirstComponent(final Container embedder)
    {
        return(dialog.okButton);
    }
    
    public final Component getComponentBefore(final Container embedder,
            final Component cList)
    {
        if (cList == dialog.okButton)
            return(dialog.commentArea);
            
        if (cList == dialog.commentArea)
            return(dialog.timeInput.getMillisField());
            
        if (cList == dialog.timeInput.getMillisField())
            return(dialog.timeInput.getSecondsField());
        
        if (cList == dialog.timeInput.getSecondsField())
            return(dialog.timeInput.getMinutesField());
            
        if (cList == dialog.timeInput.getMinutesField())
            return(dialog.cancelButton);
            
        if (cList == dialog.cancelButton)
            return(dialog.okButton);
            
        // Any component outside the ring falls back to OK, in both directions.
        return(dialog.okButton);
    }
    
    public final Component getComponentAfter(final Container embedder,
            final Component cList)
    {
        if (cList == dialog.okButton)
            return(dialog.cancelButton);
            
        if (cList == dialog.cancelButton)
            return(dialog.timeInput.getMinutesField());
            
        if (cList == dialog.timeInput.getMinutesField())
            return(dialog.timeInput.getSecondsField());
            
        if (cList == dialog.timeInput.getSecondsField())
            return(dialog.timeInput.getMillisField());
        
        if (cList == dialog.timeInput.getMillisField())
            return(dialog.commentArea);
            
        if (cList == dialog.commentArea)
            return(dialog.okButton);
            
        // Same fallback as getComponentBefore, so an unknown component never leaves focus stuck.
        return(dialog.okButton);
    }
}
