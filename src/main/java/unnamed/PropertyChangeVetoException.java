/*
 * Veto exception built from a property change event, with the event's property name as its
 * message.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

public final class PropertyChangeVetoException
    extends PropertyVetoException
{
    public PropertyChangeVetoException (PropertyChangeEvent evt)
    {
        super (evt.getPropertyName (), evt);
    }
}
