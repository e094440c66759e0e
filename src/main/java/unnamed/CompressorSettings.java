package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Dynamic range compressor settings
 */

public final class CompressorSettings extends AudioEffect implements EffectProcessor{

    /**
     * Only these six fields are written and read by the save, write, load and read methods.
     * Transient fields hold run-time state rebuilt during processing.
     */
    private int ratio; // compression ratio
    private int expansionRatio; // expansion ratio
    private int thresholdDb; // threshold in dB
    private float attackMs; // attack time in ms
    private int releaseMs; // release time in ms
    private float gainDb; // amount of gain to be added post-compression

    /**
     * Java serialization skips transient fields, so after deserialization they hold default values
     * and windowReady reads false.
     */
    private transient int windowLength = 0;
    private transient float windowWeights[] = null; // weights of sliding window (for RMS detection)
    private transient boolean windowReady = false;

    private transient int detectionMode;
    /**
     * History length in ms; 10 ms at 44100 Hz is 441 frames.
     */
    private transient float rmsTimeMs;

    private transient float lastLevel;
    /**
     * Per-channel linear gain where 1 is unity. It is kept across calls so the gain moves smoothly
     * from one buffer to the next.
     */
    private transient float gainLeft, gainRight;

    // for RMS window detection
    private transient float[] levelHistoryLeft = null, levelHistoryRight = null;
    /**
     * Running sums of dB values, each already divided by historyLength.
     */
    private transient float levelSumLeft, levelSumRight;
        // index where we write out data into history arrays
    private transient int historyIndex = 0;
        // index for reading the oldest data from history arrays
    private transient int historyReadIndex = 0;
        // true if history arrays are filled and ready for use
    private transient boolean historyFilled = false;

    /**
     * Public constructor
     *
     * @param enabled default state
     */
    public CompressorSettings (boolean enabled){

        // call super constructor
        super ("Simple compressor", (byte) 9, enabled);

        // load default settings
        ratio = 3;
        // With ratio above 1 the defaults compress 3:1 above -30 dB, so expansionRatio has no
        // effect.
        expansionRatio = 1;
        thresholdDb = -30;
        attackMs = 0.5f;
        releaseMs = 50;
        gainDb = 0;
        detectionMode = 1; // RMS
        rmsTimeMs = 10;

        // reset level detection history
        lastLevel = 0;
        // Unity gain, so the first frames pass unchanged until the level crosses the threshold.
        gainLeft = gainRight = 1;
        // Left null so the first process call allocates them at the stream's rate.
        levelHistoryLeft = levelHistoryRight = null;
        levelSumLeft = levelSumRight = 0;
        historyIndex = historyReadIndex = 0;
        historyFilled = false;
    }

    /**
     * Get ratio
     *
     * @return ratio
     */
    public final int getCompressRatio (){

        return ratio;
    }

    /**
     * Set ratio
     *
     * @param ratio ratio
     */
    public final void setCompressRatio (int ratio){

        // Values above 1 make 1 / ratio the gain target above threshold. A value of 1 or less
        // turns compression off and lets expansionRatio apply instead.
        this.ratio = ratio;
    }

    /**
     * Get expansion ratio
     *
     * @return expansion ratio
     */
    public final int getExpandRatio (){

        return expansionRatio;
    }

    /**
     * Set expansion ratio
     *
     * @param expansionRatio expansion ratio
     */
    public final void setExpandRatio (int expansionRatio){

        // Used only when ratio is 1 or less; a value above 1 becomes the gain target above
        // threshold.
        this.expansionRatio = expansionRatio;
    }

    /**
     * Get threshold
     *
     * @return threshold
     */
    public final int getThreshold (){

        return thresholdDb;
    }

    /**
     * Set threshold
     *
     * @param thresholdDb threshold
     */
    public final void setThreshold (int thresholdDb){

        // Compared against the envelope in dB. Silence reads as -60, so a threshold below -60 is
        // exceeded even by silence.
        this.thresholdDb = thresholdDb;
    }

    /**
     * Get attack time
     *
     * @return attack time in ms
     */
    public final float getAttack (){

        return attackMs;
    }

    /**
     * Set attack time
     *
     * @param attackMs attack time in ms
     */
    public final void setAttack (float attackMs){

        // The time for the gain to travel from 1 to 1 / ratio; 0 gives an instant jump.
        this.attackMs = attackMs;
    }

    /**
     * Get release
     *
     * @return release
     */
    public final int getRelease (){

        return releaseMs;
    }

    /**
     * Set release
     *
     * @param releaseMs release
     */
    public final void setRelease (int releaseMs){

        // The time scale for returning to unity gain; 0 gives an instant jump.
        this.releaseMs = releaseMs;
    }

    /**
     * Get gain in dB
     *
     * @return gain in dB
     */
    public final float getGain (){

        return gainDb;
    }

    /**
     * Set gain in dB
     *
     * @param gainDb gain in dB
     */
    public final void setGain (float gainDb){

        // Applied after compression and before clamping; 0 dB is a factor of 1.
        this.gainDb = gainDb;
    }

    @Override
    public final void applyParameters (){

        // notify change
        super.setLockChannels (true);
    }

    /**
     * Writes superclass state, then six fields in a fixed order: ratio, expansionRatio and
     * thresholdDb as int, attackMs as float, releaseMs as int, gainDb as float. readSettings must
     * read the same order. Returns false if the superclass or any write fails.
     */
    @Override
    public final boolean writeSettings (ObjectOutputStream out){

        // save state via superclass
        if (!super.writeSettings (out)) return false;

        try {

            out.writeInt (ratio);
            out.writeInt (expansionRatio);
            out.writeInt (thresholdDb);
            out.writeFloat (attackMs);
            out.writeInt (releaseMs);
            out.writeFloat (gainDb);
        } catch (IOException e) {

            // fail
            return false;
        }

        // success
        return true;
    }

    /**
     * Writes the same six fields without superclass state. It pairs with readFrom, not
     * readSettings.
     */
    @Override
    public final boolean writeTo (ObjectOutputStream out){

        try {

            out.writeInt (ratio);
            out.writeInt (expansionRatio);
            out.writeInt (thresholdDb);
            out.writeFloat (attackMs);
            out.writeInt (releaseMs);
            out.writeFloat (gainDb);
        } catch (IOException e) {

            // fail
            return false;
        }

        // success
        return true;
    }

    /**
     * Uses the same layout as writeSettings over a DataStream and pairs with read.
     */
    @Override
    public final boolean write (DataStream out){

        // save state via superclass
        if (!super.write (out)) return false;

        try {

            out.writeInt (ratio);
            out.writeInt (expansionRatio);
            out.writeInt (thresholdDb);
            out.writeFloat (attackMs);
            out.writeInt (releaseMs);
            out.writeFloat (gainDb);
        } catch (IOException e) {

            // fail
            return false;
        }

        // success
        return true;
    }

    /**
     * Reads superclass state, then the six fields in writeSettings' order. On IOException, fields
     * read before the failure keep their new values.
     */
    @Override
    public final boolean readSettings (ObjectInputStream in){

        // read state via superclass
        if (!super.readSettings (in)) return false;

        try {

            ratio = in.readInt ();
            expansionRatio = in.readInt ();
            thresholdDb = in.readInt ();
            attackMs = in.readFloat ();
            releaseMs = in.readInt ();
            gainDb = in.readFloat ();
        } catch (IOException e) {

            // fail
            return false;
        }

        // success
        return true;
    }

    /**
     * Counterpart of writeTo; no superclass state is read. On failure, earlier fields keep the
     * values already read.
     */
    @Override
    public final boolean readFrom (ObjectInputStream in){

        try {

            ratio = in.readInt ();
            expansionRatio = in.readInt ();
            thresholdDb = in.readInt ();
            attackMs = in.readFloat ();
            releaseMs = in.readInt ();
            gainDb = in.readFloat ();
        } catch (IOException e) {

            // fail
            return false;
        }

        // success
        return true;
    }

