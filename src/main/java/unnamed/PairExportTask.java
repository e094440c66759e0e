package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

/**
 * Splits the input document into a left and a right file, both in the given format, then opens
 * both files as editor documents.
 */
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
            // If the right writer throws, the left writer created here is not closed.
            leftWriter = new AudioDocument(leftFileName, new PackedTextDecoder(new long[]{8105374389102711195L, 8933867051926739673L}).toString(), true, format);
            rightWriter = new AudioDocument(rightFileName, new PackedTextDecoder(new long[]{8105374389102711195L, 8933867051926739673L}).toString(), true, format);

        }
        catch(IOException ex)
        {
            JOptionPane.showMessageDialog(AppContext.frame, new PackedTextDecoder(new long[]{4060731201342062890L, -3191723447352857613L, -5756761718656948584L, 7290283859863159088L}).toString(),
                                          new PackedTextDecoder(new long[]{6890309393316391313L, -1196954648212942155L}).toString(), JOptionPane.ERROR_MESSAGE);
            dialog.dispose();
            return;
        }

        // One pass writes both channels, so both writers must exist before the call.
        frame.input.getDocument().splitStereo(leftWriter, rightWriter, dialog);

        try
        {
            // If the left close throws, the right writer is never closed.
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
        File output2 = new File(rightWriter.getPath());
        File output1 = new File(leftWriter.getPath());

        Vector tmpByte = new Vector(0);
        tmpByte.setSize(timeline.getTrack(0).effects.size());
        for (int i = 0; i < tmpByte.size(); i++)
        {
            tmpByte.set(i, MathUtil.createEffect(((AudioEffect) timeline.getTrack(0).effects.get(i)).getTypeName(), true));
            ((EffectProcessor) (tmpByte.get(i))).copySettingsFrom((EffectProcessor) timeline.getTrack(0).effects.get(i));
        }

        float vlevel = 0.0f;
        float vrlevel = 0.0f;
        vlevel = timeline.getTrack(0).leftLevel;
        vrlevel = timeline.getTrack(0).rightLevel;
        Envelope osc1E0 = new Envelope();
        Envelope osc1E1 = new Envelope();
        osc1E0.copyFrom(timeline.getTrack(0).leftEnvelope);
        osc1E1.copyFrom(timeline.getTrack(0).rightEnvelope);

        // The second file gets its own copies of the effects and envelopes, so the two opened
        // documents share no objects.
        Vector tmpByteuna = new Vector(0);
        tmpByteuna.setSize(timeline.getTrack(0).effects.size());
        for (int i = 0; i < tmpByteuna.size(); i++)
        {
            tmpByteuna.set(i, MathUtil.createEffect(((AudioEffect) timeline.getTrack(0).effects.get(i)).getTypeName(), true));
            ((EffectProcessor) (tmpByteuna.get(i))).copySettingsFrom((EffectProcessor) timeline.getTrack(0).effects.get(i));
        }

        float vlevel1 = 0.0f;
        float vrlevel1 = 0.0f;
        vlevel1 = timeline.getTrack(0).leftLevel;
        vrlevel1 = timeline.getTrack(0).rightLevel;
        Envelope osc1E01 = new Envelope();
        Envelope osc1E11 = new Envelope();
        osc1E01.copyFrom(timeline.getTrack(0).leftEnvelope);
        osc1E11.copyFrom(timeline.getTrack(0).rightEnvelope);

        // The right file is opened first with the flag after the name false; only the left one,
        // opened last, passes true.
        MathUtil.loader.open(output2, tmpByteuna, vlevel1, vrlevel1, osc1E01, osc1E11, false, output2.getName(), false, false, (byte) 1);
        MathUtil.loader.open(output1, tmpByte, vlevel, vrlevel, osc1E0, osc1E1, false, output1.getName(), true, false, (byte) 1);
        dialog.dispose();
    }
}
