/*
 * Undo record for one wave on the editor panel. Applying it either removes the wave or restores
 * its saved offset and rate, depending on the removed flag.
 */
package unnamed;

public final class WaveRemoveEdit implements Persistable {
    private WaveEditorPanel owner;

    public AudioInput wave;
    public boolean removed;
    public double savedOffset;
    public double savedRate;

    public WaveRemoveEdit(WaveEditorPanel editor) {
        owner = editor;
    }

    @Override
    public final boolean write(DataStream stream) {
        // Nothing is written to the stream; the state lives only in the in-memory fields.
        return true;
    }

    @Override
    public final boolean read(DataStream stream) {
        // On removal, the wave leaves the waves list, the component tree and the clip list. The
        // volume and pan curves are then refreshed at the current time, as are the left and right
        // curves when present, before the track layout is rebuilt.
        if (removed) {
            owner.waves.remove(wave);
            owner.remove(wave);
            owner.getClipList().remove(wave.getDocument());
            owner.volumeEnvelope.getCurve().update(owner.getTime());
            owner.panEnvelope.getCurve().update(owner.getTime());
            if (owner.leftCurve.getCurve() != null) {
                owner.leftCurve.getCurve().update(owner.getTime());
            }
            if (owner.rightCurve.getCurve() != null) {
                owner.rightCurve.getCurve().update(owner.getTime());
            }
            owner.updateTrackLayout();
            owner.revalidate();
            owner.repaint();
        } else {
            wave.setPosition(savedOffset, false);
            wave.getDocument().setRate(savedRate);
            wave.refresh();
            owner.revalidate();
            owner.repaint();
        }
        return true;
    }
}
