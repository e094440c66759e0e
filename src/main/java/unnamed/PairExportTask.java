/*
 * Splits the main frame's input document into two new documents, passing one writer for each
 * channel to splitStereo. It then closes both writers and opens both files through the shared
 * loader, the right file first and the left file last. Each file gets its own copies of track 0's
 * effects, levels and envelopes. The fields leftFileName, rightFileName, dialog, format and
 * timeline must be set before run, and each return path disposes the dialog.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class PairExportTask implements Runnable
{
    public String leftFileName;
    public String rightFileName;
    public ProgressDialog2 dialog;
    public AudioFormat format;
    public Timeline2 timeline;
    private MainFrame frame;

    PairExportTask(MainFrame main)
    {
        frame = main;
    }

    @Override
    public final void run()
    {
        AudioDocument leftWriter;
        AudioDocument rightWriter;

        try
        {
            // Both writers use the same type string and the caller-supplied format.
            leftWriter = new AudioDocument(leftFileName, new PackedTextDecoder(new long[]{8105374389102711195L, 8933867051926739673L}).toString(), true, format);
            rightWriter = new AudioDocument(rightFileName, new PackedTextDecoder(new long[]{8105374389102711195L, 8933867051926739673L}).toString(), true, format);

        }
        catch(IOException ex)
        {
            // If creating either writer fails, an error is shown, the dialog is disposed and
            // nothing is split.
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{4060731201342062890L, -3191723447352857613L, -5756761718656948584L, 7290283859863159088L}).toString(),
                                          new PackedTextDecoder(new long[]{6890309393316391313L, -1196954648212942155L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }

        // splitStereo receives both writers and the progress dialog and fills the two documents.
        frame.input.getDocument().splitStereo(leftWriter, rightWriter, dialog);

        try
        {
            // Both writers are closed before their paths are reopened as files, and a close
            // failure shows a different message.
            leftWriter.close();
            rightWriter.close();
        }
        catch(IOException ex)
        {
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{-3189511143979441272L, 3980855875395046142L, 1967202006548896193L, 2282280443623773897L}).toString(),
                                          new PackedTextDecoder(new long[]{6890309393316391313L, -1196954648212942155L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }
        File rightFile = new File(rightWriter.getPath());
        File leftFile = new File(leftWriter.getPath());

        // This effect list, and the levels and envelopes below, belong to the left file.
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

        // A second, separate set of effect instances and envelopes is built for the right file, so
        // the two opened files share no effect or envelope objects.
        Vector rightFileEffects = new Vector(0);
        rightFileEffects.setSize(timeline.getTrack(0).effects.size());
        for (int i = 0; i < rightFileEffects.size(); i++)
        {
            rightFileEffects.set(i, MathUtil.createEffect(timeline.getTrack(0).effects.get(i).getTypeName(), true));
            ((EffectProcessor) (rightFileEffects.get(i))).copySettingsFrom((EffectProcessor) timeline.getTrack(0).effects.get(i));
        }

        float rightFileLeftLevel = timeline.getTrack(0).leftLevel;
        float rightFileRightLevel = timeline.getTrack(0).rightLevel;
        Envelope rightFileLeftEnvelope = new Envelope();
        Envelope rightFileRightEnvelope = new Envelope();
        rightFileLeftEnvelope.copyFrom(timeline.getTrack(0).leftEnvelope);
        rightFileRightEnvelope.copyFrom(timeline.getTrack(0).rightEnvelope);

        // The right file is opened first with the ninth argument false; the left file is opened
        // last with it true, matching the single-file tasks.
        MathUtil.loader.open(rightFile, rightFileEffects, rightFileLeftLevel, rightFileRightLevel, rightFileLeftEnvelope, rightFileRightEnvelope, false, rightFile.getName(), false, false, (byte) 1);
        MathUtil.loader.open(leftFile, effects, leftLevel, rightLevel, leftEnvelope, rightEnvelope, false, leftFile.getName(), true, false, (byte) 1);
        // The dialog is disposed only after both files have been handed to the loader.
        dialog.dispose();
    }
}
