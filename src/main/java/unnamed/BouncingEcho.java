/*
 * Mixes delayed, decaying copies of earlier input into interleaved PCM buffers, in place, and
 * keeps copies of past input buffers in the base class history so each echo can read samples from
 * earlier calls. A list of up to 50 (delay, value) taps, kept sorted by delay, forms a
 * piecewise-linear curve. Each process call that falls inside the start/end window samples that
 * curve at echo indices 0, 1, 2, … and sums the results into per-echo delays in milliseconds,
 * while echo n is scaled by decay to the power n+1. The four process methods share this setup and
 * differ only in how they decode and encode samples. Tap data, decay and the echo limit are copied
 * between instances and serialised by three writers and three readers that must keep one field
 * order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

public final class BouncingEcho extends AudioEffect
        implements EffectProcessor
{
    /**
     * Capacity of every per-tap and per-echo array. Every serialisation loop runs over it, so
     * changing it changes the stream layout.
     */
    private static int maxTaps = 50;
    /**
     * Amplitude factor per echo: echo n is scaled by decay^(n+1). In the process methods it also
     * switches echoes on or off: above 0.05 they produce tapLimit echoes, otherwise none.
     */
    private float decay;
    /**
     * Number of echoes generated per call when decay exceeds 0.05. It indexes the 50-slot arrays
     * directly, so it must stay between 0 and maxTaps.
     */
    private int tapLimit;
    /**
     * Values of the taps, paired slot by slot with tapDelays. Only slots 0..tapCount-1 form the
     * curve, and addTap and removeTap keep them in delay order.
     */
    private float[] tapGains;
    private int[] tapDelays;
    /**
     * Number of live taps at the front of tapGains and tapDelays.
     */
    private int tapCount;
    /**
     * Per-echo read cursor, rebuilt at the start of every process call: the history entry each
     * echo reads from. bufferOffsets holds the byte position within that entry. Both advance one
     * frame per processed frame.
     */
    private transient int[] bufferIndices;
    private transient int[] bufferOffsets;
    /**
     * decay^(n+1) for echo n, recomputed by every process call.
     */
    private transient float[] echoGains;
    /**
     * Cumulative delay of each echo in milliseconds, recomputed by every process call. Although
     * transient, it is copied by copySettingsFrom and written and read with the tap data.
     */
    private transient float[] echoDelays = new float[maxTaps];

    /**
     * Starts with two taps of value 500 at positions 0 and 50, so the curve is flat at 500. With
     * decay 1 and tapLimit 50, that gives 50 undamped echoes every 500 ms. The remaining slots are
     * zeroed.
     */
    public BouncingEcho(boolean enabled)
    {
        super("Bouncing echo", (byte) 13, enabled);
        tapGains = new float[maxTaps];
        tapDelays = new int[maxTaps];

        for (int index = 0; index < maxTaps; ++index)
        {
            echoDelays[index] = 0.0F;
            tapGains[index] = 0.0F;
            tapDelays[index] = 0;
        }

        decay = 1.0F;
        tapLimit = maxTaps;
        bufferIndices = new int[maxTaps];
        bufferOffsets = new int[maxTaps];
        echoGains = new float[maxTaps];
        tapCount = 2;
        tapGains[0] = 500.0F;
        tapGains[1] = 500.0F;
        tapDelays[0] = 0;
        tapDelays[1] = 50;
    }

    public final float getDecay()
    {
        return decay;
    }

    /**
     * No range check. A value at or below 0.05 turns echoes off in the process methods, and a
     * value above 1 makes each later echo louder than the one before.
     */
    public final void setDecay(float decay)
    {
        this.decay = decay;
    }

    /**
     * Bounded by maxTaps rather than tapCount, so slots past the last live tap return whatever
     * they last held. Indices outside 0..maxTaps-1 give 0.
     */
    public final float getTapGain(int index)
    {
        if (index >= 0 && index < maxTaps)
        {
            return tapGains[index];
        }
        else
        {
            return 0.0F;
        }
    }

    /**
     * Bounded by maxTaps, so a write at or past tapCount does not change the curve until that slot
     * becomes live again.
     */
    public final void setTapGain(float gain, int index)
    {
        if (index >= 0 && index < maxTaps)
        {
            tapGains[index] = gain;
        }
    }

    /**
     * Same bounds as getTapGain: stale slots are readable, and out-of-range indices give 0.
     */
    public final int getTapDelay(int index)
    {
        if (index >= 0 && index < maxTaps)
        {
            return tapDelays[index];
        }
        else
        {
            return 0;
        }
    }

    /**
     * Moves a live tap by removing it and inserting it again with its old value, which keeps the
     * list sorted. addTap refuses a delay below the first remaining tap. Example: with taps at 0
     * and 50, setTapDelay(10, 0) removes the tap at 0, cannot re-add it at 10, and leaves one tap.
     */
    public final void setTapDelay(int delay, int index)
    {
        if (index >= 0 && index < tapCount && delay != tapDelays[index])
        {
            float gain = tapGains[index];
            this.removeTap(index);
            this.addTap(delay, gain);
        }
    }

    public final int getTapCount()
    {
        return tapCount;
    }

    /**
     * Evaluates the tap curve at position. It returns the exact tap value on a match, the first
     * tap's value before the first tap, 0 after the last tap or with no taps, and a linear blend
     * otherwise. Example with taps (0,100) and (50,600): position 10 stops the scan at index 1 and
     * gives 600 - 40*500/50 = 200. A position of maxTaps or more ends the scan at index 0 and
     * yields the first tap's value.
     */
    public final float getInterpolatedGain(int position)
    {
        int index;

        // Stops at the first tap whose delay is not below position; the tap before it is the left
        // neighbour for interpolation.
        for (index = 0; index < tapCount && position < maxTaps && position > tapDelays[index];
                ++index)
        {
            ;
        }

        // Every tap lies below position, or the list is empty.
        if (index == tapCount)
        {
            return 0.0F;
        }
        else if (tapDelays[index] == position)
        {
            return tapGains[index];
        }
        else
        {
            // linear interpolation between the neighbouring taps
            return index == 0 ? tapGains[0] : tapGains[index] -
                   (float) (tapDelays[index] - position) * (tapGains[index] - tapGains[index - 1]) /
                   (float) (tapDelays[index] - tapDelays[index - 1]);
        }
    }

    public final int getTapLimit()
    {
        return tapLimit;
    }

    public final void setTapLimit(int tapLimit)
    {
        this.tapLimit = tapLimit;
    }

    /**
     * Inserts a tap in delay order, after any taps with an equal delay. Nothing is added when the
     * list is full, when it is empty, or when delay is below the first tap's delay, because in the
     * last two cases the scan stops at index 0. Example: delays [0, 50] plus 20 gives index 1; the
     * tap at 50 moves to slot 2, and the result is [0, 20, 50].
     */
    public final void addTap(int delay, float gain)
    {
        int index;

        if (tapCount >= maxTaps)
        {
            return;
        }

        for (index = 0;
                index < tapCount && delay >= tapDelays[index];
                ++index)
        {
            ;
        }

        // Index 0 means the list is empty or delay precedes the first tap. Either way the tap is
        // rejected, so addTap never lowers the first tap's delay.
        if (index == 0)
        {
            return;
        }

        // Reached only when delay is negative and not below any existing delay. The new tap is
        // then placed in front of the last existing tap.
        if (index == tapCount && delay < 0)
        {
            --index;
        }

        // tapCount grows first so the shift loop starts from the new last slot and no live tap is
        // overwritten.
        ++tapCount;
        int shift = tapCount - 1;

        // move the following taps one place up to keep them sorted by delay
        while (shift > index)
        {
            tapDelays[shift] = tapDelays[shift - 1];
            tapGains[shift] = tapGains[shift - 1];
            --shift;
        }

        tapDelays[index] = delay;
        tapGains[index] = gain;
    }

    /**
     * Shifts later taps down one slot and shrinks tapCount. The former last slot keeps its old
     * values, which the getters can still read. Indices outside the live range are ignored.
     */
    public final void removeTap(int index)
    {
        if (index >= 0 && index < tapCount)
        {
            while (index < tapCount - 1)
            {
                tapDelays[index] = tapDelays[index + 1];
                tapGains[index] = tapGains[index + 1];
                ++index;
            }

            --tapCount;
        }
    }

    /**
     * other must be a BouncingEcho, or the cast throws ClassCastException. All maxTaps slots are
     * copied, not only live taps. The cursor and echo-gain arrays are not copied because every
     * process call rebuilds them.
     */
    @Override
    public final void copySettingsFrom(EffectProcessor other)
    {
        super.copySettingsFrom(other);
        BouncingEcho echo = (BouncingEcho) other;

        for (int index = 0; index < maxTaps; ++index)
        {
            echoDelays[index] = echo.echoDelays[index];
            tapGains[index] = echo.tapGains[index];
            tapDelays[index] = echo.tapDelays[index];
        }

        decay       = echo.decay;
        tapLimit   = echo.tapLimit;
        tapCount = echo.tapCount;
    }

    /**
     * Only locks channels in the base class. The tap settings need no derived state here, since
     * every process call recomputes echo count, gains and delays.
     */
    @Override
    public final void applyParameters()
    {
        super.setLockChannels(true);
    }

    /**
     * The field order must match readSettings exactly. The order is: for each of maxTaps slots, echo
     * delay (float), tap gain (float), tap delay (int); then decay, tapLimit and tapCount. That is
     * 50 * 12 + 12 = 612 bytes after the base class data. An IOException is reported as false, not
     * thrown.
     */
    @Override
    public final boolean writeSettings(ObjectOutputStream stream)
    {
        // Base class data comes first. When it fails, none of this class's fields are written, and
        // readSettings relies on the same order.
        if (!super.writeSettings(stream))
        {
            return false;
        }
        else
        {
            try
            {
                // Fields are interleaved per slot rather than written as three separate arrays;
                // every reader loops the same way.
                for (int index = 0; index < maxTaps; ++index)
                {
                    stream.writeFloat(echoDelays[index]);
                    stream.writeFloat(tapGains[index]);
                    stream.writeInt(tapDelays[index]);
                }

                stream.writeFloat(decay);
                stream.writeInt(tapLimit);
                stream.writeInt(tapCount);
                return true;
            }
            catch (IOException e)
            {
                // A failure part-way through leaves the fields already written on the stream; the
                // caller only sees false.
                return false;
            }
        }
    }

    /**
     * Same layout as writeSettings but without the base class data. It pairs with readFrom.
     */
    @Override
    public final boolean writeTo(ObjectOutputStream stream)
    {
        try
        {
            for (int index = 0; index < maxTaps; ++index)
            {
                stream.writeFloat(echoDelays[index]);
                stream.writeFloat(tapGains[index]);
                stream.writeInt(tapDelays[index]);
            }

            stream.writeFloat(decay);
            stream.writeInt(tapLimit);
            stream.writeInt(tapCount);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public final boolean write(DataStream stream)
    {
        // Same field order as writeSettings, placed after whatever super.write emits;
        // read(DataStream) expects exactly this order.
        if (!super.write(stream))
        {
            return false;
        }
        else
        {
            try
            {
                for (int index = 0; index < maxTaps; ++index)
                {
                    stream.writeFloat(echoDelays[index]);
                    stream.writeFloat(tapGains[index]);
                    stream.writeInt(tapDelays[index]);
                }

                stream.writeFloat(decay);
                stream.writeInt(tapLimit);
                stream.writeInt(tapCount);
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
    }

    /**
     * Fills the fields in the order writeSettings emits them and stores values as read. A tapCount
     * above maxTaps or a tapLimit outside 0..maxTaps is kept as it arrives. After an IOException,
     * the fields read before it stay overwritten.
     */
    @Override
    public final boolean readSettings(ObjectInputStream stream)
    {
        if (!super.readSettings(stream))
        {
            return false;
        }
        else
        {
            try
            {
                for (int index = 0; index < maxTaps; ++index)
                {
                    echoDelays[index] = stream.readFloat();
                    tapGains[index] = stream.readFloat();
                    tapDelays[index] = stream.readInt();
                }

                decay       = stream.readFloat();
                tapLimit   = stream.readInt();
                tapCount = stream.readInt();
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
    }

    /**
     * Reads the layout written by writeTo, with no base class data before it.
     */
    @Override
    public final boolean readFrom(ObjectInputStream stream)
    {
        // Pairs with writeTo, so no base class data is consumed before the tap slots.
        try
        {
            for (int index = 0; index < maxTaps; ++index)
            {
                echoDelays[index] = stream.readFloat();
                tapGains[index] = stream.readFloat();
                tapDelays[index] = stream.readInt();
            }

            decay       = stream.readFloat();
            tapLimit   = stream.readInt();
            tapCount = stream.readInt();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Pairs with write(DataStream). Of the three readers, it alone notifies the listener after a
     * successful read.
     */
    @Override
    public final boolean read(DataStream stream)
    {
        if (!super.read(stream))
        {
            return false;
        }
        else
        {
            try
            {
                for (int index = 0; index < maxTaps; ++index)
                {
                    echoDelays[index] = stream.readFloat();
                    tapGains[index] = stream.readFloat();
                    tapDelays[index] = stream.readInt();
                }

                decay       = stream.readFloat();
                tapLimit   = stream.readInt();
                tapCount = stream.readInt();
            }
            catch (IOException e)
            {
                return false;
            }

            // Reached only when every field was read; a failed read returns false above without
            // refreshing the listener.
            if (listener != null)
            {
                listener.refresh();
            }

            return true;
        }
    }

    /**
     * Only the base class reset runs; the tap list, decay and tapLimit are kept.
     */
    @Override
    public final void reset()
    {
        super.reset();
    }

    /**
     * Adds echoes to 32-bit little-endian float frames, in place. A buffer that ends before
     * startTime, or starts after a positive endTime, is left unchanged and is not added to
     * history. Echoes read the unprocessed copies in history, so they repeat the dry input and
     * never feed back this effect's own output.
     */
    @Override
    public final void process32(AudioBuffer buffer, AudioBuffer output, AudioFormat format)
    {
        if (buffer.time + buffer.duration < this.startTime)
        {
            ;
        }
        else if (endTime > 0.0D && buffer.time > endTime)
        {
            ;
        }
        else
        {
            float level;

            // level only grows by decay on each pass, so the count alone ends the loop. With decay
            // above 0.05 it runs to tapLimit (decay 0.5 and tapLimit 50 give 50 echoes); otherwise
            // it never runs and echoCount is 0.
            level = decay;
            int count = 0;

            while (level > 0.05D && count < tapLimit)
            {
                level += decay;
                ++count;
            }

            int echoCount = Math.min(count, tapLimit);

            for (int echo = 0; echo < echoCount; ++echo)
            {
                // Example: decay 0.5 gives 0.5, 0.25, 0.125 for echoes 0, 1 and 2.
                echoGains[echo] = (float) Math.pow((double) decay, (double)(echo + 1));
            }

            // The tap curve is sampled at each echo index, and the samples are summed into
            // cumulative delays in milliseconds. With the constructor's flat 500 curve, the echoes
            // land at 500, 1000, 1500 ms and so on.
            echoDelays[0] = this.getInterpolatedGain(0);

            for (int echo = 1; echo < echoCount; ++echo)
            {
                echoDelays[echo] = echoDelays[echo - 1] +
                           this.getInterpolatedGain(echo);
            }

            // Bytes per frame. For stereo float this is 2*32/8 = 8, so the left sample occupies
            // bytes 0-3 and the right bytes 4-7.
            int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
            float right = 0.0F;
            int channels = format.getChannels();
            float dryScale = 1.0F;
            float wetScale = 1.0F;
            float sampleRate = format.getSampleRate();
            // The copy is taken before data is modified, so history holds only dry input. It is
            // appended before the cursor setup, so the newest entry is this buffer.
            byte[] copy = new byte[buffer.length];
            System.arraycopy(buffer.data, 0, copy, 0, buffer.length);
            this.history.add(copy);
            byte[] data = buffer.data;
            int oldest = 0;

            // find the stored buffer and frame-aligned offset where each echo starts
            for (int tap = 0; tap < echoCount; ++tap)
            {
                // Each cursor starts at the newest entry and is walked back whole buffers by the
                // delay in bytes. Example: 500 ms at 44100 Hz with 4-byte frames is
                // 500*44100*4/1000 = 88200 bytes. With 16384-byte buffers, six steps back give
                // offset -88200 + 6*16384 = 10104 in the entry six before this one. The walk
                // assumes earlier buffers had this buffer's length.
                this.bufferIndices[tap] = this.history.size() - 1;
                this.bufferOffsets[tap] = (int)(echoDelays[tap] *
                                       format.getSampleRate() * frameSize / 1000.0F);

                // Example: 10 bytes with 4-byte frames becomes 8, so reads never start mid-sample.
                while (bufferOffsets[tap] > 0 &&
                        bufferOffsets[tap] % frameSize != 0)
                {
                    --bufferOffsets[tap];
                }

                this.bufferOffsets[tap] = Math.max(bufferOffsets[tap], 0);
                // Negated so the following loop can count how many whole buffers the delay spans.
                this.bufferOffsets[tap] = -this.bufferOffsets[tap];

                while (this.bufferOffsets[tap] < 0)
                {
                    this.bufferOffsets[tap] += buffer.length;
                    --this.bufferIndices[tap];
                }

                // oldest ends as the earliest history entry any echo needs. It is negative while
                // history is still shorter than the longest delay, and then nothing is dropped at
                // the end.
                if (tap == 0)
                {
                    oldest = this.bufferIndices[tap];
                }
                else
                {
                    oldest = Math.min(oldest, this.bufferIndices[tap]);
                }
            }

            for (int pos = 0; pos < data.length; pos += frameSize)
            {
                // A frame's time is buffer.time plus its byte position divided by bytes per
                // second; a negative endTime means no end. Frames outside the window are left
                // unchanged and do not advance the echo cursors.
                if (buffer.time + (double) pos /
                        (double)(format.getSampleRate() * frameSize) >= this.startTime &&
                    (endTime < 0.0D ||
                     buffer.time + (double) pos /
                     (double)(format.getSampleRate() * frameSize) <= endTime))
                {
                    double time = buffer.time + (double) pos /
                                    (frameSize * sampleRate);

                    // Without envelopes, both scales stay 1, so dryGain and wetGain apply as
                    // set.
                    if (this.useCurves)
                    {
                        dryScale = (float) leftCurve.valueAt(time);
                        wetScale = (float) rightCurve.valueAt(time);
                    }

                    // The four bytes are assembled little-endian into float bits. Only the first
                    // two channels are read and written, so any further channels in the frame keep
                    // their samples.
                    float left = this.dryGain * dryScale * Float.intBitsToFloat(
                                ((data[pos + 3] & 255) << 24) +
                                ((data[pos + 2] & 255) << 16) +
                                ((data[pos + 1] & 255) << 8) +
                                (data[pos] & 255));

                    if (channels > 1)
                    {
                        right = this.dryGain * dryScale * Float.intBitsToFloat(
                                      ((data[pos + 7] & 255) << 24) +
                                      ((data[pos + 6] & 255) << 16) +
                                      ((data[pos + 5] & 255) << 8) +
                                      (data[pos + 4] & 255));
                    }

                    for (int tap = 0; tap < echoCount; ++tap)
                    {
                        // A negative index means the delay reaches back before the oldest stored
                        // buffer, and that echo stays silent for the whole call. While bypassed,
                        // no echo is mixed in but the dry scaling still applies.
                        if (this.bufferIndices[tap] >= 0 && !this.bypassed)
                        {
                            byte[] source = this.history.get(this.bufferIndices[tap]);

                            // Running past the end of an entry moves the cursor to the start of
                            // the next, younger entry.
                            if (this.bufferOffsets[tap] >= source.length)
                            {
                                ++this.bufferIndices[tap];
                                source = this.history.get(this.bufferIndices[tap]);
                                this.bufferOffsets[tap] = 0;
                            }

                            // channelMode 2 keeps echoes off the left channel of stereo input, and
                            // channelMode 1 keeps them off the right. Any other mode puts them on
                            // both, and mono input always gets them on its single channel.
                            if (this.channelMode != 2 || channels == 1)
                            {
                                left += Float.intBitsToFloat(
                                          ((source[this.bufferOffsets[tap] + 3] & 255) << 24) +
                                          ((source[this.bufferOffsets[tap] + 2] & 255) << 16) +
                                          ((source[this.bufferOffsets[tap] + 1] & 255) << 8) +
                                          (source[this.bufferOffsets[tap]] & 255))
                                        * this.echoGains[tap] * this.wetGain * wetScale;
                            }

                            if (this.channelMode != 1 && channels > 1)
                            {
                                right += Float.intBitsToFloat(
                                          ((source[this.bufferOffsets[tap] + 7] & 255) << 24) +
                                          ((source[this.bufferOffsets[tap] + 6] & 255) << 16) +
                                          ((source[this.bufferOffsets[tap] + 5] & 255) << 8) +
                                          (source[this.bufferOffsets[tap] + 4] & 255))
                                         * this.echoGains[tap] * this.wetGain * wetScale;
                            }
                        }

                        // Advanced for every echo on each processed frame, silent ones included,
                        // so each cursor stays a fixed distance behind the write position.
                        this.bufferOffsets[tap] += frameSize;
                    }

                    // Example: dry 0.8 plus a 0.6 echo at echo gain 0.5 and wetGain 1 gives 1.1,
                    // which is stored as 1.0; the bits are then written back little-endian.
                    int bits = Float.floatToIntBits(Math.min(Math.max(left,
                                                  -1.0F), 1.0F));
                    data[pos] = (byte) bits;
                    data[pos + 1] = (byte)(bits >>> 8);
                    data[pos + 2] = (byte)(bits >>> 16);
                    data[pos + 3] = (byte)(bits >>> 24);

                    if (channels > 1)
                    {
                        right = Math.min(Math.max(right,
                                -1.0F), 1.0F);
                        int rightBits = Float.floatToIntBits(right);
                        data[pos + 4] = (byte) rightBits;
                        data[pos + 5] = (byte)(rightBits >>> 8);
                        data[pos + 6] = (byte)(rightBits >>> 16);
                        data[pos + 7] = (byte)(rightBits >>> 24);
                    }
                }
            }

            // With no echoes every entry is dropped, this buffer's copy included, so history does
            // not grow while echoes are off.
            if (echoCount == 0)
            {
                oldest = this.history.size();
            }

            // drop the stored buffers no echo needs any more
            while (oldest > 0)
            {
                // Removing oldest entries from the front makes the earliest still-needed entry
                // index 0. The next call rebuilds every cursor from the new size, so no cursor
                // needs adjusting here.
                this.history.remove(0);
                --oldest;
            }
        }
    }

    /**
     * Same flow as process32 for signed 24-bit little-endian integer frames with three bytes per
     * channel, mixed and clamped in int arithmetic.
     */
    @Override
    public final void process24(AudioBuffer buffer, AudioBuffer output, AudioFormat format)
    {
        if (buffer.time + buffer.duration < this.startTime)
        {
            ;
        }
        else if (endTime > 0.0D && buffer.time > endTime)
        {
            ;
        }
        else
        {
            float level;

            level = decay;
            int count = 0;

            while (level > 0.05D && count < tapLimit)
            {
                level += decay;
                ++count;
            }

            int echoCount = Math.min(count, tapLimit);

            for (int echo = 0; echo < echoCount; ++echo)
            {
                echoGains[echo] = (float) Math.pow((double) decay, (double)(echo + 1));
            }

            echoDelays[0] = this.getInterpolatedGain(0);

            for (int echo = 1; echo < echoCount; ++echo)
            {
                echoDelays[echo] = echoDelays[echo - 1] +
                           this.getInterpolatedGain(echo);
            }

            int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
            int channels = format.getChannels();
            int right = 0;
            float dryScale = 1.0F;
            float wetScale = 1.0F;
            float sampleRate = format.getSampleRate();
            byte[] copy = new byte[buffer.length];
            System.arraycopy(buffer.data, 0, copy, 0, buffer.length);
            this.history.add(copy);
            byte[] data = buffer.data;
            int oldest = 0;

            // find the stored buffer and frame-aligned offset where each echo starts
            for (int tap = 0; tap < echoCount; ++tap)
            {
                this.bufferIndices[tap] = this.history.size() - 1;
                this.bufferOffsets[tap] = (int)(echoDelays[tap] *
                                       format.getSampleRate() * frameSize / 1000.0F);

                while (bufferOffsets[tap] > 0 &&
                        bufferOffsets[tap] % frameSize != 0)
                {
                    --bufferOffsets[tap];
                }

                this.bufferOffsets[tap] = Math.max(bufferOffsets[tap], 0);
                this.bufferOffsets[tap] = -this.bufferOffsets[tap];

                while (this.bufferOffsets[tap] < 0)
                {
                    this.bufferOffsets[tap] += buffer.length;
                    --this.bufferIndices[tap];
                }

                if (tap == 0)
                {
                    oldest = this.bufferIndices[tap];
                }
                else
                {
                    oldest = Math.min(oldest, this.bufferIndices[tap]);
                }
            }

            for (int pos = 0; pos < data.length; pos += frameSize)
            {
                if (buffer.time + (double) pos /
                        (double)(format.getSampleRate() * frameSize) >= this.startTime &&
                    (endTime < 0.0D ||
                     buffer.time + (double) pos /
                     (double)(format.getSampleRate() * frameSize) <= endTime))
                {
                    double time = buffer.time + (double) pos /
                                    (frameSize * sampleRate);

                    if (this.useCurves)
                    {
                        dryScale = (float) leftCurve.valueAt(time);
                        wetScale = (float) rightCurve.valueAt(time);
                    }

                    // The three bytes fill the top 24 bits of an int, and the arithmetic shift by
                    // 8 sign-extends them. The shift binds more loosely than +, so the whole sum
                    // is shifted. Example: bytes FF FF FF give 0xFFFFFF00 >> 8 = -1.
                    int leftSample = ((data[pos + 2] & 255) << 24) +
                                     ((data[pos + 1] & 255) << 16) +
                                     ((data[pos] & 255) << 8) >> 8;
                    int left = (int)(this.dryGain * dryScale * leftSample);

                    if (channels > 1)
                    {
                        int rightSample = ((data[pos + 5] & 255) << 24) +
                                          ((data[pos + 4] & 255) << 16) +
                                          ((data[pos + 3] & 255) << 8) >> 8;
                        right = (int)(this.dryGain * dryScale * rightSample);
                    }

                    for (int tap = 0; tap < echoCount; ++tap)
                    {
                        if (this.bufferIndices[tap] >= 0 && !this.bypassed)
                        {
                            byte[] source = this.history.get(this.bufferIndices[tap]);

                            if (this.bufferOffsets[tap] >= source.length)
                            {
                                ++this.bufferIndices[tap];
                                source = this.history.get(this.bufferIndices[tap]);
                                this.bufferOffsets[tap] = 0;
                            }

                            if (this.channelMode != 2 || channels == 1)
                            {
                                // Each echo's contribution is truncated to int as it is added, so
                                // rounding losses build up once per echo.
                                left = (int)(left + (((source[this.bufferOffsets[tap] + 2] & 255) << 24) +
                                          ((source[this.bufferOffsets[tap] + 1] & 255) << 16) +
                                          ((source[this.bufferOffsets[tap]] & 255) << 8) >> 8)
                                        * this.echoGains[tap] * this.wetGain * wetScale);
                            }

                            if (this.channelMode != 1 && channels > 1)
                            {
                                right = (int)(right + (((source[this.bufferOffsets[tap] + 5] & 255) << 24) +
                                          ((source[this.bufferOffsets[tap] + 4] & 255) << 16) +
                                          ((source[this.bufferOffsets[tap] + 3] & 255) << 8) >> 8)
                                         * this.echoGains[tap] * this.wetGain * wetScale);
                            }
                        }

                        this.bufferOffsets[tap] += frameSize;
                    }

                    // The range is ±8388607, so -8388608 is never written. Only the low three
                    // bytes of the clamped value are stored, little-endian.
                    int clamped = Math.min(Math.max(left, -8388607),
                                     8388607);
                    data[pos] = (byte) clamped;
                    data[pos + 1] = (byte)(clamped >>> 8);
                    data[pos + 2] = (byte)(clamped >>> 16);

                    if (channels > 1)
                    {
                        right = Math.min(Math.max(right, -8388607),
                                         8388607);
                        data[pos + 3] = (byte) right;
                        data[pos + 4] = (byte)(right >>> 8);
                        data[pos + 5] = (byte)(right >>> 16);
                    }
                }
            }

            if (echoCount == 0)
            {
                oldest = this.history.size();
            }

            // drop the stored buffers no echo needs any more
            while (oldest > 0)
            {
                this.history.remove(0);
                --oldest;
            }
        }
    }

    /**
     * Same flow as process32 for signed 16-bit little-endian frames, with left at bytes 0-1 and
     * right at bytes 2-3.
     */
    @Override
    public final void process16(AudioBuffer buffer, AudioBuffer output, AudioFormat format)
    {
        if (buffer.time + buffer.duration < this.startTime)
        {
            ;
        }
        else if (endTime > 0.0D && buffer.time > endTime)
        {
            ;
        }
        else
        {
            float level;

            level = decay;
            int count = 0;

            while (level > 0.05D && count < tapLimit)
            {
                level += decay;
                ++count;
            }

            int echoCount = Math.min(count, tapLimit);

            for (int echo = 0; echo < echoCount; ++echo)
            {
                echoGains[echo] = (float) Math.pow((double) decay, (double)(echo + 1));
            }

            echoDelays[0] = this.getInterpolatedGain(0);

            for (int echo = 1; echo < echoCount; ++echo)
            {
                echoDelays[echo] = echoDelays[echo - 1] +
                           this.getInterpolatedGain(echo);
            }

            int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
            int channels = format.getChannels();
            int right = 0;
            float dryScale = 1.0F;
            float wetScale = 1.0F;
            float sampleRate = format.getSampleRate();
            byte[] copy = new byte[buffer.length];
            System.arraycopy(buffer.data, 0, copy, 0, buffer.length);
            this.history.add(copy);
            byte[] data = buffer.data;
            int oldest = 0;

            // find the stored buffer and frame-aligned offset where each echo starts
            for (int tap = 0; tap < echoCount; ++tap)
            {
                this.bufferIndices[tap] = this.history.size() - 1;
                this.bufferOffsets[tap] = (int)(echoDelays[tap] *
                                       format.getSampleRate() * frameSize / 1000.0F);

                while (bufferOffsets[tap] > 0 &&
                        bufferOffsets[tap] % frameSize != 0)
                {
                    --bufferOffsets[tap];
                }

                this.bufferOffsets[tap] = Math.max(bufferOffsets[tap], 0);
                this.bufferOffsets[tap] = -this.bufferOffsets[tap];

                while (this.bufferOffsets[tap] < 0)
                {
                    this.bufferOffsets[tap] += buffer.length;
                    --this.bufferIndices[tap];
                }

                if (tap == 0)
                {
                    oldest = this.bufferIndices[tap];
                }
                else
                {
                    oldest = Math.min(oldest, this.bufferIndices[tap]);
                }
            }

            for (int pos = 0; pos < data.length; pos += frameSize)
            {
                if (buffer.time + (double) pos /
                        (double)(format.getSampleRate() * frameSize) >= this.startTime &&
                    (endTime < 0.0D ||
                     buffer.time + (double) pos /
                     (double)(format.getSampleRate() * frameSize) <= endTime))
                {
                    double time = buffer.time + (double) pos /
                                    (frameSize * sampleRate);

                    if (this.useCurves)
                    {
                        dryScale = (float) leftCurve.valueAt(time);
                        wetScale = (float) rightCurve.valueAt(time);
                    }

                    // The short cast makes the two little-endian bytes signed: 00 80 gives -32768,
                    // and FF FF gives -1.
                    short leftSample = (short)(((data[pos + 1] & 255) << 8) + (data[pos] & 255));
                    int left = (int)(this.dryGain * dryScale * leftSample);

                    if (channels > 1)
                    {
                        short rightSample = (short)(((data[pos + 3] & 255) << 8) + (data[pos + 2] & 255));
                        right = (int)(this.dryGain * dryScale * rightSample);
                    }

                    for (int tap = 0; tap < echoCount; ++tap)
                    {
                        if (this.bufferIndices[tap] >= 0 && !this.bypassed)
                        {
                            byte[] source = this.history.get(this.bufferIndices[tap]);

                            if (this.bufferOffsets[tap] >= source.length)
                            {
                                ++this.bufferIndices[tap];
                                source = this.history.get(this.bufferIndices[tap]);
                                this.bufferOffsets[tap] = 0;
                            }

                            if (this.channelMode != 2 || channels == 1)
                            {
                                // The source sample is decoded the same way as the dry one, then
                                // scaled and truncated to int as it is added.
                                left = (int)(left + (short)(((source[this.bufferOffsets[tap] + 1] & 255) << 8) +
                                          (source[this.bufferOffsets[tap]] & 255))
                                        * this.echoGains[tap] * this.wetGain * wetScale);
                            }

                            if (this.channelMode != 1 && channels > 1)
                            {
                                right = (int)(right + (short)(((source[this.bufferOffsets[tap] + 3] & 255) << 8) +
                                          (source[this.bufferOffsets[tap] + 2] & 255))
                                         * this.echoGains[tap] * this.wetGain * wetScale);
                            }
                        }

                        this.bufferOffsets[tap] += frameSize;
                    }

                    // Clamped to the full 16-bit range, then written low byte first.
                    int clamped = Math.min(Math.max(left, -32768),
                                     32767);
                    data[pos] = (byte) clamped;
                    data[pos + 1] = (byte)(clamped >>> 8);

                    if (channels > 1)
                    {
                        right = Math.min(Math.max(right, -32768),
                                         32767);
                        data[pos + 2] = (byte) right;
                        data[pos + 3] = (byte)(right >>> 8);
                    }
                }
            }

            if (echoCount == 0)
            {
                oldest = this.history.size();
            }

            // drop the stored buffers no echo needs any more
            while (oldest > 0)
            {
                this.history.remove(0);
                --oldest;
            }
        }
    }

    /**
     * Same flow as process32 for unsigned 8-bit frames, one byte per channel, with left at byte 0
     * and right at byte 1.
     */
    @Override
    public final void process8(AudioBuffer buffer, AudioBuffer output, AudioFormat format)
    {
        if (buffer.time + buffer.duration < this.startTime)
        {
            ;
        }
        else if (endTime > 0.0D && buffer.time > endTime)
        {
            ;
        }
        else
        {
            float level;

            level = decay;
            int count = 0;

            while (level > 0.05D && count < tapLimit)
            {
                level += decay;
                ++count;
            }

            int echoCount = Math.min(count, tapLimit);

            for (int echo = 0; echo < echoCount; ++echo)
            {
                echoGains[echo] = (float) Math.pow((double) decay, (double)(echo + 1));
            }

            echoDelays[0] = this.getInterpolatedGain(0);

            for (int echo = 1; echo < echoCount; ++echo)
            {
                echoDelays[echo] = echoDelays[echo - 1] +
                           this.getInterpolatedGain(echo);
            }

            int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
            int channels = format.getChannels();
            int right = 0;
            float dryScale = 1.0F;
            float wetScale = 1.0F;
            float sampleRate = format.getSampleRate();
            byte[] copy = new byte[buffer.length];
            System.arraycopy(buffer.data, 0, copy, 0, buffer.length);
            this.history.add(copy);
            byte[] data = buffer.data;
            int oldest = 0;

            // find the stored buffer and frame-aligned offset where each echo starts
            for (int tap = 0; tap < echoCount; ++tap)
            {
                this.bufferIndices[tap] = this.history.size() - 1;
                this.bufferOffsets[tap] = (int)(echoDelays[tap] *
                                       format.getSampleRate() * frameSize / 1000.0F);

                while (bufferOffsets[tap] > 0 &&
                        bufferOffsets[tap] % frameSize != 0)
                {
                    --bufferOffsets[tap];
                }

                this.bufferOffsets[tap] = Math.max(bufferOffsets[tap], 0);
                this.bufferOffsets[tap] = -this.bufferOffsets[tap];

                while (this.bufferOffsets[tap] < 0)
                {
                    this.bufferOffsets[tap] += buffer.length;
                    --this.bufferIndices[tap];
                }

                if (tap == 0)
                {
                    oldest = this.bufferIndices[tap];
                }
                else
                {
                    oldest = Math.min(oldest, this.bufferIndices[tap]);
                }
            }

            for (int pos = 0; pos < data.length; pos += frameSize)
            {
                if (buffer.time + (double) pos /
                        (double)(format.getSampleRate() * frameSize) >= this.startTime &&
                    (endTime < 0.0D ||
                     buffer.time + (double) pos /
                     (double)(format.getSampleRate() * frameSize) <= endTime))
                {
                    double time = buffer.time + (double) pos /
                                    (frameSize * sampleRate);

                    if (this.useCurves)
                    {
                        dryScale = (float) leftCurve.valueAt(time);
                        wetScale = (float) rightCurve.valueAt(time);
                    }

                    // Unsigned bytes are centred by subtracting 128: 0 becomes -128, 128 becomes
                    // 0, and 255 becomes 127.
                    int leftSample = (data[pos] & 255) - 128;
                    int left = (int)(this.dryGain * dryScale * leftSample);

                    if (channels > 1)
                    {
                        int rightSample = (data[pos + 1] & 255) - 128;
                        right = (int)(this.dryGain * dryScale * rightSample);
                    }

                    for (int tap = 0; tap < echoCount; ++tap)
                    {
                        if (this.bufferIndices[tap] >= 0 && !this.bypassed)
                        {
                            byte[] source = this.history.get(this.bufferIndices[tap]);

                            if (this.bufferOffsets[tap] >= source.length)
                            {
                                ++this.bufferIndices[tap];
                                source = this.history.get(this.bufferIndices[tap]);
                                this.bufferOffsets[tap] = 0;
                            }

                            if (this.channelMode != 2 || channels == 1)
                            {
                                // Echo samples are centred the same way before scaling, so silence
                                // (128) adds nothing.
                                left = (int)(left + ((source[this.bufferOffsets[tap]] & 255) - 128)
                                        * this.echoGains[tap] * this.wetGain * wetScale);
                            }

                            if (this.channelMode != 1 && channels > 1)
                            {
                                right = (int)(right + ((source[this.bufferOffsets[tap] + 1] & 255) - 128)
                                         * this.echoGains[tap] * this.wetGain * wetScale);
                            }
                        }

                        this.bufferOffsets[tap] += frameSize;
                    }

                    // Clamped to -128..127, then shifted back by 128 into the unsigned range, so
                    // -128 is stored as 0 and 127 as 255.
                    data[pos] = (byte)(Math.min(Math.max(left, -128),
                                             127) + 128);

                    if (channels > 1)
                    {
                        right = Math.min(Math.max(right, -128),
                                         127);
                        data[pos + 1] = (byte)(right + 128);
                    }
                }
            }

            if (echoCount == 0)
            {
                // As in the other formats, history is emptied when no echo is active.
                oldest = this.history.size();
            }

            // drop the stored buffers no echo needs any more
            while (oldest > 0)
            {
                this.history.remove(0);
                --oldest;
            }
        }
    }
}
