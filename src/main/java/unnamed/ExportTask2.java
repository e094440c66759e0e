/*
 * Waits on a background thread for a conversion session to stop running. If the session finished
 * successfully, it opens the session's target file through the shared loader and brings the editor
 * frame to the front. The file is opened with fresh copies of the first track's effects, levels
 * and envelopes. Callers must set timeline and session before the task runs.
 */
package unnamed;

import java.io.File;
import java.util.Vector;

public final class ExportTask2 implements Runnable
{
    public Timeline2 timeline;
    public AudioConverter2 session;
    private MainFrame frame;

    public ExportTask2(MainFrame main)
    {
        this.frame = main;
    }

    @Override
    public final void run()
    {
        // wait until the conversion has finished
        try
        {
            while(session.running)Thread.sleep(500);
        }
        catch(InterruptedException ex)
        {
            // An interrupt during the wait abandons the export and nothing is opened.
            return;
        }
        // A session that stopped without setting done counts as failed, so no file is opened.
        if (!session.done)return;

        File exportFile = new File(session.target.getPath());

        Vector effects = new Vector(0);
        effects.setSize(timeline.getTrack(0).effects.size());
        for (int i = 0; i < effects.size(); i++)
        {
            // Each slot gets a new effect of the same type name, with its settings copied from
            // track 0's effect, so the opened file does not share effect objects with the track.
            effects.set(i, MathUtil.createEffect(timeline.getTrack(0).effects.get(i).getTypeName(), true));
            ((EffectProcessor) (effects.get(i))).copySettingsFrom((EffectProcessor) timeline.getTrack(0).effects.get(i));
        }

        float leftLevel = timeline.getTrack(0).leftLevel;
        float rightLevel = timeline.getTrack(0).rightLevel;

        Envelope leftEnvelope = new Envelope();
        Envelope rightEnvelope = new Envelope();
        leftEnvelope.copyFrom(timeline.getTrack(0).leftEnvelope);
        rightEnvelope.copyFrom(timeline.getTrack(0).rightEnvelope);

        MathUtil.loader.open(exportFile, effects, leftLevel, rightLevel, leftEnvelope, rightEnvelope, false, exportFile.getName(), true, false, (byte) 1);

        frame.desktop.revalidate();
        frame.desktop.repaint();
        frame.desktop.moveToFront(frame.editorFrame);
    }
}
