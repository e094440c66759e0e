/*
 * Converts the current input document into a new destination document named from a temp name built
 * from the source path, using the source's format. It then opens the result through the shared
 * loader with copies of track 0's effects, levels and envelopes. Before converting, it checks that
 * the source is readable, prepares it and finishes the destination. After converting, it finishes
 * the destination again and closes both documents, all within one try. The fields input, dialog,
 * timeline and converter must be set before run; the constructor stores nothing, and each return
 * path disposes the dialog.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class WavExportTask implements Runnable
{
    public AudioInput input;
    public ProgressDialog2 dialog;
    public Timeline2 timeline;
    public AudioConverter2 converter;

    WavExportTask(MainFrame main)
    {
    }

    @Override
    public final void run()
    {
        // The source document and its format are read once and reused for the destination and the
        // closing step.
        AudioDocument source = input.getDocument();
        AudioFormat fmt = source.getFormat();
        String prefix = FirDesign.tempName(source.getPath());
        AudioDocument dest;

        try
        {
            // The destination is created first, so each failed check below closes it before
            // returning.
            dest = new AudioDocument(prefix, new PackedTextDecoder(new long[]{7271091577130456712L, -9029573811067493483L}).toString(), true, fmt);

            // Each failure in this block shows the same error message and title and disposes the
            // dialog.
            if (!source.isReadable())
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{8866674034041163451L, 8909649191731618622L, 698394658710951467L, -8867454481483932118L}).toString(), new PackedTextDecoder(new long[]{-1742977802302097189L, 2798636395777622255L}).toString(), JOptionPane.ERROR_MESSAGE);
                dest.close();
                dialog.dispose();
                return;
            }

            // The source must be prepared before conversion; a false result stops the export.
            if (!source.prepare(new PackedTextDecoder(new long[]{6596472961271077400L, 6158777134625288626L}).toString()))
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{8866674034041163451L, 8909649191731618622L, 698394658710951467L, -8867454481483932118L}).toString(), new PackedTextDecoder(new long[]{-1742977802302097189L, 2798636395777622255L}).toString(), JOptionPane.ERROR_MESSAGE);
                dest.close();
                dialog.dispose();
                return;
            }

            // finish is checked before conversion and again after it.
            if (!dest.finish())
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{8866674034041163451L, 8909649191731618622L, 698394658710951467L, -8867454481483932118L}).toString(), new PackedTextDecoder(new long[]{-1742977802302097189L, 2798636395777622255L}).toString(), JOptionPane.ERROR_MESSAGE);
                dest.close();
                dialog.dispose();
                return;
            }
            // The conversion runs on this task's thread, so the checks below wait until it
            // returns.
            converter.convert(source, dest, dialog);
            // If finish fails after conversion, the error is shown and nothing is opened.
            if (!dest.finish())
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{8866674034041163451L, 8909649191731618622L, 698394658710951467L, -8867454481483932118L}).toString(), new PackedTextDecoder(new long[]{-1742977802302097189L, 2798636395777622255L}).toString(), JOptionPane.ERROR_MESSAGE);
                dialog.dispose();
                dest.close();
                return;
            }
            // Both documents are closed only after a successful second finish, before the
            // destination path is reopened.
            dest.close();
            source.close();
        }
        catch(IOException ex)
        {
            // An IOException from creating, processing or closing the documents lands here without
            // closing either document.
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{8866674034041163451L, 8909649191731618622L, 698394658710951467L, -8867454481483932118L}).toString(), new PackedTextDecoder(new long[]{-1742977802302097189L, 2798636395777622255L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }

        // The file opened is the converted destination path.
        File exportFile = new File(dest.getPath());
        Vector effects = new Vector(0);
        effects.setSize(timeline.getTrack(0).effects.size());
        // Each effect is recreated by type name and given the track effect's settings, so the
        // opened file has its own instances.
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
        // The file is opened with the same flags as the other single-file tasks.
        MathUtil.loader.open(exportFile, effects, leftLevel, rightLevel, leftEnvelope, rightEnvelope, false, exportFile.getName(), true, false, (byte) 1);
        // Disposing the dialog is the last step, after the loader has been called.
        dialog.dispose();
    }
}
