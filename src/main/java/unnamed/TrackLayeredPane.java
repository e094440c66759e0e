/*
 * Layered pane for a project's tracks. It lays out children with TrackLayout, sends mouse events
 * to the project, and refreshes the project's overlay on every repaint.
 */
package unnamed;

import javax.swing.JLayeredPane;

final class TrackLayeredPane extends JLayeredPane
{
    private Project2 project;

    public TrackLayeredPane (Project2 project, Project2 document)
    {
        super ();
        this.project = project;
        setLayout (new TrackLayout (project, document));
        addMouseListener (project);
    }

    @Override
    public final void repaint ()
    {
        super.repaint ();
        if (project.overlay != null)
        {
            project.overlay.refresh ();
        }
    }
}
