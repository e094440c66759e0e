/*
 * Converts the current input document into a new destination document on a background thread, then
 * opens the result through the shared loader. The destination is named from a temp name built from
 * the source path and uses the source's format. Before converting, it checks that the source is
 * readable, prepares it and finishes the destination. After conversion it finishes the destination
 * again, closes both documents and opens the destination path with copies of track 0's effects,
 * levels and envelopes. The fields dialog, converter, input and timeline must be set before run;
 * each return path disposes the dialog.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

final class ImportTask implements Runnable
{
    /**
     * Passed to the converter during conversion and disposed on every return path of run.
     */
    public ProgressDialog2 dialog;
    public AudioConverter2 converter;
    public AudioInput input;
    public Timeline2 timeline;
    private MainFrame frame;

    ImportTask(MainFrame main)
    {
        this.frame = main;
    }

    @Override
    public final void run()
    {
        String prefix = FirDesign.tempName(input.getDocument().getPath());
        AudioDocument dest;
        try
        {
            // The destination is created before the source checks, so each failed check below
            // closes it before returning.
            dest = new AudioDocument(prefix, new PackedTextDecoder(new long[]{4161533617824889983L, 8452900694672255139L}).toString(), true, input.getDocument().getFormat());
            // Each failed check here shows the same error message and title, closes dest and
            // disposes the progress dialog.
            if (!input.getDocument().isReadable())
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{5702046707121965904L, 5352227231234258915L, -7080409533322224295L, -8623725994370548591L}).toString(), new PackedTextDecoder(new long[]{-5773763732457511234L, 7580655173736378282L}).toString(), JOptionPane.ERROR_MESSAGE);
                dest.close();
                dialog.dispose();
                return;
            }
            if (!input.getDocument().prepare(new PackedTextDecoder(new long[]{-3920074909962769367L, -3399262820504406468L}).toString()))
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{5702046707121965904L, 5352227231234258915L, -7080409533322224295L, -8623725994370548591L}).toString(), new PackedTextDecoder(new long[]{-5773763732457511234L, 7580655173736378282L}).toString(), JOptionPane.ERROR_MESSAGE);
                dest.close();
                dialog.dispose();
                return;
            }
            // finish is checked here, before any conversion, and again after converting.
            if (!dest.finish())
            {
                JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{5702046707121965904L, 5352227231234258915L, -7080409533322224295L, -8623725994370548591L}).toString(), new PackedTextDecoder(new long[]{-5773763732457511234L, 7580655173736378282L}).toString(), JOptionPane.ERROR_MESSAGE);
                dest.close();
                dialog.dispose();
                return;
            }
        }
        catch(IOException ex)
        {
            // Reached when creating dest, a check or a close in the try above throws; the shared
            // error is shown and the dialog disposed.
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{5702046707121965904L, 5352227231234258915L, -7080409533322224295L, -8623725994370548591L}).toString(), new PackedTextDecoder(new long[]{-5773763732457511234L, 7580655173736378282L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }
        // The conversion runs on this task's thread, so the steps below wait until it returns.
        converter.convert(input.getDocument(), dest, dialog);
        // If finish fails after conversion, the error is shown and nothing is opened.
        if (!dest.finish())
        {
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{5702046707121965904L, 5352227231234258915L, -7080409533322224295L, -8623725994370548591L}).toString(), new PackedTextDecoder(new long[]{-5773763732457511234L, 7580655173736378282L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }
        try
        {
            // Both documents are closed before the destination path is reopened through the
            // loader; a close failure shows a separate message pair.
            dest.close();
            input.getDocument().close();
        }
        catch(IOException ex)
        {
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{1433183488221295853L, -6897324577171300987L, -3714317165602525767L, 2534378232315092743L}).toString(), new PackedTextDecoder(new long[]{5141195977712424527L, -6546954772992953425L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }
        // The file opened is the converted destination, not the original input.
        File exportFile = new File(dest.getPath());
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
        // The ninth argument is true here, as in the other single-file tasks in this document.
        MathUtil.loader.open(exportFile, effects, leftLevel, rightLevel, leftEnvelope, rightEnvelope, false, exportFile.getName(), true, false, (byte) 1);
        dialog.dispose();
        // The view is refreshed only after the dialog is gone and the file is opened.
        frame.view.refresh();
    }
}
