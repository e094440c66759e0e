/*
 * Bakes a range of a track's effects into the audio of each clip on that track, then removes those
 * effects. Each clip's source is read chunk by chunk, and each chunk is passed through the effects
 * from startIndex to endIndex. The result is written to a temporary file, and the clip is reopened
 * on it with the source's start time, volume and rate. Clips sharing a source path reuse the first
 * rendered file. The caller sets items, the index range, trackIndex and progressDialog before run.
 * The dialog is disposed on each error, cancel and normal return, and only a completed pass
 * removes the effects.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.JOptionPane;

final class ExportTask implements Runnable
{
    /**
     * Effect list of the track. Each entry in the range is cast to both AudioEffect and
     * EffectProcessor, and entries with type id 14 are also cast to SideChainCompressor.
     */
    public Vector items;

    /**
     * startIndex and endIndex are inclusive bounds into items, and every loop over the range
     * includes endIndex.
     */
    public int startIndex;

    public int endIndex;

    public ProgressDialog2 progressDialog;

    /**
     * Not set by the constructor, so it stays 0 unless the caller assigns it.
     */
    public int trackIndex;

    private Project2 project;

    public ExportTask (Project2 project)
    {
        this.project = project;
        items = null;
        startIndex = 0;
        endIndex = 0;
        progressDialog = null;
    }

    @Override
    public final void run ()
    {
        AudioBuffer chunk;
        AudioBuffer spare;
        AudioBuffer side;
        AudioBuffer bl;
        AudioBuffer br;

        AudioDocument audio;
        AudioDocument lastAudio;
        File          effectedFile;

        Vector        path;
        Vector        names;
        // Chunk size. The duration formula below treats it as a byte count, and total, framesRead
        // and length move in the same unit.
        final int    BUFFER_SIZE = 12288;
        int           i, k;
        int           count;
        int           index;
        long          total;
        long          framesRead;
        String        name;
        String        clipName;
        AudioFormat	  format;

        // Each effect in the range is reset before any audio passes through it.
        for (k = startIndex; k <= endIndex; ++k)
        {
            ((AudioEffect)items.get (k)).reset ();
        }

        //
        // Rewind each clip's audio to its offset
        //
        for (i = 0; i < project.tracks [trackIndex].getInputCount (); ++i)
        {
            // Each clip's document is first moved to its offset so that reading starts where the
            // clip begins. One failure here aborts the task before anything is rendered.
            try
            {
                project.tracks [trackIndex].getTrack (i).getDocument ().seek (project.tracks [trackIndex].getTrack (i).getDocument ().getOffset ());
            }
            catch (IOException e0)
            {
                JOptionPane.showMessageDialog (AppContext.frame,
                                               new PackedTextDecoder (new long [] { -5461948424480427726L, -4880146435581898417L, -1010984361353611776L, 5878440864675636681L, -8241367500090901323L, -8547625599136982679L, 2092618118440224805L }).toString (),
                                               new PackedTextDecoder (new long [] { 3206868115057844711L, 3163388473246415219L }).toString (),
                                               JOptionPane.ERROR_MESSAGE);
                progressDialog.dispose ();
                return;
            }
        }

        // names lists source paths already rendered, and path holds the temp file name for each
        // one at the same index.
        names = new Vector (0);
        path = new Vector (0);
        lastAudio = null;
        for (i = 0; i < project.tracks [trackIndex].getInputCount (); ++i)
        {
            boolean found;

            found = false;

            audio = project.tracks [trackIndex].getTrack (i).getDocument ();
            // A clip whose source path was rendered earlier is reopened on that file instead of
            // being processed again.
            for (k = 0; k < names.size (); ++k)
            {
                if (audio.getPath ().equals ((String)names.get (k)))
                {
                    AudioInput clip;
                    double startTime;
                    double volume;
                    double rate;

                    found = true;

                    // Save settings
                    clip      = project.tracks [trackIndex].getTrack (i);
                    // Position, volume and rate are saved before the clear and reopen, then
                    // restored on the clip.
                    startTime = clip.getPosition ();
                    volume    = clip.getVolume ();
                    rate      = clip.getRate ();

                    // The document is taken off the timeline track before the clip is cleared, and
                    // is added again once the clip is reopened, so the timeline holds the clip's
                    // current document.
                    project.timeline.getTrack (trackIndex).remove (clip.getDocument ());
                    clip.clear ();
                    if (!clip.open (new File ((String)path.get (k)), -1.0f, -1))
                    {
                        JOptionPane.showMessageDialog (AppContext.frame,
                                                       new PackedTextDecoder (new long [] { 1174119315869369518L, 4321649424999253395L, -4492373478930243678L, -6081229856386605102L, -1286918348233387543L, 6958268881591195858L, 3904800501851951466L }).toString (),
                                                       new PackedTextDecoder (new long [] { 3206868115057844711L, 3163388473246415219L }).toString (),
                                                       JOptionPane.ERROR_MESSAGE);
                        progressDialog.dispose ();
                        return;
                    }
                    clip.setPosition (startTime, false);
                    clip.setVolume (volume);
                    clip.getDocument ().setRate (rate);
                    clip.setName (lastAudio.getPath ());
                    project.timeline.getTrack (trackIndex).add (clip.getDocument ());
                }
            }

            if (!found)
            {
                name = FirDesign.tempName (audio.getPath ());

                // The finished branch breaks out of this labeled block, which skips the cancel
                // exit after the loop and goes on to the bookkeeping that records this source
                // path.
                convert:
                try
                {
                    long length;
                    AudioDocument audioFile;

                    audioFile = new AudioDocument (name, new PackedTextDecoder (new long [] { 9013675492326418480L, -3888920015382229911L }).toString (), true, null);
                    audioFile.setFormat (audio.getFormat ());
                    audioFile.finish ();

                    total       = audio.length ();
                    length      = 0;
                    // All five buffers share the chunk size. chunk carries the audio being
                    // rendered, while side, bl and br receive side-chain mixes.
                    chunk       = new AudioBuffer ();
                    spare       = new AudioBuffer ();
                    side        = new AudioBuffer ();
                    bl          = new AudioBuffer ();
                    br          = new AudioBuffer ();
                    chunk.allocate (BUFFER_SIZE);
                    spare.allocate (BUFFER_SIZE);
                    side.allocate (BUFFER_SIZE);
                    bl .allocate (BUFFER_SIZE);
                    br .allocate (BUFFER_SIZE);
                    chunk.time   = audio.getStartTime ();
                    spare.time   = audio.getStartTime ();
                    side.time    = audio.getStartTime ();
                    bl .time     = audio.getStartTime ();
                    br .time     = audio.getStartTime ();
                    format = audio.getFormat ();
                    // Seconds covered by one chunk: bytes divided by bytes per frame, over the
                    // sample rate. For example, 16-bit stereo at 44100 Hz has 4-byte frames, so
                    // 12288 / 4 = 3072 frames, about 0.0697 s.
                    chunk.duration = (double)(BUFFER_SIZE / (format.getChannels () * format.getSampleSizeInBits () / 8)) / format.getSampleRate ();
                    spare.duration = chunk.duration;
                    // Amount to read on this pass: a full chunk, or the remainder on the last one.
                    framesRead  = Math.min (BUFFER_SIZE, total);
                    count = 0;
                    // The range is the number of full chunks by integer division; for total 30000
                    // it is 0 to 2.
                    progressDialog.setRange (0, (int)(total / BUFFER_SIZE));
                    // One chunk is handled per pass until total reaches zero or below. The cancel
                    // check runs only after a chunk has been written.
                    do
                    {
                        // When nothing is left, including an empty source on the first pass, the
                        // else branch finalises the file instead of reading.
                        if (total > 0)
                        {
                            audio.read (chunk.data, 0, (int)framesRead);
                            // Effects run in list order, and each is handed the same chunk buffer
                            // together with the side buffer.
                            for (k = startIndex; k <= endIndex; ++k)
                            {
                                // Effects of type 14 are first mixed with their track
                                if (((AudioEffect)items.get (k)).getTypeId () == 14)
                                {
                                    // The control track is mixed into side, bl and br at the
                                    // sample size of the audio being rendered.
                                    if (audio.getFormat ().getSampleSizeInBits () == 32)
                                    {
                                        project.timeline.getTrack (((SideChainCompressor)items.get (k)).getControlTrack ()).mix32 (side, bl, br, false, 0.0d, 0.0d, project.timeline.getMode ());
                                    }

                                    if (audio.getFormat ().getSampleSizeInBits () == 24)
                                    {
                                        project.timeline.getTrack (((SideChainCompressor)items.get (k)).getControlTrack ()).mix24 (side, bl, br, false, 0.0d, 0.0d, project.timeline.getMode ());
                                    }

                                    if (audio.getFormat ().getSampleSizeInBits () == 16)
                                    {
                                        project.timeline.getTrack (((SideChainCompressor)items.get (k)).getControlTrack ()).mix16 (side, bl, br, false, 0.0d, 0.0d, project.timeline.getMode ());
                                    }

                                    if (audio.getFormat ().getSampleSizeInBits () == 8)
                                    {
                                        project.timeline.getTrack (((SideChainCompressor)items.get (k)).getControlTrack ()).mix8 (side, bl, br, false, 0.0d, 0.0d, project.timeline.getMode ());
                                    }
                                }

                                // Only 8, 16, 24 and 32-bit samples are processed; other sizes
                                // pass through unchanged.
                                if (audio.getFormat ().getSampleSizeInBits () == 32)
                                {
                                    ((EffectProcessor)items.get (k)).process32 (chunk, side, audio.getFormat ());
                                }
                                else
                                if (audio.getFormat ().getSampleSizeInBits () == 24)
                                {
                                    ((EffectProcessor)items.get (k)).process24 (chunk, side, audio.getFormat ());
                                }
                                else
                                if (audio.getFormat ().getSampleSizeInBits () == 16)
                                {
                                    ((EffectProcessor)items.get (k)).process16 (chunk, side, audio.getFormat ());
                                }
                                else
                                if (audio.getFormat ().getSampleSizeInBits () == 8)
                                {
                                    ((EffectProcessor)items.get (k)).process8 (chunk, side, audio.getFormat ());
                                }
                            }
                            audioFile.write (chunk.data);
                            // length adds the amount actually read, while total drops by a full
                            // chunk, so the last partial chunk takes total to zero or below. For
                            // example, total 30000 reads 12288, 12288 and 5424, leaving length
                            // 30000 and total -6864.
                            length     += framesRead;
                            total      -= BUFFER_SIZE;
                            framesRead  = Math.min (BUFFER_SIZE, total);
                            chunk.time  = chunk.time + chunk.duration;
                            spare.time  = chunk.time;
                        }
                        else
                        {
                            // The file length comes from the summed reads and is set before the
                            // final finish and close.
                            audioFile.setLength (length);
                            audioFile.finish ();
                            audioFile.close ();
                            effectedFile = new File (audioFile.getPath ());

                            clipName = effectedFile.getName ();
                            if ((index = clipName.lastIndexOf (System.getProperty ("file.separator"))) >= 0)
                            {
                                clipName = clipName.substring (index);
                            }

                            // The clip moves onto the rendered file: its old document leaves the
                            // timeline track, the clip is cleared and reopened, and the new
                            // document is added back.
                            project.timeline.getTrack (trackIndex).remove (project.tracks [trackIndex].getTrack (i).getDocument ());
                            project.tracks [trackIndex].getTrack (i).clear ();
                            if (!project.tracks [trackIndex].getTrack (i).open (effectedFile, -1.0f, -1))
                            {
                                JOptionPane.showMessageDialog (AppContext.frame,
                                                               new PackedTextDecoder (new long [] { 1815374255614022777L, 4000130362960532470L, -4376995489551955243L, -4593471864901878948L, 801257123370138844L, -3444254754447837550L, 1474695106457363191L }).toString (),
                                                               new PackedTextDecoder (new long [] { 5636260638129550008L, 8653251196084551332L }).toString (),
                                                               JOptionPane.ERROR_MESSAGE);
                                progressDialog.dispose ();
                                return;
                            }
                            project.tracks [trackIndex].getTrack (i).setName (clipName);
                            // The new document takes the source's start time, volume and rate, and
                            // becomes lastAudio.
                            lastAudio = project.tracks [trackIndex].getTrack (i).getDocument ();
                            lastAudio.setStartTime (audio.getStartTime ());
                            lastAudio.setVolume (audio.getVolume ());
                            lastAudio.setRate (audio.getRate ());
                            project.timeline.getTrack (trackIndex).add (project.tracks [trackIndex].getTrack (i).getDocument ());

                            MathUtil.loader.open (effectedFile, null, 0.0f, 0.0f, null, null, false, clipName, false, false, (byte)0);
                            MathUtil.loader.finish (effectedFile);
                            break convert;
                        }

                        ++count;
                        progressDialog.setValue (count);
                    } while (!progressDialog.isCancelled ());

                    // Reached only on cancel. The partial file is closed and run returns. Clips
                    // already switched keep their rendered files, this clip and later ones are
                    // untouched, and the effects stay on the track.
                    audioFile.setLength (length);
                    audioFile.finish ();
                    audioFile.close ();
                    progressDialog.dispose ();
                    return;
                }
                catch (IOException e1)
                {
                    // An I/O error while rendering aborts the task and leaves the effects in
                    // place.
                    JOptionPane.showMessageDialog (AppContext.frame,
                                                   new PackedTextDecoder (new long [] { 1815374255614022777L, 4000130362960532470L, -4376995489551955243L, -4593471864901878948L, 801257123370138844L, -3444254754447837550L, 1474695106457363191L }).toString (),
                                                   new PackedTextDecoder (new long [] { 5636260638129550008L, 8653251196084551332L }).toString (),
                                                   JOptionPane.ERROR_MESSAGE);
                    progressDialog.dispose ();
                    return;
                }

                // Recorded only after a clip is fully rendered, so later clips with the same
                // source path reuse name.
                names.add (new String (audio.getPath ()));
                path.add (name);
            }
        }

        project.tracks [trackIndex].updateTrackLayout ();
        project.tracks [trackIndex].revalidate ();
        project.tracks [trackIndex].repaint ();

        // Working down from endIndex means each removal happens at or above every index still to
        // be removed.
        for (k = endIndex; k >= startIndex; --k)
        {
            project.removeEffect (trackIndex, k, false);
        }

        progressDialog.dispose ();
    }
}
