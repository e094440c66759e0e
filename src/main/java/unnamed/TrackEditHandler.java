/*
 * Wraps a MoveWaveEdit so it can be stored and restored through a DataStream: write hands the
 * stream to the edit, and read does the same and then revalidates and repaints every track view in
 * the window.
 */
package unnamed;

final class TrackEditHandler implements Persistable {
    public MoveWaveEdit edit;
    private Project2 window;

    public TrackEditHandler(Project2 window) {
        this.window = window;
        edit = new MoveWaveEdit();
    }

    @Override
    public final boolean write(DataStream output) {
        return edit.write(output);
    }

    @Override
    public final boolean read(DataStream input) {
        // On a failed read the views are left untouched and false is returned.
        if (!edit.read(input))
            return false;
        for (int t = 0; t < Limits.trackCount; t++) {
            window.tracks[t].revalidate();
            window.tracks[t].repaint();
        }
        return true;
    }
}
