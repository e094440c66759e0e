/*
 * Undo record for a stereo split. history records the original waves. items and sourceIndices run
 * in parallel: item i is a right-channel wave created by the split, and entry i is the Integer
 * index of the track it was put on.
 */
package unnamed;

import java.util.Vector;

final class StereoSplitEdit implements Persistable {

    private Project2 owner;

    public MoveWaveEdit history;
    public Vector items;
    public Vector sourceIndices;

    public StereoSplitEdit(Project2 project) {
        owner = project;
        items = new Vector(0);
        sourceIndices = new Vector(0);
        history = new MoveWaveEdit();
    }

    @Override
    public final boolean write(DataStream stream) {
        return history.write(stream);
    }

    @Override
    public final boolean read(DataStream stream) {
        // Restores the original waves first; if that fails, nothing else is undone.
        if (history.read(stream) == false) {
            return false;
        }
        // Each right-channel wave is cleared and taken out of its track's clip list and component
        // list. A null item ends the method early, returning true without the repaint pass.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                return true;
            } else {
                AudioInput aw = (AudioInput)items.get(i);
                aw.clear();
                owner.tracks[((Integer)sourceIndices.get(i)).intValue()].
                getClipList().remove(aw.getDocument());
                owner.tracks[((Integer)sourceIndices.get(i)).intValue()].
                remove(aw);
            }

        }
        for (int i = 0; i < Limits.trackCount; i++) {
            owner.tracks[i].revalidate();
            owner.tracks[i].repaint();
        }
        return true;
    }
}