    /**
     * Counterpart of write. Unlike readSettings and readFrom, it notifies listener on success.
     * On failure, earlier fields keep the values already read.
     */
    @Override
    public final boolean read (DataStream in){

        // read state via superclass
        if (!super.read (in)) return false;

        try {

            ratio = in.readInt ();
            expansionRatio = in.readInt ();
            thresholdDb = in.readInt ();
            attackMs = in.readFloat ();
            releaseMs = in.readInt ();
            gainDb = in.readFloat ();
        } catch (IOException e) {

            // fail
            return false;
        }

        // notify listener
        if (listener != null) listener.refresh ();

        // success
        return true;
    }

    /**
     * Clears streaming state. Gains return to unity, and stored blocks are dropped so the pointers
     * start with no history. History arrays are nulled so the next process call reallocates them
     * and zeros the sums. The window weights are kept.
     */
    @Override
    public final void reset (){

        // reset superclass values
        super.reset ();

        // reset gains
        gainLeft = gainRight = 1;

        // reset block storage and history arrays
        history.setSize (0);
        // Null arrays are what trigger reallocation in the next process call.
        levelHistoryLeft = levelHistoryRight = null;
    }

    /**
     * Compresses one buffer of 32-bit float frames in place. The gain law is shared by all four
     * formats. While the level is above thresholdDb and ratio > 1, each channel's gain moves
     * toward 1 / ratio by at most (1 - 1 / ratio) / attackFrames per frame. With ratio of 1 or
     * less and expansionRatio > 1, it moves toward expansionRatio instead. At or below the
     * threshold the gain returns toward 1, by (1 - 0.1) / releaseFrames per frame from below or 9
     * / releaseFrames from above. Math.min keeps every step from passing its target. The target
     * depends only on ratio, not on how far the level exceeds the threshold. attackFrames and
     * releaseFrames are the times × sample rate / 1000. A time of 0 makes the float division give
     * Infinity, so the gain jumps to its target in one frame.
     */
    @Override
    public final void process32 (AudioBuffer input, AudioBuffer output, AudioFormat audioFormat){

        // skip buffers outside the effect's time range
        if (input.time + input.duration < startTime) return;
        // Buffers that end before startTime, or start after a positive endTime, leave both the
        // data and the block storage untouched. An endTime of 0 or below means no end. Bypassed
        // buffers are likewise never stored.
        if (endTime > 0 && input.time > endTime) return;

        // skip while bypassed
        if (bypassed) return;

        // frame size in bytes
        int chunkSize = audioFormat.getChannels () * audioFormat.getSampleSizeInBits () / 8;

        // check if we have a window to work with
        if (!windowReady) initWindow ();

        // get number of stereo channels
        int channelCount = audioFormat.getChannels ();

        // in RMS mode, check history arrays
        int historyLength = 0;
        // Only detection mode 1 smooths the level over a history. Any other mode leaves
        // historyLength at 0 and uses the per-frame level directly. At 44100 Hz and 10 ms the
        // history holds 441 frames, while rates below 100 Hz give 0 and turn smoothing off.
        if (detectionMode == 1) {

            // check details
            historyLength = (int) (audioFormat.getSampleRate () * rmsTimeMs / 1000f);
            // A length of 1 is raised to 2 because historyFilled is set only when historyIndex
            // equals historyLength - 1 right after an increment. With length 1 the index goes from
            // 0 to 1 and wraps, so the flag would never be set and the level would never be
            // averaged.
            if (historyLength == 1) historyLength = 2;

            // must have something
            if (historyLength > 0) {

                // check if we have to allocate them
                if (levelHistoryLeft == null || (channelCount > 1 && levelHistoryRight == null)) {

                    // The arrays are allocated when missing: on the first call, after reset, or
                    // when a mono stream turns stereo. Allocation restarts the pointers and sums
                    // so old levels never mix into the new history.
                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }

                // check length
                if (levelHistoryLeft.length != historyLength ||
                    (channelCount > 1 && levelHistoryRight.length != historyLength)) {

                    // A different length also restarts the history, e.g. 441 to 480 after a change
                    // from 44100 to 48000 Hz. This check must follow the null check, which
                    // guarantees the arrays it reads exist.
                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }
            }
        }

        float detectSampleLeft, detectSampleRight; // temp amplitude calculation

        // temp variables
        int currBlockIndex, nextBlockIndex;
        // Starting both at 0 satisfies definite assignment, and frames written before any sample
        // is read come out as 0.
        float currValLeft, currValRight;
        currValLeft = currValRight = 0;
        // Worked gain numbers at 44100 Hz with the defaults: attack is 22.05 frames, so each step
        // is (1 - 1/3) / 22.05 ≈ 0.030 and the gain falls from 1 to 0.333 in 23 frames. Release is
        // 2205 frames with a step of 0.9 / 2205 ≈ 0.00041, so climbing back from 0.333 to 1 takes
        // about 1634 frames, near 37 ms.
        float envelopeValue;
        float envelopeValLeft, envelopeValRight;

        // pre-calculate conversion factor
        float db2Lin = (float) Math.pow (10,gainDb / 20);

        // save current block in block storage (deep copy)
        byte currBlock[] = new byte[input.length];
        // A deep copy is stored because input.data is overwritten in place further down, while
        // this call and later ones must read the unprocessed samples from storage.
        System.arraycopy (input.data,0,currBlock,0,input.length);
        history.add (currBlock);

        // window start block
        currBlockIndex = history.size () - 1;
        // chunkSize is bytes per frame, e.g. 2 channels × 32 bits / 8 = 8. The window starts
        // windowLength frames back, 200 × 8 = -1600 bytes, and with 4096-byte buffers this lands
        // at offset 2496 in the previous block. Every step assumes earlier buffers had this
        // buffer's length, and input.length must be positive or this loop never ends.
        int currOffset = -windowLength * chunkSize;
        while (currOffset < 0) {

            currOffset += input.length;
            currBlockIndex --;
        }
        // A negative index means the stored blocks do not yet reach back a full window. The
        // envelope then stays 0 until the pointer moves into stored data.
        if (currBlockIndex >= 0) currBlock = history.get (currBlockIndex);

        // window center point
        nextBlockIndex = history.size () - 1;
        // The center point is windowLength / 2 frames back, e.g. -800 bytes, which is offset 3296
        // in a previous 4096-byte block.
        int nextOffset = -(windowLength / 2 * chunkSize);
        while (nextOffset < 0) {

            nextOffset += input.length;
            nextBlockIndex --;
        }
        byte nextBlock[] = null;
        if (nextBlockIndex >= 0) nextBlock = history.get (nextBlockIndex);

        // gain grab block
        int outputBlockIndex = history.size () - 1;
        // The second term is multiplied by 0, so the gain is applied to the frame windowLength / 2
        // frames back, the same point as the window center. Output lags input by that many frames,
        // 100 frames or about 2.3 ms at 44100 Hz.
        int outputOffset = -((int) (windowLength / 2 + 0 * audioFormat.getSampleRate () / 1000f) * chunkSize);
        while (outputOffset < 0) {

            outputOffset += input.length;
            outputBlockIndex --;
        }
        byte outputBlock[] = null;
        if (outputBlockIndex >= 0) outputBlock = history.get (outputBlockIndex);

        // cleanup block storage
        while (currBlockIndex > 0 && nextBlockIndex > 0 && outputBlockIndex > 0) {

            // Removing block 0 shifts all three indices down by one. The loop stops as soon as any
            // index reaches 0, so the oldest block any pointer still needs stays at index 0 and
            // older ones are dropped. With buffers of at least windowLength frames, two blocks
            // remain.
            history.remove (0);
            currBlockIndex --;
            nextBlockIndex --;
            outputBlockIndex --;
        }

        // loop all frames
        for (int currByte = 0; currByte < input.length; currByte += chunkSize) {

            // temp variables for envelope detection
            int windowIndex;
            // The window walk works on copies, so the start pointer moves only one frame per outer
            // iteration.
            int windowBlockIndex = currBlockIndex;
            int windowBlockOffset = currOffset;

            // sum window to get envelope
            envelopeValLeft = envelopeValRight = 0;
            // Both the window start and the center must lie in stored data. Otherwise both
            // envelopes stay 0, which converts to -60 dB below.
            if (windowBlockIndex >= 0 && nextBlockIndex >= 0) {

                // each sample now
                for (windowIndex = 0; windowIndex < windowLength; windowIndex ++) {

                    // do we have to skip blocks?
                    if (windowBlockOffset >= input.length) {

                        // skip a block. is it still in storage?
                        windowBlockIndex ++;
                        if (windowBlockIndex < history.size ()) {

                            // yes- use the stored block
                            currBlock = history.get (windowBlockIndex);
                        } else {

                            // no- use the incoming block
                            currBlock = input.data;
                        }
                        windowBlockOffset = 0;
                    }

                    // amplitude detection
                    detectSampleLeft = Float.intBitsToFloat (
                        ((currBlock[windowBlockOffset + 3] & 0xff) << 24) +
                        ((currBlock[windowBlockOffset + 2] & 0xff) << 16) +
                        ((currBlock[windowBlockOffset + 1] & 0xff) <<  8) +
                        ((currBlock[windowBlockOffset + 0] & 0xff)));
                    // The bytes above are decoded as an IEEE 754 float, little-endian with byte 0
                    // least significant. Each window position is scaled by its own entry in
                    // windowWeights.
                    envelopeValLeft += detectSampleLeft * windowWeights[windowIndex];
                    // Only the first two channels are processed, and the right sample is bytes 4
                    // to 7 of the frame. Bytes of any further channels are left as they are.
                    if (channelCount > 1) {

                        detectSampleRight = Float.intBitsToFloat (
                            ((currBlock[windowBlockOffset + 7] & 0xff) << 24) +
                            ((currBlock[windowBlockOffset + 6] & 0xff) << 16) +
                            ((currBlock[windowBlockOffset + 5] & 0xff) <<  8) +
                            ((currBlock[windowBlockOffset + 4] & 0xff)));
                        envelopeValRight += detectSampleRight * windowWeights[windowIndex];
                    }

                    // shift up
                    windowBlockOffset += chunkSize;
                }

                // return to the window start block
                currBlock = currBlockIndex < history.size () ? history.get (currBlockIndex) : input.data;

                // combine window sum with the center sample
                currValLeft = Float.intBitsToFloat (
                    ((nextBlock[nextOffset + 3] & 0xff) << 24) +
                    ((nextBlock[nextOffset + 2] & 0xff) << 16) +
                    ((nextBlock[nextOffset + 1] & 0xff) <<  8) +
                    ((nextBlock[nextOffset + 0] & 0xff)));
                // The envelope combines the center sample and the weighted window sum as
                // sqrt(center² + sum²). Example: a center of 0.3 and a sum of 0.4 give 0.5, which
                // converts to about -6.02 dB.
                envelopeValLeft = (float) Math.sqrt (currValLeft * currValLeft + envelopeValLeft * envelopeValLeft);
                if (channelCount > 1) {

                    currValRight = Float.intBitsToFloat (
                        ((nextBlock[nextOffset + 7] & 0xff) << 24) +
                        ((nextBlock[nextOffset + 6] & 0xff) << 16) +
                        ((nextBlock[nextOffset + 5] & 0xff) <<  8) +
                        ((nextBlock[nextOffset + 4] & 0xff)));
                    envelopeValRight = (float) Math.sqrt (currValRight * currValRight + envelopeValRight * envelopeValRight);
                }
            }

            // advance block pointers as needed
            currOffset += chunkSize;
            // The start pointer advances one frame. When it crosses the end of its block, it moves
            // to offset 0 of the next one.
            if (currOffset >= input.length) {

                // need to skip a block. is it still in storage?
                currBlockIndex ++;
                currOffset = 0;
                if (currBlockIndex < history.size ()) {

                    // yes- use the stored block
                    currBlock = history.get (currBlockIndex);
                } else {

                    // no- use the incoming block
                    currBlock = input.data;
                }
            }
            // The center pointer advances in step with the start pointer, so the two stay
            // windowLength / 2 frames apart.
            nextOffset += chunkSize;
            if (nextOffset >= input.length) {

                // need to skip a block. is it still in storage?
                nextBlockIndex ++;
                nextOffset = 0;
                if (nextBlockIndex < history.size ()) {

                    // yes- use the stored block
                    nextBlock = history.get (nextBlockIndex);
                } else {

                    // no- use the incoming block
                    nextBlock = input.data;
                }
            }

            // have we even got an output block?
            if (outputBlockIndex >= 0) {

                // convert RMS to dB
                if (Math.abs (envelopeValLeft) > 0) envelopeValue =
                    (float) (20 * Math.log10 (Math.abs (envelopeValLeft)));
                else envelopeValue = -60;

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    // Left and right share historyIndex and historyReadIndex. Both pointers
                    // advance once per frame, and only after both channels have used them.
                    levelHistoryLeft[historyIndex] = envelopeValue;
                    // Each dB value is divided by historyLength on entry, so the sum is already an
                    // average. Example: 441 entries of -20 dB add up to -20.
                    levelSumLeft += envelopeValue / historyLength;
                    // Until the history fills, envelopeValue stays the instantaneous dB level of
                    // this frame rather than the average.
                    if (historyFilled) {

                        // The value at historyReadIndex leaves the sum, so the sum follows only
                        // recent frames.
                        levelSumLeft -= levelHistoryLeft[historyReadIndex] / historyLength;
                        envelopeValue = levelSumLeft;
                    }
                }

                // under threshold?
                if (envelopeValue <= thresholdDb) {

                    // expand audio or get gain under 1
                    if (gainLeft < 1) {

                        // use range available between current and smallest gain (gain under unity)
                        gainLeft += Math.min (1 - gainLeft, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    } else if (gainLeft > 1) {

                        // use range available between current and largest gain (gain above unity)
                        gainLeft -= Math.min (gainLeft - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    }
                } else {

                    // check compression or expansion ratio amount
                    if (ratio > 1) {

                        // is the gain above what it needs to be?
                        if (gainLeft > 1f / ratio) {

                            // bring gain down
                            gainLeft -= Math.min (gainLeft - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else if (expansionRatio > 1) {

                        // bring gain up
                        if  (gainLeft < expansionRatio) {

                            // bring gain up
                            gainLeft += Math.min (-gainLeft + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    }
                }

                // mono
                currValLeft =
                    Float.intBitsToFloat (
                        ((outputBlock[outputOffset + 3] & 0xff) << 24) +
                        ((outputBlock[outputOffset + 2] & 0xff) << 16) +
                        ((outputBlock[outputOffset + 1] & 0xff) <<  8) +
                        ((outputBlock[outputOffset + 0] & 0xff)));

                // apply compression here
                currValLeft *= gainLeft;

                // stereo
                if (channelCount > 1) {

                    // convert RMS to dB
                    if (Math.abs (envelopeValRight) > 0) envelopeValue =
                        (float) (20 * Math.log10 (Math.abs (envelopeValRight)));
                    else envelopeValue = -60;

                    // frame rate averaging of dB sum
                    if (historyLength > 0) {

                        // The right history uses the same index as the left, so both averages
                        // cover the same frames.
                        levelHistoryRight[historyIndex] = envelopeValue;
                        levelSumRight += envelopeValue / historyLength;
                        if (historyFilled) {

                            levelSumRight -= levelHistoryRight[historyReadIndex] / historyLength;
                            envelopeValue = levelSumRight;
                        }
                    }

                    // under threshold?
                    if (envelopeValue <= thresholdDb) {

                        // expand audio or get gain under 1
                        if (gainRight < 1) {

                            // use range available between current and smallest gain (gain under unity)
                            gainRight += Math.min (1 - gainRight, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        } else if (gainRight > 1) {

                            // use range available between current and largest gain (gain above unity)
                            gainRight -= Math.min (gainRight - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else {

                        // check compression or expansion ratio amount
                        if (ratio > 1) {

                            // is the gain above what it needs to be?
                            if (gainRight > 1f / ratio) {

                                // bring gain down
                                gainRight -= Math.min (gainRight - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        } else if (expansionRatio > 1) {

                            // bring gain up
                            if  (gainRight < expansionRatio) {

                                // bring gain up
                                gainRight += Math.min (-gainRight + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        }
                    }

                    // right
                    currValRight =
                        Float.intBitsToFloat (
                            ((outputBlock[outputOffset + 7] & 0xff) << 24) +
                            ((outputBlock[outputOffset + 6] & 0xff) << 16) +
                            ((outputBlock[outputOffset + 5] & 0xff) <<  8) +
                            ((outputBlock[outputOffset + 4] & 0xff)));

                    // apply compression here
                    currValRight *= gainRight;
                }

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    // move up our history read pointer
                    // it wont pull any data out until history is filled
                    if (historyFilled) {

                        // The read pointer starts moving only once the history is filled, so it
                        // trails the write pointer; it wraps at historyLength.
                        historyReadIndex ++;
                        if (historyReadIndex == historyLength) historyReadIndex = 0;
                    }

                    // move up our history write pointer
                    // write index will always be filled with data
                    historyIndex ++;
                    // This test runs before the wrap test. At historyLength 441 the flag is set
                    // after 440 writes.
                    if (historyIndex == (historyLength - 1)) historyFilled = true;
                    if (historyIndex == historyLength) historyIndex = 0;
                }
            }

            // latency grab block offset
            outputOffset += chunkSize;
            // The output pointer advances even while outputBlockIndex is negative, so it reaches
            // stored data after windowLength / 2 frames.
            if (outputOffset >= input.length) {

                // need to skip a block. is it still in storage?
                outputBlockIndex ++;
                outputOffset = 0;
                if (outputBlockIndex < history.size ()) {

                    // yes- use the stored block
                    outputBlock = history.get (outputBlockIndex);
                } else {

                    // no- use the incoming block
                    outputBlock = input.data;
                }
            }

            // scale and clamp
            currValLeft *= db2Lin;
            // gainDb is applied after the compression gain, and the sample is then clamped to [-1,
            // 1]. Example: gainDb 6 gives a factor of about 1.995, so 0.6 becomes 1.197 and is
            // clamped to 1.0.
            currValLeft = Math.max (Math.min (currValLeft, 1.0f), -1.0f);

            // mono
            int currSampleInt = Float.floatToIntBits (currValLeft);
            // The result goes back into input.data at the current frame, little-endian, while the
            // value itself was read windowLength / 2 frames earlier. Right after reset, with
            // buffers of at least windowLength frames, the first windowLength / 2 frames of the
            // first buffer are written as 0.
            input.data[currByte] = (byte) (currSampleInt);
            input.data[currByte + 1] = (byte) (currSampleInt >>> 8);
            input.data[currByte + 2] = (byte) (currSampleInt >>> 16);
            input.data[currByte + 3] = (byte) (currSampleInt >>> 24);

            // stereo
            if (channelCount > 1) {

                // scale and clamp
                currValRight *= db2Lin;
                currValRight = Math.max (Math.min (currValRight, 1.0f), -1.0f);

                // The right channel goes to bytes 4 to 7. In mono nothing past byte 3 of the frame
                // is written.
                currSampleInt = Float.floatToIntBits (currValRight);
                input.data[currByte + 4] = (byte) (currSampleInt);
                input.data[currByte + 5] = (byte) (currSampleInt >>> 8);
                input.data[currByte + 6] = (byte) (currSampleInt >>> 16);
                input.data[currByte + 7] = (byte) (currSampleInt >>> 24);
            }
        }
    }

    /**
     * Same algorithm as processFloat32 for signed 24-bit little-endian frames, 3 bytes per
     * channel. Detection uses samples scaled to about [-1, 1], while the gain is applied to raw
     * integer values.
     */
    @Override
    public final void process24 (AudioBuffer input, AudioBuffer output, AudioFormat audioFormat){

        // skip buffers outside the effect's time range
        if (input.time + input.duration < startTime) return;
        if (endTime > 0 && input.time > endTime) return;

        // skip while bypassed
        if (bypassed) return;

        // frame size in bytes
        int chunkSize = audioFormat.getChannels () * audioFormat.getSampleSizeInBits () / 8;

        // check if we have a window to work with
        if (!windowReady) initWindow ();

        // get number of stereo channels
        int channelCount = audioFormat.getChannels ();

        // in RMS mode, check history arrays
        int historyLength = 0;
        if (detectionMode == 1) {

            // check details
            historyLength = (int) (audioFormat.getSampleRate () * rmsTimeMs / 1000f);
            // Raised to 2 for the same reason as in processFloat32: with length 1, historyFilled
            // would never become true.
            if (historyLength == 1) historyLength = 2;

            // must have something
            if (historyLength > 0) {

                // check if we have to allocate them
                if (levelHistoryLeft == null || (channelCount > 1 && levelHistoryRight == null)) {

                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }

                // check length
                if (levelHistoryLeft.length != historyLength ||
                    (channelCount > 1 && levelHistoryRight.length != historyLength)) {

                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }
            }
        }

        float detectSampleLeft, detectSampleRight; // temp amplitude calculation

        // temp variables
        int currBlockIndex, nextBlockIndex;
        float currValLeft, currValRight;
        currValLeft = currValRight = 0;
        float envelopeValue;
        float envelopeValLeft, envelopeValRight;

        // pre-calculate conversion factor
        float db2Lin = (float) Math.pow (10,gainDb / 20);

        // save current block in block storage (deep copy)
        byte currBlock[] = new byte[input.length];
        // Copied because input.data is overwritten in place while later calls read the original
        // samples.
        System.arraycopy (input.data,0,currBlock,0,input.length);
        history.add (currBlock);

        // window start block
        currBlockIndex = history.size () - 1;
        // Same pointer setup as processFloat32. For stereo 24-bit frames chunkSize is 6, so the
        // window starts 1200 bytes back.
        int currOffset = -windowLength * chunkSize;
        while (currOffset < 0) {

            currOffset += input.length;
            currBlockIndex --;
        }
        if (currBlockIndex >= 0) currBlock = history.get (currBlockIndex);

        // window center point
        nextBlockIndex = history.size () - 1;
        int nextOffset = -(windowLength / 2 * chunkSize);
        while (nextOffset < 0) {

            nextOffset += input.length;
            nextBlockIndex --;
        }
        byte nextBlock[] = null;
        if (nextBlockIndex >= 0) nextBlock = history.get (nextBlockIndex);

        // gain grab block
        int outputBlockIndex = history.size () - 1;
        // The gain lands windowLength / 2 frames back, the same latency as processFloat32.
        int outputOffset = -((int) (windowLength / 2 + 0 * audioFormat.getSampleRate () / 1000f) * chunkSize);
        while (outputOffset < 0) {

            outputOffset += input.length;
            outputBlockIndex --;
        }
        byte outputBlock[] = null;
        if (outputBlockIndex >= 0) outputBlock = history.get (outputBlockIndex);

        // cleanup block storage
        while (currBlockIndex > 0 && nextBlockIndex > 0 && outputBlockIndex > 0) {

            history.remove (0);
            currBlockIndex --;
            nextBlockIndex --;
            outputBlockIndex --;
        }

        // loop all frames
        for (int currByte = 0; currByte < input.length; currByte += chunkSize) {

            // temp variables for envelope detection
            int windowIndex;
            int windowBlockIndex = currBlockIndex;
            int windowBlockOffset = currOffset;

            // sum window to get envelope
            envelopeValLeft = envelopeValRight = 0;
            if (windowBlockIndex >= 0 && nextBlockIndex >= 0) {

                // each sample now
                for (windowIndex = 0; windowIndex < windowLength; windowIndex ++) {

                    // do we have to skip blocks?
                    if (windowBlockOffset >= input.length) {

                        // skip a block. is it still in storage?
                        windowBlockIndex ++;
                        if (windowBlockIndex < history.size ()) {

                            // yes- use the stored block
                            currBlock = history.get (windowBlockIndex);
                        } else {

                            // no- use the incoming block
                            currBlock = input.data;
                        }
                        windowBlockOffset = 0;
                    }

                    // amplitude detection
                    detectSampleLeft = ( ((currBlock[windowBlockOffset + 2] & 0xff) << 24) +
                            ((currBlock[windowBlockOffset + 1] & 0xff) << 16) +
                            ((currBlock[windowBlockOffset + 0] & 0xff) <<  8)) >> 8;
                    // The three bytes are placed in the top 24 bits and shifted right
                    // arithmetically, which sign-extends them. Dividing by 8388607 maps full scale
                    // to 1.0, and bytes 0x00, 0x00, 0x80 decode to -8388608, about -1.0000001.
                    detectSampleLeft /= 8388607f;
                    envelopeValLeft += detectSampleLeft * windowWeights[windowIndex];
                    if (channelCount > 1) {

                        // The right sample is bytes 3 to 5 of the frame.
                        detectSampleRight = ( ((currBlock[windowBlockOffset + 5] & 0xff) << 24) +
                            ((currBlock[windowBlockOffset + 4] & 0xff) << 16) +
                            ((currBlock[windowBlockOffset + 3] & 0xff) <<  8)) >> 8;
                        detectSampleRight /= 8388607f;
                        envelopeValRight += detectSampleRight * windowWeights[windowIndex];
                    }

                    // shift up
                    windowBlockOffset += chunkSize;
                }

                // return to the window start block
                currBlock = currBlockIndex < history.size () ? history.get (currBlockIndex) : input.data;

                // combine window sum with the center sample
                currValLeft = (( ((nextBlock[nextOffset + 2] & 0xff) << 24) +
                        ((nextBlock[nextOffset + 1] & 0xff) << 16) +
                        ((nextBlock[nextOffset + 0] & 0xff) <<  8)) >> 8 ) / 8388607f;
                // The center sample is normalized the same way before the square-root combination.
                envelopeValLeft = (float) Math.sqrt (currValLeft * currValLeft + envelopeValLeft * envelopeValLeft);
                if (channelCount > 1) {

                    currValRight = (( ((nextBlock[nextOffset + 5] & 0xff) << 24) +
                        ((nextBlock[nextOffset + 4] & 0xff) << 16) +
                        ((nextBlock[nextOffset + 3] & 0xff) <<  8)) >> 8 ) / 8388607f;
                    envelopeValRight = (float) Math.sqrt (currValRight * currValRight + envelopeValRight * envelopeValRight);
                }
            }

            // advance block pointers as needed
            currOffset += chunkSize;
            if (currOffset >= input.length) {

                // need to skip a block. is it still in storage?
                currBlockIndex ++;
                currOffset = 0;
                if (currBlockIndex < history.size ()) {

                    // yes- use the stored block
                    currBlock = history.get (currBlockIndex);
                } else {

                    // no- use the incoming block
                    currBlock = input.data;
                }
            }
            nextOffset += chunkSize;
            if (nextOffset >= input.length) {

                // need to skip a block. is it still in storage?
                nextBlockIndex ++;
                nextOffset = 0;
                if (nextBlockIndex < history.size ()) {

                    // yes- use the stored block
                    nextBlock = history.get (nextBlockIndex);
                } else {

                    // no- use the incoming block
                    nextBlock = input.data;
                }
            }

            // have we even got an output block?
            if (outputBlockIndex >= 0) {

                // convert RMS to dB
                if (Math.abs (envelopeValLeft) > 0) envelopeValue =
                    (float) (20 * Math.log10 (Math.abs (envelopeValLeft)));
                else envelopeValue = -60;

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    levelHistoryLeft[historyIndex] = envelopeValue;
                    levelSumLeft += envelopeValue / historyLength;
                    if (historyFilled) {

                        levelSumLeft -= levelHistoryLeft[historyReadIndex] / historyLength;
                        envelopeValue = levelSumLeft;
                    }
                }

                // under threshold?
                if (envelopeValue <= thresholdDb) {

                    // expand audio or get gain under 1
                    if (gainLeft < 1) {

                        // use range available between current and smallest gain (gain under unity)
                        gainLeft += Math.min (1 - gainLeft, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    } else if (gainLeft > 1) {

                        // use range available between current and largest gain (gain above unity)
                        gainLeft -= Math.min (gainLeft - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    }
                } else {

                    // check compression or expansion ratio amount
                    if (ratio > 1) {

                        // is the gain above what it needs to be?
                        if (gainLeft > 1f / ratio) {

                            // bring gain down
                            gainLeft -= Math.min (gainLeft - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else if (expansionRatio > 1) {

                        // bring gain up
                        if  (gainLeft < expansionRatio) {

                            // bring gain up
                            gainLeft += Math.min (-gainLeft + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    }
                }

                // mono
                currValLeft = ( ((outputBlock[outputOffset + 2] & 0xff) << 24) +
                        ((outputBlock[outputOffset + 1] & 0xff) << 16) +
                        ((outputBlock[outputOffset + 0] & 0xff) <<  8)) >> 8;

                // apply compression here
                currValLeft *= gainLeft;

                // stereo
                if (channelCount > 1) {

                    // convert RMS to dB
                    if (Math.abs (envelopeValRight) > 0) envelopeValue =
                        (float) (20 * Math.log10 (Math.abs (envelopeValRight)));
                    else envelopeValue = -60;

                    // frame rate averaging of dB sum
                    if (historyLength > 0) {

                        levelHistoryRight[historyIndex] = envelopeValue;
                        levelSumRight += envelopeValue / historyLength;
                        if (historyFilled) {

                            levelSumRight -= levelHistoryRight[historyReadIndex] / historyLength;
                            envelopeValue = levelSumRight;
                        }
                    }

                    // under threshold?
                    if (envelopeValue <= thresholdDb) {

                        // expand audio or get gain under 1
                        if (gainRight < 1) {

                            // use range available between current and smallest gain (gain under unity)
                            gainRight += Math.min (1 - gainRight, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        } else if (gainRight > 1) {

                            // use range available between current and largest gain (gain above unity)
                            gainRight -= Math.min (gainRight - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else {

                        // check compression or expansion ratio amount
                        if (ratio > 1) {

                            // is the gain above what it needs to be?
                            if (gainRight > 1f / ratio) {

                                // bring gain down
                                gainRight -= Math.min (gainRight - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        } else if (expansionRatio > 1) {

                            // bring gain up
                            if  (gainRight < expansionRatio) {

                                // bring gain up
                                gainRight += Math.min (-gainRight + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        }
                    }

                    // right
                    currValRight = ( ((outputBlock[outputOffset + 5] & 0xff) << 24) +
                        ((outputBlock[outputOffset + 4] & 0xff) << 16) +
                        ((outputBlock[outputOffset + 3] & 0xff) <<  8)) >> 8;

                    // apply compression here
                    currValRight *= gainRight;
                }

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    // move up our history read pointer
                    // it wont pull any data out until history is filled
                    if (historyFilled) {

                        historyReadIndex ++;
                        if (historyReadIndex == historyLength) historyReadIndex = 0;
                    }

                    // move up our history write pointer
                    // write index will always be filled with data
                    historyIndex ++;
                    if (historyIndex == (historyLength - 1)) historyFilled = true;
                    if (historyIndex == historyLength) historyIndex = 0;
                }
            }

            // latency grab block offset
            outputOffset += chunkSize;
            if (outputOffset >= input.length) {

                // need to skip a block. is it still in storage?
                outputBlockIndex ++;
                outputOffset = 0;
                if (outputBlockIndex < history.size ()) {

                    // yes- use the stored block
                    outputBlock = history.get (outputBlockIndex);
                } else {

                    // no- use the incoming block
                    outputBlock = input.data;
                }
            }

            // scale and clamp
            int maxVal = 8388607;
            // The output value is in raw 24-bit units, so the clamp uses 8388607 rather than 1.
            currValLeft *= db2Lin;
            currValLeft = Math.max (Math.min (currValLeft, maxVal), -maxVal);

            // mono
            input.data[currByte] = (byte) (int) currValLeft;
            // The (int) cast truncates toward zero. Taking the low, middle and high bytes of the
            // two's-complement int keeps negative values intact, e.g. -1 becomes 0xFF 0xFF 0xFF.
            input.data[currByte + 1] = (byte) ((int) currValLeft >>> 8);
            input.data[currByte + 2] = (byte) ((int) currValLeft >>> 16);

            // stereo
            if (channelCount > 1) {

                // scale and clamp
                currValRight *= db2Lin;
                currValRight = Math.max (Math.min (currValRight, maxVal), -maxVal);

                // The right channel goes to bytes 3 to 5.
                input.data[currByte + 3] = (byte) (int) currValRight;
                input.data[currByte + 4] = (byte) ((int) currValRight >>> 8);
                input.data[currByte + 5] = (byte) ((int) currValRight >>> 16);
            }
        }
    }

    /**
     * Same algorithm for signed 16-bit little-endian frames, 2 bytes per channel. Detection is
     * normalized, and the gain is applied to raw values.
     */
    @Override
    public final void process16 (AudioBuffer input, AudioBuffer output, AudioFormat audioFormat){

        // skip buffers outside the effect's time range
        if (input.time + input.duration < startTime) return;
        if (endTime > 0 && input.time > endTime) return;

        // skip while bypassed
        if (bypassed) return;

        // frame size in bytes
        int chunkSize = audioFormat.getChannels () * audioFormat.getSampleSizeInBits () / 8;

        // check if we have a window to work with
        if (!windowReady) initWindow ();

        // get number of stereo channels
        int channelCount = audioFormat.getChannels ();

        // in RMS mode, check history arrays
        int historyLength = 0;
        if (detectionMode == 1) {

            // check details
            historyLength = (int) (audioFormat.getSampleRate () * rmsTimeMs / 1000f);
            // Raised to 2 so that historyFilled can become true, as in processFloat32.
            if (historyLength == 1) historyLength = 2;

            // must have something
            if (historyLength > 0) {

                // check if we have to allocate them
                if (levelHistoryLeft == null || (channelCount > 1 && levelHistoryRight == null)) {

                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }

                // check length
                if (levelHistoryLeft.length != historyLength ||
                    (channelCount > 1 && levelHistoryRight.length != historyLength)) {

                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }
            }
        }

        float detectSampleLeft, detectSampleRight; // temp amplitude calculation

        // temp variables
        int currBlockIndex, nextBlockIndex;
        float currValLeft, currValRight;
        currValLeft = currValRight = 0;
        float envelopeValue;
        float envelopeValLeft, envelopeValRight;

        // pre-calculate conversion factor
        float db2Lin = (float) Math.pow (10,gainDb / 20);

        // save current block in block storage (deep copy)
        byte currBlock[] = new byte[input.length];
        System.arraycopy (input.data,0,currBlock,0,input.length);
        history.add (currBlock);

        // window start block
        currBlockIndex = history.size () - 1;
        // For stereo 16-bit frames chunkSize is 4, so the window starts 800 bytes back.
        int currOffset = -windowLength * chunkSize;
        while (currOffset < 0) {

            currOffset += input.length;
            currBlockIndex --;
        }
        if (currBlockIndex >= 0) currBlock = history.get (currBlockIndex);

        // window center point
        nextBlockIndex = history.size () - 1;
        int nextOffset = -(windowLength / 2 * chunkSize);
        while (nextOffset < 0) {

            nextOffset += input.length;
            nextBlockIndex --;
        }
        byte nextBlock[] = null;
        if (nextBlockIndex >= 0) nextBlock = history.get (nextBlockIndex);

        // gain grab block
        int outputBlockIndex = history.size () - 1;
        int outputOffset = -((int) (windowLength / 2 + 0 * audioFormat.getSampleRate () / 1000f) * chunkSize);
        while (outputOffset < 0) {

            outputOffset += input.length;
            outputBlockIndex --;
        }
        byte outputBlock[] = null;
        if (outputBlockIndex >= 0) outputBlock = history.get (outputBlockIndex);

        // cleanup block storage
        while (currBlockIndex > 0 && nextBlockIndex > 0 && outputBlockIndex > 0) {

            history.remove (0);
            currBlockIndex --;
            nextBlockIndex --;
            outputBlockIndex --;
        }

        // loop all frames
        for (int currByte = 0; currByte < input.length; currByte += chunkSize) {

            // temp variables for envelope detection
            int windowIndex;
            int windowBlockIndex = currBlockIndex;
            int windowBlockOffset = currOffset;

            // sum window to get envelope
            envelopeValLeft = envelopeValRight = 0;
            if (windowBlockIndex >= 0 && nextBlockIndex >= 0) {

                // each sample now
                for (windowIndex = 0; windowIndex < windowLength; windowIndex ++) {

                    // do we have to skip blocks?
                    if (windowBlockOffset >= input.length) {

                        // skip a block. is it still in storage?
                        windowBlockIndex ++;
                        if (windowBlockIndex < history.size ()) {

                            // yes- use the stored block
                            currBlock = history.get (windowBlockIndex);
                        } else {

                            // no- use the incoming block
                            currBlock = input.data;
                        }
                        windowBlockOffset = 0;
                    }

                    // amplitude detection
                    detectSampleLeft = (short) (((currBlock[windowBlockOffset + 1] & 0xff) << 8) + (currBlock[windowBlockOffset] & 0xff));
                    // The short cast sign-extends the two bytes. Dividing by 32767 maps 0xFF, 0x7F
                    // to 1.0 and 0x00, 0x80 (-32768) to about -1.00003.
                    detectSampleLeft /= 32767f;
                    envelopeValLeft += detectSampleLeft * windowWeights[windowIndex];
                    if (channelCount > 1) {

                        // The right sample is bytes 2 and 3 of the frame.
                        detectSampleRight = (short) (((currBlock[windowBlockOffset + 3] & 0xff) << 8) + (currBlock[windowBlockOffset + 2] & 0xff));
                        detectSampleRight /= 32767f;
                        envelopeValRight += detectSampleRight * windowWeights[windowIndex];
                    }

                    // shift up
                    windowBlockOffset += chunkSize;
                }

                // return to the window start block
                currBlock = currBlockIndex < history.size () ? history.get (currBlockIndex) : input.data;

                // combine window sum with the center sample
                currValLeft = (short) (((nextBlock[nextOffset + 1] & 0xff) << 8) + (nextBlock[nextOffset] & 0xff));
                // The center sample is normalized the same way before the square-root combination.
                currValLeft /= 32767f;
                envelopeValLeft = (float) Math.sqrt (currValLeft * currValLeft + envelopeValLeft * envelopeValLeft);
                if (channelCount > 1) {

                    currValRight = (short) (((nextBlock[nextOffset + 3] & 0xff) << 8) + (nextBlock[nextOffset + 2] & 0xff));
                    currValRight /= 32767f;
                    envelopeValRight = (float) Math.sqrt (currValRight * currValRight + envelopeValRight * envelopeValRight);
                }
            }

            // advance block pointers as needed
            currOffset += chunkSize;
            if (currOffset >= input.length) {

                // need to skip a block. is it still in storage?
                currBlockIndex ++;
                currOffset = 0;
                if (currBlockIndex < history.size ()) {

                    // yes- use the stored block
                    currBlock = history.get (currBlockIndex);
                } else {

                    // no- use the incoming block
                    currBlock = input.data;
                }
            }
            nextOffset += chunkSize;
            if (nextOffset >= input.length) {

                // need to skip a block. is it still in storage?
                nextBlockIndex ++;
                nextOffset = 0;
                if (nextBlockIndex < history.size ()) {

                    // yes- use the stored block
                    nextBlock = history.get (nextBlockIndex);
                } else {

                    // no- use the incoming block
                    nextBlock = input.data;
                }
            }

            // have we even got an output block?
            if (outputBlockIndex >= 0) {

                // convert RMS to dB
                if (Math.abs (envelopeValLeft) > 0) envelopeValue =
                    (float) (20 * Math.log10 (Math.abs (envelopeValLeft)));
                else envelopeValue = -60;

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    levelHistoryLeft[historyIndex] = envelopeValue;
                    levelSumLeft += envelopeValue / historyLength;
                    if (historyFilled) {

                        levelSumLeft -= levelHistoryLeft[historyReadIndex] / historyLength;
                        envelopeValue = levelSumLeft;
                    }
                }

                // under threshold?
                if (envelopeValue <= thresholdDb) {

                    // expand audio or get gain under 1
                    if (gainLeft < 1) {

                        // use range available between current and smallest gain (gain under unity)
                        gainLeft += Math.min (1 - gainLeft, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    } else if (gainLeft > 1) {

                        // use range available between current and largest gain (gain above unity)
                        gainLeft -= Math.min (gainLeft - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    }
                } else {

                    // check compression or expansion ratio amount
                    if (ratio > 1) {

                        // is the gain above what it needs to be?
                        if (gainLeft > 1f / ratio) {

                            // bring gain down
                            gainLeft -= Math.min (gainLeft - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else if (expansionRatio > 1) {

                        // bring gain up
                        if  (gainLeft < expansionRatio) {

                            // bring gain up
                            gainLeft += Math.min (-gainLeft + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    }
                }

                // mono
                currValLeft = (short) (((outputBlock[outputOffset + 1] & 0xff) << 8) + (outputBlock[outputOffset] & 0xff));

                // apply compression here
                currValLeft *= gainLeft;

                // stereo
                if (channelCount > 1) {

                    // convert RMS to dB
                    if (Math.abs (envelopeValRight) > 0) envelopeValue =
                        (float) (20 * Math.log10 (Math.abs (envelopeValRight)));
                    else envelopeValue = -60;

                    // frame rate averaging of dB sum
                    if (historyLength > 0) {

                        levelHistoryRight[historyIndex] = envelopeValue;
                        levelSumRight += envelopeValue / historyLength;
                        if (historyFilled) {

                            levelSumRight -= levelHistoryRight[historyReadIndex] / historyLength;
                            envelopeValue = levelSumRight;
                        }
                    }

                    // under threshold?
                    if (envelopeValue <= thresholdDb) {

                        // expand audio or get gain under 1
                        if (gainRight < 1) {

                            // use range available between current and smallest gain (gain under unity)
                            gainRight += Math.min (1 - gainRight, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        } else if (gainRight > 1) {

                            // use range available between current and largest gain (gain above unity)
                            gainRight -= Math.min (gainRight - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else {

                        // check compression or expansion ratio amount
                        if (ratio > 1) {

                            // is the gain above what it needs to be?
                            if (gainRight > 1f / ratio) {

                                // bring gain down
                                gainRight -= Math.min (gainRight - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        } else if (expansionRatio > 1) {

                            // bring gain up
                            if  (gainRight < expansionRatio) {

                                // bring gain up
                                gainRight += Math.min (-gainRight + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        }
                    }

                    // right
                    currValRight = (short) (((outputBlock[outputOffset + 3] & 0xff) << 8) + (outputBlock[outputOffset + 2] & 0xff));

                    // apply compression here
                    currValRight *= gainRight;
                }

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    // move up our history read pointer
                    // it wont pull any data out until history is filled
                    if (historyFilled) {

                        historyReadIndex ++;
                        if (historyReadIndex == historyLength) historyReadIndex = 0;
                    }

                    // move up our history write pointer
                    // write index will always be filled with data
                    historyIndex ++;
                    if (historyIndex == (historyLength - 1)) historyFilled = true;
                    if (historyIndex == historyLength) historyIndex = 0;
                }
            }

            // latency grab block offset
            outputOffset += chunkSize;
            if (outputOffset >= input.length) {

                // need to skip a block. is it still in storage?
                outputBlockIndex ++;
                outputOffset = 0;
                if (outputBlockIndex < history.size ()) {

                    // yes- use the stored block
                    outputBlock = history.get (outputBlockIndex);
                } else {

                    // no- use the incoming block
                    outputBlock = input.data;
                }
            }

            // scale and clamp
            int maxVal = 32767;
            // Values are raw 16-bit units here; gainDb 6 turns 20000 into about 39900 before the
            // clamp.
            currValLeft *= db2Lin;
            // The clamp covers the full short range [-32768, 32767], and the (int) casts below
            // truncate toward zero.
            currValLeft = Math.max (Math.min (currValLeft, maxVal), -maxVal - 1);

            // mono
            input.data[currByte] = (byte) (int) currValLeft;
            // Shifting with >>> still yields the correct two's-complement high byte for negative
            // values, e.g. -1 gives 0xFF 0xFF.
            input.data[currByte + 1] = (byte) ((int) currValLeft >>> 8);

            // stereo
            if (channelCount > 1) {

                // scale and clamp
                currValRight *= db2Lin;
                currValRight = Math.max (Math.min (currValRight, maxVal), -maxVal - 1);

                // The right channel goes to bytes 2 and 3.
                input.data[currByte + 2] = (byte) (int) currValRight;
                input.data[currByte + 3] = (byte) ((int) currValRight >>> 8);
            }
        }
    }

    /**
     * Same algorithm for unsigned 8-bit frames, one byte per channel, with 128 as the zero level.
     */
    @Override
    public final void process8 (AudioBuffer input, AudioBuffer output, AudioFormat audioFormat){

        // skip buffers outside the effect's time range
        if (input.time + input.duration < startTime) return;
        if (endTime > 0 && input.time > endTime) return;

        // skip while bypassed
        if (bypassed) return;

        // frame size in bytes
        int chunkSize = audioFormat.getChannels () * audioFormat.getSampleSizeInBits () / 8;

        // check if we have a window to work with
        if (!windowReady) initWindow ();

        // get number of stereo channels
        int channelCount = audioFormat.getChannels ();

        // in RMS mode, check history arrays
        int historyLength = 0;
        if (detectionMode == 1) {

            // check details
            historyLength = (int) (audioFormat.getSampleRate () * rmsTimeMs / 1000f);
            // Raised to 2 so that historyFilled can become true, as in processFloat32.
            if (historyLength == 1) historyLength = 2;

            // must have something
            if (historyLength > 0) {

                // check if we have to allocate them
                if (levelHistoryLeft == null || (channelCount > 1 && levelHistoryRight == null)) {

                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }

                // check length
                if (levelHistoryLeft.length != historyLength ||
                    (channelCount > 1 && levelHistoryRight.length != historyLength)) {

                    levelHistoryLeft = new float[historyLength];
                    if (channelCount > 1) levelHistoryRight = new float[historyLength];
                    historyIndex = 0;
                    historyReadIndex = 0;
                    historyFilled = false;
                    levelSumLeft = levelSumRight = 0;
                }
            }
        }

        float detectSampleLeft, detectSampleRight; // temp amplitude calculation

        // temp variables
        int currBlockIndex, nextBlockIndex;
        float currValLeft, currValRight;
        currValLeft = currValRight = 0;
        float envelopeValue;
        float envelopeValLeft, envelopeValRight;

        // pre-calculate conversion factor
        float db2Lin = (float) Math.pow (10,gainDb / 20);

        // save current block in block storage (deep copy)
        byte currBlock[] = new byte[input.length];
        System.arraycopy (input.data,0,currBlock,0,input.length);
        history.add (currBlock);

        // window start block
        currBlockIndex = history.size () - 1;
        // For stereo 8-bit frames chunkSize is 2, so the window starts 400 bytes back.
        int currOffset = -windowLength * chunkSize;
        while (currOffset < 0) {

            currOffset += input.length;
            currBlockIndex --;
        }
        if (currBlockIndex >= 0) currBlock = history.get (currBlockIndex);

        // window center point
        nextBlockIndex = history.size () - 1;
        int nextOffset = -(windowLength / 2 * chunkSize);
        while (nextOffset < 0) {

            nextOffset += input.length;
            nextBlockIndex --;
        }
        byte nextBlock[] = null;
        if (nextBlockIndex >= 0) nextBlock = history.get (nextBlockIndex);

        // gain grab block
        int outputBlockIndex = history.size () - 1;
        int outputOffset = -((int) (windowLength / 2 + 0 * audioFormat.getSampleRate () / 1000f) * chunkSize);
        while (outputOffset < 0) {

            outputOffset += input.length;
            outputBlockIndex --;
        }
        byte outputBlock[] = null;
        if (outputBlockIndex >= 0) outputBlock = history.get (outputBlockIndex);

        // cleanup block storage
        while (currBlockIndex > 0 && nextBlockIndex > 0 && outputBlockIndex > 0) {

            history.remove (0);
            currBlockIndex --;
            nextBlockIndex --;
            outputBlockIndex --;
        }

        // loop all frames
        for (int currByte = 0; currByte < input.length; currByte += chunkSize) {

            // temp variables for envelope detection
            int windowIndex;
            int windowBlockIndex = currBlockIndex;
            int windowBlockOffset = currOffset;

            // sum window to get envelope
            envelopeValLeft = envelopeValRight = 0;
            if (windowBlockIndex >= 0 && nextBlockIndex >= 0) {

                // each sample now
                for (windowIndex = 0; windowIndex < windowLength; windowIndex ++) {

                    // do we have to skip blocks?
                    if (windowBlockOffset >= input.length) {

                        // skip a block. is it still in storage?
                        windowBlockIndex ++;
                        if (windowBlockIndex < history.size ()) {

                            // yes- use the stored block
                            currBlock = history.get (windowBlockIndex);
                        } else {

                            // no- use the incoming block
                            currBlock = input.data;
                        }
                        windowBlockOffset = 0;
                    }

                    // amplitude detection
                    detectSampleLeft = (currBlock[windowBlockOffset] & 0xff) - 128;
                    // Subtracting 128 centers the byte, and dividing by 127 maps 0..255 to about
                    // -1.008..1.0.
                    detectSampleLeft /= 127f;
                    envelopeValLeft += detectSampleLeft * windowWeights[windowIndex];
                    if (channelCount > 1) {

                        // The right sample is byte 1 of the frame.
                        detectSampleRight = (currBlock[windowBlockOffset + 1] & 0xff) - 128;
                        detectSampleRight /= 127f;
                        envelopeValRight += detectSampleRight * windowWeights[windowIndex];
                    }

                    // shift up
                    windowBlockOffset += chunkSize;
                }

                // return to the window start block
                currBlock = currBlockIndex < history.size () ? history.get (currBlockIndex) : input.data;

                // combine window sum with the center sample
                currValLeft = (nextBlock[nextOffset] & 0xff) - 128;
                // The center sample is centered and scaled the same way before the square-root
                // combination.
                currValLeft /= 127f;
                envelopeValLeft = (float) Math.sqrt (currValLeft * currValLeft + envelopeValLeft * envelopeValLeft);
                if (channelCount > 1) {

                    currValRight = (nextBlock[nextOffset + 1] & 0xff) - 128;
                    currValRight /= 127f;
                    envelopeValRight = (float) Math.sqrt (currValRight * currValRight + envelopeValRight * envelopeValRight);
                }
            }

            // advance block pointers as needed
            currOffset += chunkSize;
            if (currOffset >= input.length) {

                // need to skip a block. is it still in storage?
                currBlockIndex ++;
                currOffset = 0;
                if (currBlockIndex < history.size ()) {

                    // yes- use the stored block
                    currBlock = history.get (currBlockIndex);
                } else {

                    // no- use the incoming block
                    currBlock = input.data;
                }
            }
            nextOffset += chunkSize;
            if (nextOffset >= input.length) {

                // need to skip a block. is it still in storage?
                nextBlockIndex ++;
                nextOffset = 0;
                if (nextBlockIndex < history.size ()) {

                    // yes- use the stored block
                    nextBlock = history.get (nextBlockIndex);
                } else {

                    // no- use the incoming block
                    nextBlock = input.data;
                }
            }

            // have we even got an output block?
            if (outputBlockIndex >= 0) {

                // convert RMS to dB
                if (Math.abs (envelopeValLeft) > 0) envelopeValue =
                    (float) (20 * Math.log10 (Math.abs (envelopeValLeft)));
                else envelopeValue = -60;

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    levelHistoryLeft[historyIndex] = envelopeValue;
                    levelSumLeft += envelopeValue / historyLength;
                    if (historyFilled) {

                        levelSumLeft -= levelHistoryLeft[historyReadIndex] / historyLength;
                        envelopeValue = levelSumLeft;
                    }
                }

                // under threshold?
                if (envelopeValue <= thresholdDb) {

                    // expand audio or get gain under 1
                    if (gainLeft < 1) {

                        // use range available between current and smallest gain (gain under unity)
                        gainLeft += Math.min (1 - gainLeft, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    } else if (gainLeft > 1) {

                        // use range available between current and largest gain (gain above unity)
                        gainLeft -= Math.min (gainLeft - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                    }
                } else {

                    // check compression or expansion ratio amount
                    if (ratio > 1) {

                        // is the gain above what it needs to be?
                        if (gainLeft > 1f / ratio) {

                            // bring gain down
                            gainLeft -= Math.min (gainLeft - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else if (expansionRatio > 1) {

                        // bring gain up
                        if  (gainLeft < expansionRatio) {

                            // bring gain up
                            gainLeft += Math.min (-gainLeft + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                        }
                    }
                }

                // mono
                currValLeft = (outputBlock[outputOffset] & 0xff) - 128;

                // apply compression here
                currValLeft *= gainLeft;

                // stereo
                if (channelCount > 1) {

                    // convert RMS to dB
                    if (Math.abs (envelopeValRight) > 0) envelopeValue =
                        (float) (20 * Math.log10 (Math.abs (envelopeValRight)));
                    else envelopeValue = -60;

                    // frame rate averaging of dB sum
                    if (historyLength > 0) {

                        levelHistoryRight[historyIndex] = envelopeValue;
                        levelSumRight += envelopeValue / historyLength;
                        if (historyFilled) {

                            levelSumRight -= levelHistoryRight[historyReadIndex] / historyLength;
                            envelopeValue = levelSumRight;
                        }
                    }

                    // under threshold?
                    if (envelopeValue <= thresholdDb) {

                        // expand audio or get gain under 1
                        if (gainRight < 1) {

                            // use range available between current and smallest gain (gain under unity)
                            gainRight += Math.min (1 - gainRight, (1 - 0.1f) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        } else if (gainRight > 1) {

                            // use range available between current and largest gain (gain above unity)
                            gainRight -= Math.min (gainRight - 1, (10 - 1) / (releaseMs * audioFormat.getSampleRate () / 1000f));
                        }
                    } else {

                        // check compression or expansion ratio amount
                        if (ratio > 1) {

                            // is the gain above what it needs to be?
                            if (gainRight > 1f / ratio) {

                                // bring gain down
                                gainRight -= Math.min (gainRight - 1f / ratio, (1 - 1f / ratio) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        } else if (expansionRatio > 1) {

                            // bring gain up
                            if  (gainRight < expansionRatio) {

                                // bring gain up
                                gainRight += Math.min (-gainRight + expansionRatio, (expansionRatio - 1) / (attackMs * audioFormat.getSampleRate () / 1000f));
                            }
                        }
                    }

                    // right
                    currValRight = (outputBlock[outputOffset + 1] & 0xff) - 128;

                    // apply compression here
                    currValRight *= gainRight;
                }

                // frame rate averaging of dB sum
                if (historyLength > 0) {

                    // move up our history read pointer
                    // it wont pull any data out until history is filled
                    if (historyFilled) {

                        historyReadIndex ++;
                        if (historyReadIndex == historyLength) historyReadIndex = 0;
                    }

                    // move up our history write pointer
                    // write index will always be filled with data
                    historyIndex ++;
                    if (historyIndex == (historyLength - 1)) historyFilled = true;
                    if (historyIndex == historyLength) historyIndex = 0;
                }
            }

            // latency grab block offset
            outputOffset += chunkSize;
            if (outputOffset >= input.length) {

                // need to skip a block. is it still in storage?
                outputBlockIndex ++;
                outputOffset = 0;
                if (outputBlockIndex < history.size ()) {

                    // yes- use the stored block
                    outputBlock = history.get (outputBlockIndex);
                } else {

                    // no- use the incoming block
                    outputBlock = input.data;
                }
            }

            // scale and clamp
            int maxVal = 127;
            // Values are raw units centered on 0 here, normally in -128..127.
            currValLeft *= db2Lin;
            // The clamp to [-128, 127] keeps the value within 0..255 once 128 is added on write:
            // -128 writes 0 and 127 writes 255.
            currValLeft = Math.max (Math.min (currValLeft, maxVal), -maxVal - 1);

            // mono
            input.data[currByte] = (byte) (int) (currValLeft + 128);

            // stereo
            if (channelCount > 1) {

                // scale and clamp
                currValRight *= db2Lin;
                currValRight = Math.max (Math.min (currValRight, maxVal), -maxVal - 1);

                // The right channel goes to byte 1 with the same +128 offset.
                input.data[currByte + 1] = (byte) (int) (currValRight + 128);
            }
        }
    }

    private void initWindow (){

        // make weighted window
        windowLength = 200;
        // windowLength is fixed at 200 frames, about 4.5 ms at 44100 Hz. The array is reused when
        // it already has that length.
        if (windowWeights == null) windowWeights = new float[windowLength];
        if (windowWeights.length != windowLength) windowWeights = new float[windowLength];
        MathUtil.fillWindow (windowWeights);
        // Set last, so a process call never uses the window before it is filled. Nothing in this
        // class clears it, reset included.
        windowReady = true;
    }

}
