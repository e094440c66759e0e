/*
 * Writes the main frame's input document into a new document named fileName, using the input's
 * format. It then closes the writer and opens the saved file through the shared loader with copies
 * of track 0's effects, levels and envelopes. The fields fileName, dialog and timeline must be set
 * before run, and each return path disposes the dialog.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

final class SaveTask implements Runnable
{
    public String fileName;
    public ProgressDialog2 dialog;
    public Timeline2 timeline;
    private MainFrame frame;

    SaveTask(MainFrame main)
    {
        this.frame = main;
    }

    @Override
    public final void run()
    {
        AudioDocument writer;
        try
        {
            // The format comes from the current input document, so the written file keeps its
            // audio format.
            writer = new AudioDocument(fileName, new PackedTextDecoder(new long[]{8282269491322055289L, -7864046366891092320L}).toString(), true, frame.input.getDocument().getFormat());
        }
        catch(IOException ex)
        {
            // If the writer cannot be created, an error is shown and nothing is written.
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{-1335094014277552514L, 6749379266974021690L, 2196684301412113193L, -8734702994706603315L}).toString(), new PackedTextDecoder(new long[]{-2962080016108004107L, -2581340391064657532L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }

        // writeTo receives the writer and the progress dialog and fills the new document.
        frame.input.getDocument().writeTo(writer, dialog);

        try
        {
            // The writer is closed before its path is reopened; a close failure uses its own
            // message but shares the title.
            writer.close();
        }
        catch(IOException ex)
        {
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{2378590483338098752L, 8828925595278397314L, -1284093359437994438L, -452263482685392846L}).toString(), new PackedTextDecoder(new long[]{-2962080016108004107L, -2581340391064657532L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }

        File exportFile = new File(writer.getPath());

        // Each effect is recreated by type name and given the track effect's settings, so the
        // opened file has its own instances.
        Vector effects = new Vector(0);
        effects.setSize(timeline.getTrack(0).effects.size());
        for (int i = 0; i < effects.size(); i++)
        {
            effects.set(i, MathUtil.createEffect(timeline.getTrack(0).effects.get(i).getTypeName(), true));
            ((EffectProcessor) (effects.get(i))).copySettingsFrom((EffectProcessor) timeline.getTrack(0).effects.get(i));
        }

        float leftLevel = timeline.getTrack(0).leftLevel;
        float rightLevel = timeline.getTrack(0).rightLevel;
        Envelope leftEnvelope = new Envelope();
        Envelope rightEnvelope = new Envelope();
        leftEnvelope.copyFrom(timeline.getTrack(0).leftEnvelope);
        rightEnvelope.copyFrom(timeline.getTrack(0).rightEnvelope);
        // The saved file is opened with the same flags as the other single-file tasks.
        MathUtil.loader.open(exportFile, effects, leftLevel, rightLevel, leftEnvelope, rightEnvelope, false, exportFile.getName(), true, false, (byte) 1);
        dialog.dispose();
    }
}
