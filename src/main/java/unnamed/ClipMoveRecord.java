/*
 * Records a clip's move between tracks in a DataStream and replays it on read. write stores only
 * the position and the two track indices. read restores them, moves the clip and its document from
 * the old track to the new one, and repaints every track. The clip field must be set before read,
 * because read uses it.
 */
package unnamed;

import java.io.IOException;

public final class ClipMoveRecord implements Persistable
{
    /**
     * Must be assigned before read is called, since write does not store the clip itself.
     */
    public AudioInput clip;

    public double position;

    public int fromTrack;

    public int toTrack;

    private Project2 project;

    public ClipMoveRecord (Project2 project)
    {
        this.project = project;
    }

    @Override
    public final boolean write (DataStream out)
    {
        try
        {
            out.writeDouble (position);
            out.writeInt    (fromTrack);
            out.writeInt    (toTrack);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public final boolean read (DataStream in)
    {
        // Fields come back in the order write stores them: double, int, int. A short stream
        // returns false before the clip is touched.
        try
        {
            position  = in.readDouble ();
            fromTrack = in.readInt ();
            toTrack   = in.readInt ();
        }
        catch (IOException e)
        {
            return false;
        }

        clip.setPosition (position, false);
        if (fromTrack != toTrack)
        {
            // The stored indices index project.tracks directly, so a value outside its bounds
            // throws ArrayIndexOutOfBoundsException.
            project.tracks [fromTrack].remove (clip);
            project.tracks [toTrack].addWave (clip);
            project.layers.moveToFront (project.activeTrack);
            clip.setY (project.tracks [toTrack].getY ());
            // Position and height follow the destination track
            clip.setX (project.tracks [toTrack].getX ());
            clip.setHeight (project.tracks [toTrack].getHeight ());

            // The track's clip list holds documents rather than clip components, so it is updated
            // alongside the component move.
            project.tracks [fromTrack].getClipList ().remove (clip.getDocument ());
            project.tracks [toTrack].getClipList ().add (clip.getDocument ());
        }

        int i;
        // Every track up to Limits.trackCount is refreshed, not only the two involved in the move.
        for (i = 0; i < Limits.trackCount; ++i)
        {
            project.tracks [i].revalidate ();
            project.tracks [i].repaint ();
        }

        return true;
    }
}
