package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/**
 * Fixed focus cycle over the given components, the first of which (OK) is also the default. Any
 * component outside this cycle goes to the first in both directions. The base of the event
 * dialogs' focus policies that have no class of their own.
 */
class FixedFocusPolicy extends ContainerOrderFocusTraversalPolicy
{
    private final Component[] cycle;

    FixedFocusPolicy(Component... cycle)
    {
        this.cycle = cycle;
    }

    private int indexOf(Component component)
    {
        for (int i = 0; i < cycle.length; i++)
        {
            if (cycle[i] == component)
            {
                return i;
            }
        }
        return -1;
    }

    public final Component getDefaultComponent(Container container)
    {
        return cycle[0];
    }

    public final Component getFirstComponent(Container container)
    {
        return cycle[0];
    }

    public final Component getLastComponent(Container container)
    {
        return cycle[cycle.length - 1];
    }

    public final Component getComponentAfter(Container container, Component component)
    {
        int i = indexOf(component);
        return i < 0 ? cycle[0] : cycle[(i + 1) % cycle.length];
    }

    public final Component getComponentBefore(Container container, Component component)
    {
        int i = indexOf(component);
        return i <= 0 ? (i < 0 ? cycle[0] : cycle[cycle.length - 1]) : cycle[i - 1];
    }
}
