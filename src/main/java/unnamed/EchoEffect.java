/*
 * Adds delayed, decaying copies of earlier input to audio buffers, mixing them in place into
 * 8-bit, 16-bit, 24-bit and 32-bit float PCM. Each process method first appends an unprocessed
 * copy of the incoming buffer to the shared history list. It then works out from the decay factors
 * how many taps each channel uses, and maps each tap's delay to a history index and byte offset.
 * The left or mono samples are mixed first, then the same tap arrays are rebuilt for the right
 * samples, and finally history buffers older than every tap are dropped. Settings travel through
 * three write/read pairs that must keep the same field order, and readFrom and reset use the stale
 * flag to decide whether the right channel is overwritten by the left.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * An effect used to process audio buffers by adding echo.
 */
public final class EchoEffect extends AudioEffect implements EffectProcessor {
    
    /**
     * Left delay in seconds; tap n (counting from 1) reads the input n times this far back,
     * converted to bytes as delay × n × sample rate × frame size.
     */
    private float leftDelay;
    /**
     * Right counterpart of leftDelay; right taps are aligned to the second half of each frame, so
     * even a zero value gives at least one frame of delay.
     */
    private float rightDelay;
    /**
     * When set, left echoes are subtracted from the dry sample instead of added.
     */
    private boolean invertLeft = false;
    /**
     * Right counterpart of invertLeft, read only by the right pass of each process method.
     */
    private boolean invertRight = false;
    /**
     * Per-tap multiplier for the left channel: tap n gets leftDecay to the power n, and taps stop
     * once that power is 0.05 or less, so a value of 0.05 or less yields no left echo.
     */
    private float leftDecay;
    /**
     * Right counterpart of leftDecay, with the same 0.05 cut-off applied separately.
     */
    private float rightDecay;
    /**
     * Upper bound on taps per channel; the decay cut-off can lower the number actually used but
     * never raise it. The per-tap arrays have 50 slots.
     */
    private int tapCount;
    /**
     * Serialized with the other settings by each write and read pair.
     */
    private byte mode;
    // per tap: index of the history buffer the tap currently reads from
    private transient int[] index;
    // per tap: byte offset inside that history buffer
    private transient int[] offset;
    /**
     * Left tap gains, refilled from leftDecay at the start of every process call; being transient,
     * they are not part of Java serialization.
     */
    private transient float[] leftGains;
    /**
     * Right tap gains, refilled from rightDecay at the start of every process call.
     */
    private transient float[] rightGains;
    
    /**
     * Initializes the EchoEffect.
     */
    public EchoEffect(boolean isActive) {
        super("Echo", (byte)3, isActive);
        // Defaults of zero delay, decay 1 and one tap mean a fresh effect mixes one echo at full
        // wet gain: on the left it reads the same dry sample, on the right the previous frame's.
        this.leftDelay = 0.0f;
        this.rightDelay = 0.0f;
        this.leftDecay = 1.0f;
        this.rightDecay = 1.0f;
        this.tapCount = 1;
        this.mode = 0;
        // All four per-tap arrays have 50 slots, and index and offset are shared by the left and
        // right passes of each process call.
        this.index = new int[50];
        this.offset = new int[50];
        this.leftGains = new float[50];
        this.rightGains = new float[50];
    }
    
    /**
     * Retrieves the delay for this effect's left channel in seconds.
     * @return The number of seconds by which the signal on the left channel is delayed by this effect.
     */
    public final float getLeftDelay() {
        return this.leftDelay;
    }
    
    /**
     * Determines the delay for this effect's left channel in seconds.
     * @param leftDelay The number of seconds by which the signal on the left channel is delayed by this effect.
     */
    public final void setLeftDelay(final float leftDelay) {
        // Takes effect on the next process call, which recomputes every tap position from scratch.
        this.leftDelay = leftDelay;
    }
    
    /**
     * Retrieves the delay for this effect's right channel in seconds.
     * @return The number of seconds by which the signal on the right channel is delayed by this effect.
     */
    public final float getRightDelay() {
        return this.rightDelay;
    }
    
    /**
     * Determines the delay for this effect's right channel in seconds.
     * @param rightDelay The number of seconds by which the signal on the right channel is delayed by this effect.
     */
    public final void setRightDelay(final float rightDelay) {
        this.rightDelay = rightDelay;
    }
    
    /**
     * Determines whether this effect's echoes will be inverted on the left channel.
     * @return Whether this effect's echoes are inverted on the left channel.
     */
    public final boolean isInvertLeft() {
        return this.invertLeft;
    }
    
    /**
     * Determines whether this effect's echoes will be inverted on the left channel.
     * @param leftInvert Whether this effect's echoes will be inverted on the left channel or not.
     */
    public final void setInvertLeft(final boolean leftInvert) {
        this.invertLeft = leftInvert;
    }
    
    /**
     * Determines whether this effect's echoes will be inverted on the right channel.
     * @return Whether this effect's echoes are inverted on the right channel.
     */
    public final boolean isInvertRight() {
        return this.invertRight;
    }
    
    /**
     * Determines whether this effect's echoes will be inverted on the right channel.
     * @param rightInvert Whether this effect's echoes will be inverted on the right channel or not.
     */
    public final void setInvertRight(final boolean rightInvert) {
        this.invertRight = rightInvert;
    }
    
    /**
     * Retrieves the decay factor for this effect's left channel.
     * @return The decay value for this effect.
     */
    public final float getLeftDecay() {
        return this.leftDecay;
    }
    
    /**
     * Determines the decay factor for this effect's left channel.
     * @param leftDecay The decay value for this effect.
     */
    public final void setLeftDecay(final float leftDecay) {
        // Takes effect on the next process call, which recomputes both the tap count and the
        // gains.
        this.leftDecay = leftDecay;
    }
    
    /**
     * Retrieves the decay factor for this effect's right channel.
     * @return The decay value for this effect.
     */
    public final float getRightDecay() {
        return this.rightDecay;
    }
    
    /**
     * Determines the decay factor for this effect's right channel.
     * @param rightDecay The decay value for this effect.
     */
    public final void setRightDecay(final float rightDecay) {
        this.rightDecay = rightDecay;
    }
    
    /**
     * Retrieves the number of echo taps applied to the signal.
     * @return The number of echoes applied to the signal.
     */
    public final int getTapCount() {
        return this.tapCount;
    }
    
    /**
     * Determines the number of echo taps applied to the signal.
     * @param tapCount The number of echoes applied to the signal.
     */
    public final void setTapCount(final int tapCount) {
        // Read again on every process call; both channels share this one limit.
        this.tapCount = tapCount;
    }
    
    /**
     * Retrieves the mode used for this effect.
     * @return The mode used by this effect.
     */
    public final byte getMode() {
        return this.mode;
    }
    
    /**
     * Determines the mode used for this effect.
     * @param mode The mode used by this effect.
     */
    public final void setMode(final byte mode) {
        this.mode = mode;
    }
    
    /**
     * Copies the settings of the left channel to the right channel.
     */
    @Override
    public final void applyParameters() {
        // Turns on channel locking in the base, then overwrites all three right-side settings;
        // tapCount and mode are single fields shared by both channels and need no copy.
        super.setLockChannels(true);
        this.rightDelay = this.leftDelay;
        this.invertRight = this.invertLeft;
        this.rightDecay = this.leftDecay;
    }
    
    /**
     * Writes the base settings first and returns false if that fails; then the eight echo fields
     * follow in the order readSettings reads them. An IOException yields false, possibly after
     * some fields were already written.
     */
    @Override
    public final boolean writeSettings(final ObjectOutputStream oob) {
        if (!super.writeSettings(oob)) {
            return false;
        }
        try {
            oob.writeFloat(this.leftDelay);
            oob.writeFloat(this.rightDelay);
            oob.writeBoolean(this.invertLeft);
            oob.writeBoolean(this.invertRight);
            oob.writeFloat(this.leftDecay);
            oob.writeFloat(this.rightDecay);
            oob.writeInt(this.tapCount);
            oob.writeByte(this.mode);
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns false on the first IOException, leaving whatever was already written in the stream.
     */
    @Override
    public final boolean writeTo(final ObjectOutputStream oob) {
        // This writes only the echo fields, without the base settings. The order must match
        // readFrom.
        try {
            oob.writeFloat(this.leftDelay);
            oob.writeFloat(this.rightDelay);
            oob.writeBoolean(this.invertLeft);
            oob.writeBoolean(this.invertRight);
            oob.writeFloat(this.leftDecay);
            oob.writeFloat(this.rightDecay);
            oob.writeInt(this.tapCount);
            oob.writeByte(this.mode);
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Same eight fields as writeSettings, but on the program's DataStream and after the base's own
     * write.
     */
    @Override
    public final boolean write(final DataStream dataStream) {
        // The field order must match read.
        if (!super.write(dataStream)) {
            return false;
        }
        try {
            dataStream.writeFloat(this.leftDelay);
            dataStream.writeFloat(this.rightDelay);
            dataStream.writeBoolean(this.invertLeft);
            dataStream.writeBoolean(this.invertRight);
            dataStream.writeFloat(this.leftDecay);
            dataStream.writeFloat(this.rightDecay);
            dataStream.writeInt(this.tapCount);
            dataStream.writeByte(this.mode);
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Mirrors writeSettings: base settings first, then the echo fields in written order. On an
     * IOException it returns false with the fields read so far already replaced, so the object can
     * hold a mix of old and new values.
     */
    @Override
    public final boolean readSettings(final ObjectInputStream oib) {
        if (!super.readSettings(oib)) {
            return false;
        }
        try {
            this.leftDelay = oib.readFloat();
            this.rightDelay = oib.readFloat();
            this.invertLeft = oib.readBoolean();
            this.invertRight = oib.readBoolean();
            this.leftDecay = oib.readFloat();
            this.rightDecay = oib.readFloat();
            this.tapCount = oib.readInt();
            this.mode = oib.readByte();
        }
        catch (IOException ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads only the echo fields, matching writeTo, and does not call the base. This method only
     * clears stale; when both sides match it leaves the flag as it was.
     */
    @Override
    public final boolean readFrom(final ObjectInputStream oib) {
        try {
            this.leftDelay = oib.readFloat();
            this.rightDelay = oib.readFloat();
            this.invertLeft = oib.readBoolean();
            this.invertRight = oib.readBoolean();
            this.leftDecay = oib.readFloat();
            this.rightDecay = oib.readFloat();
            this.tapCount = oib.readInt();
            this.mode = oib.readByte();
            // Sets stale to false when the loaded left and right settings differ, so reset will
            // not copy the left settings over the right ones.
            if (this.leftDelay != this.rightDelay || this.invertLeft != this.invertRight || this.leftDecay != this.rightDecay) {
                this.stale = false;
            }
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Reads the base fields first and returns false if that fails; then the eight echo fields in
     * the order write put them.
     */
    @Override
    public final boolean read(final DataStream dataStream) {
        if (!super.read(dataStream)) {
            return false;
        }
        try {
            this.leftDelay = dataStream.readFloat();
            this.rightDelay = dataStream.readFloat();
            this.invertLeft = dataStream.readBoolean();
            this.invertRight = dataStream.readBoolean();
            this.leftDecay = dataStream.readFloat();
            this.rightDecay = dataStream.readFloat();
            this.tapCount = dataStream.readInt();
            this.mode = dataStream.readByte();
        }
        catch (IOException ex) {
            return false;
        }
        // A failed read returns before this point, so the listener is refreshed only after every
        // field was read.
        if (super.listener != null) {
            super.listener.refresh();
        }
        return true;
    }
    
    @Override
    public final void reset() {
        super.reset();
        // When stale is set, reset copies the left settings to the right through applyParameters.
        if (this.stale) {
            // Besides copying left to right, this also turns channel locking on.
            this.applyParameters();
        }
    }
    
    /**
     * Handles 32-bit float samples stored little-endian, four bytes each, mixing echoes into
     * audioBuffer.data in place. Calls must come in playback order, because the history list
     * extended and trimmed here is what later calls read their echoes from.
     */
    @Override
    public final void process32(final AudioBuffer audioBuffer, final AudioBuffer outputBuffer, final AudioFormat audioFormat) {
        // Skips a buffer that ends before startTime; skipped buffers are not added to history, so
        // later echoes reach back over fewer buffers.
        if (audioBuffer.time + audioBuffer.duration < super.startTime) {
            return;
        }
        // An endTime of 0 or less disables this whole-buffer check.
        if (super.endTime > 0.0 && audioBuffer.time > super.endTime) {
            return;
        }
        int leftCount = 0;
        float leftLevel;
        // Counts taps whose gain stays above 0.05, capped at tapCount. Example: decay 0.5 gives
        // levels 0.5, 0.25, 0.125 and 0.0625 above the cut and 0.03125 below it, so at most four
        // taps; a decay of 1 or more never falls, so tapCount alone decides.
        for (leftLevel = this.leftDecay; leftLevel > 0.05 && leftCount < this.tapCount; ++leftCount, leftLevel *= this.leftDecay) {}
        final int leftTaps = Math.min(leftCount, this.tapCount);
        for (int tap = 0; tap < leftTaps; ++tap) {
            // Tap n (from 0) gets decay to the power n + 1; with decay 0.5 that is 0.5, 0.25,
            // 0.125, 0.0625.
            this.leftGains[tap] = (float)Math.pow(this.leftDecay, tap + 1);
        }
        int rightCount = 0;
        float rightLevel;
        // Same count for the right channel, computed even for mono input where the right pass
        // never runs.
        for (rightLevel = this.rightDecay; rightLevel > 0.05 && rightCount < this.tapCount; ++rightCount, rightLevel *= this.rightDecay) {}
        final int rightTaps = Math.min(rightCount, this.tapCount);
        for (int tap = 0; tap < rightTaps; ++tap) {
            this.rightGains[tap] = (float)Math.pow(this.rightDecay, tap + 1);
        }
        // Bytes per frame across all channels; 32-bit stereo gives 2 × 32 / 8 = 8, so the left
        // sample sits at bytes 0–3 and the right at bytes 4–7 of each frame.
        final int frameSize = audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8;
        final int channels = audioFormat.getChannels();
        float leftCurveGain = 1.0f;
        float rightCurveGain = 1.0f;
        final float sampleRate = audioFormat.getSampleRate();
        // The copy keeps the unprocessed input, because data is overwritten below and any tap
        // reading the current buffer, such as one with zero delay, must see dry samples; echoes
        // therefore never feed back into later echoes.
        final byte[] copy = new byte[audioBuffer.length];
        System.arraycopy(audioBuffer.data, 0, copy, 0, audioBuffer.length);
        // Appended before tap positions are computed, so index size − 1 is the current buffer.
        super.history.add(copy);
        final byte[] data = audioBuffer.data;
        // With no taps at all, every buffer but the newest is dropped at the end.
        int removeCount = super.history.size() - 1;
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.index[tap] = super.history.size() - 1;
            // Tap delay in bytes. Example with 8000 Hz and frame size 8: a 0.5 s delay gives 0.5 ×
            // 1 × 8000 × 8 = 32000 bytes for the first tap and 64000 for the second.
            this.offset[tap] = (int)(this.leftDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            // Rounds the byte delay down to a whole frame so reads start on a left sample; a
            // negative delay skips this loop and is raised to 0 by the next line.
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != 0) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], 0);
            // Negated, the offset is a position relative to the start of the current buffer.
            this.offset[tap] = -this.offset[tap];
            // Steps back one history buffer per buffer length until the position lies inside a
            // buffer. Example: −32000 with 12000-byte buffers becomes −20000, −8000, then 4000
            // three buffers back, i.e. 36000 − 4000 = 32000 bytes before now. The mapping assumes
            // every stored buffer has the current length, and index goes below 0 when history is
            // too short.
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            // removeCount becomes the oldest index any left tap starts in; buffers before it are
            // not read again.
            if (tap == 0) {
                removeCount = this.index[tap];
            }
            else {
                removeCount = Math.min(removeCount, this.index[tap]);
            }
        }
        // Left pass over frame starts, the only pass for mono; for multi-channel input it is
        // skipped when channelMode is 2.
        for (int pos = 0; pos < data.length && (super.channelMode != 2 || channels == 1); pos += frameSize) {
            // Frame time is the buffer time plus pos / (rate × frame size) seconds, e.g. pos 32000
            // at 8000 Hz and frame size 8 is 0.5 s in. Frames outside startTime..endTime stay
            // untouched, and a negative endTime means no upper limit.
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double time = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                // Without curves both curve gains stay 1; the left curve scales the dry sample and
                // the right curve scales each echo, in both passes.
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(time);
                    rightCurveGain = (float)super.rightCurve.valueAt(time);
                }
                // Rebuilds the float from four little-endian bytes; + acts as | because the masked
                // bytes occupy separate bit ranges.
                final float sample = Float.intBitsToFloat(((data[pos + 3] & 0xFF) << 24) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 1] & 0xFF) << 8) + (data[pos] & 0xFF));
                float mixed = super.dryGain * leftCurveGain * sample;
                for (int tap = 0; tap < leftTaps; ++tap) {
                    // A tap with a negative index starts before the oldest stored buffer and stays
                    // silent for this call; while bypassed, only the dry gain is applied.
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        // Having run past its buffer, the tap moves to the next newer one at its
                        // first left sample; one step suffices because the offset grows one frame
                        // at a time.
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            this.offset[tap] = 0;
                        }
                        final float echo = Float.intBitsToFloat(((past[this.offset[tap] + 3] & 0xFF) << 24) + ((past[this.offset[tap] + 2] & 0xFF) << 16) + ((past[this.offset[tap] + 1] & 0xFF) << 8) + (past[this.offset[tap]] & 0xFF));
                        // Each echo contributes echo × tap gain × wet gain × right curve gain,
                        // subtracted when inverted.
                        if (this.invertLeft) {
                            mixed -= echo * this.leftGains[tap] * super.wetGain * rightCurveGain;
                        }
                        else {
                            mixed += echo * this.leftGains[tap] * super.wetGain * rightCurveGain;
                        }
                    }
                    // Advances whether or not the tap was read, so each tap stays a fixed distance
                    // behind pos.
                    this.offset[tap] += frameSize;
                }
                // Clamps the mix to −1..1 and stores it back little-endian in the same four bytes.
                final int leftBits = Float.floatToIntBits(Math.min(Math.max(mixed, -1.0f), 1.0f));
                data[pos] = (byte)leftBits;
                data[pos + 1] = (byte)(leftBits >>> 8);
                data[pos + 2] = (byte)(leftBits >>> 16);
                data[pos + 3] = (byte)(leftBits >>> 24);
            }
        }
        // index and offset are rebuilt for the right taps, so the left pass must be finished
        // first. Mono input skips this loop, keeping removeCount from the left taps.
        for (int tap = 0; tap < rightTaps && channels > 1; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.rightDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            // Rounds down until the offset is half a frame past a frame boundary, so reads land on
            // right samples. Example: 32000 bytes with frame size 8 becomes 31996, and reading
            // from −31996 at pos 4 is exactly 32000 bytes back.
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != frameSize / 2) {
                --this.offset[tap];
            }
            // Floors the offset at half a frame; with zero delay the tap starts at −frameSize/2,
            // the previous frame's right sample, so the right echo lags by at least one frame.
            this.offset[tap] = Math.max(this.offset[tap], frameSize / 2);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            // This folds the right taps into removeCount so that no buffer a right tap still reads
            // is dropped. When there are no left taps, removeCount starts from the newest history index here.
            removeCount = Math.min(removeCount, this.index[tap]);
        }
        // Right pass over the second half of each frame, run only for multi-channel input and
        // skipped when channelMode is 1.
        for (int pos = frameSize / 2; pos < data.length && super.channelMode != 1 && channels > 1; pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double frameTime = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(frameTime);
                    rightCurveGain = (float)super.rightCurve.valueAt(frameTime);
                }
                final float sample = Float.intBitsToFloat(((data[pos + 3] & 0xFF) << 24) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 1] & 0xFF) << 8) + (data[pos] & 0xFF));
                // As in the left pass, the dry sample is scaled by the left curve gain.
                float mixed = super.dryGain * leftCurveGain * sample;
                for (int tap = 0; tap < rightTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            // Restarts at the first right sample of the newer buffer.
                            this.offset[tap] = frameSize / 2;
                        }
                        final float echo = Float.intBitsToFloat(((past[this.offset[tap] + 3] & 0xFF) << 24) + ((past[this.offset[tap] + 2] & 0xFF) << 16) + ((past[this.offset[tap] + 1] & 0xFF) << 8) + (past[this.offset[tap]] & 0xFF));
                        if (this.invertRight) {
                            mixed -= echo * this.rightGains[tap] * super.wetGain * rightCurveGain;
                        }
                        else {
                            mixed += echo * this.rightGains[tap] * super.wetGain * rightCurveGain;
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Clamped to −1..1 and written back little-endian over the right sample.
                final int rightBits = Float.floatToIntBits(Math.min(Math.max(mixed, -1.0f), 1.0f));
                data[pos] = (byte)rightBits;
                data[pos + 1] = (byte)(rightBits >>> 8);
                data[pos + 2] = (byte)(rightBits >>> 16);
                data[pos + 3] = (byte)(rightBits >>> 24);
            }
        }
        // drop history buffers that no tap reads any more
        for (; removeCount > 0; --removeCount) {
            // Removing from the front shifts every index down, which later calls absorb because
            // they recompute tap indices from the list size. A negative removeCount, left when a
            // tap starts before the oldest buffer, removes nothing.
            super.history.remove(0);
        }
    }
    
    /**
     * Same flow as process32 for signed 24-bit little-endian samples, three bytes each; the mix is
     * an int truncated toward zero after each tap.
     */
    @Override
    public final void process24(final AudioBuffer audioBuffer, final AudioBuffer outputBuffer, final AudioFormat audioFormat) {
        if (audioBuffer.time + audioBuffer.duration < super.startTime) {
            return;
        }
        if (super.endTime > 0.0 && audioBuffer.time > super.endTime) {
            return;
        }
        int leftCount = 0;
        float leftLevel;
        for (leftLevel = this.leftDecay; leftLevel > 0.05 && leftCount < this.tapCount; ++leftCount, leftLevel *= this.leftDecay) {}
        final int leftTaps = Math.min(leftCount, this.tapCount);
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.leftGains[tap] = (float)Math.pow(this.leftDecay, tap + 1);
        }
        int rightCount = 0;
        float rightLevel;
        for (rightLevel = this.rightDecay; rightLevel > 0.05 && rightCount < this.tapCount; ++rightCount, rightLevel *= this.rightDecay) {}
        final int rightTaps = Math.min(rightCount, this.tapCount);
        for (int tap = 0; tap < rightTaps; ++tap) {
            this.rightGains[tap] = (float)Math.pow(this.rightDecay, tap + 1);
        }
        final int frameSize = audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8;
        final int channels = audioFormat.getChannels();
        float leftCurveGain = 1.0f;
        float rightCurveGain = 1.0f;
        final float sampleRate = audioFormat.getSampleRate();
        final byte[] copy = new byte[audioBuffer.length];
        System.arraycopy(audioBuffer.data, 0, copy, 0, audioBuffer.length);
        super.history.add(copy);
        final byte[] data = audioBuffer.data;
        int removeCount = super.history.size() - 1;
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.leftDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != 0) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], 0);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            if (tap == 0) {
                removeCount = this.index[tap];
            }
            else {
                removeCount = Math.min(removeCount, this.index[tap]);
            }
        }
        for (int pos = 0; pos < data.length && (super.channelMode != 2 || channels == 1); pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double time = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(time);
                    rightCurveGain = (float)super.rightCurve.valueAt(time);
                }
                // The three bytes fill the top 24 bits, and because >> binds looser than +, the
                // whole sum is shifted right by 8 with sign extension. Example: bytes 00 00 80
                // give 0x80000000 >> 8 = −8388608.
                final int sample = ((data[pos + 2] & 0xFF) << 24) + ((data[pos + 1] & 0xFF) << 16) + ((data[pos] & 0xFF) << 8) >> 8;
                int mixed = (int)(super.dryGain * leftCurveGain * sample);
                for (int tap = 0; tap < leftTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            this.offset[tap] = 0;
                        }
                        // Echoes are decoded the same way from the dry copy in history.
                        final int echo = ((past[this.offset[tap] + 2] & 0xFF) << 24) + ((past[this.offset[tap] + 1] & 0xFF) << 16) + ((past[this.offset[tap]] & 0xFF) << 8) >> 8;
                        if (this.invertLeft) {
                            mixed = (int)(mixed - echo * this.leftGains[tap] * super.wetGain * rightCurveGain);
                        }
                        else {
                            mixed = (int)(mixed + echo * this.leftGains[tap] * super.wetGain * rightCurveGain);
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Clamps to ±8388607, e.g. a mix of 9000000 becomes 8388607, then writes the low
                // three bytes back little-endian.
                final int clamped = Math.min(Math.max(mixed, -8388607), 8388607);
                data[pos] = (byte)clamped;
                data[pos + 1] = (byte)(clamped >>> 8);
                data[pos + 2] = (byte)(clamped >>> 16);
            }
        }
        // For 24-bit stereo the frame is 6 bytes, so right samples start at byte 3 of each frame.
        for (int tap = 0; tap < rightTaps && channels > 1; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.rightDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != frameSize / 2) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], frameSize / 2);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            removeCount = Math.min(removeCount, this.index[tap]);
        }
        for (int pos = frameSize / 2; pos < data.length && super.channelMode != 1 && channels > 1; pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double frameTime = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(frameTime);
                    rightCurveGain = (float)super.rightCurve.valueAt(frameTime);
                }
                final int sample = ((data[pos + 2] & 0xFF) << 24) + ((data[pos + 1] & 0xFF) << 16) + ((data[pos] & 0xFF) << 8) >> 8;
                int mixed = (int)(super.dryGain * leftCurveGain * sample);
                for (int tap = 0; tap < rightTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            // Restarts at byte frameSize / 2, the first right sample of the newer
                            // buffer.
                            this.offset[tap] = frameSize / 2;
                        }
                        final int echo = ((past[this.offset[tap] + 2] & 0xFF) << 24) + ((past[this.offset[tap] + 1] & 0xFF) << 16) + ((past[this.offset[tap]] & 0xFF) << 8) >> 8;
                        if (this.invertRight) {
                            mixed = (int)(mixed - echo * this.rightGains[tap] * super.wetGain * rightCurveGain);
                        }
                        else {
                            mixed = (int)(mixed + echo * this.rightGains[tap] * super.wetGain * rightCurveGain);
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Same clamp and little-endian write as the left pass, over the right sample.
                final int clamped = Math.min(Math.max(mixed, -8388607), 8388607);
                data[pos] = (byte)clamped;
                data[pos + 1] = (byte)(clamped >>> 8);
                data[pos + 2] = (byte)(clamped >>> 16);
            }
        }
        // drop history buffers that no tap reads any more
        for (; removeCount > 0; --removeCount) {
            super.history.remove(0);
        }
    }
    
    /**
     * Same flow as process32 for signed 16-bit little-endian samples, two bytes each, with the mix
     * kept in a truncated int.
     */
    @Override
    public final void process16(final AudioBuffer audioBuffer, final AudioBuffer outputBuffer, final AudioFormat audioFormat) {
        if (audioBuffer.time + audioBuffer.duration < super.startTime) {
            return;
        }
        if (super.endTime > 0.0 && audioBuffer.time > super.endTime) {
            return;
        }
        int leftCount = 0;
        float leftLevel;
        for (leftLevel = this.leftDecay; leftLevel > 0.05 && leftCount < this.tapCount; ++leftCount, leftLevel *= this.leftDecay) {}
        final int leftTaps = Math.min(leftCount, this.tapCount);
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.leftGains[tap] = (float)Math.pow(this.leftDecay, tap + 1);
        }
        int rightCount = 0;
        float rightLevel;
        for (rightLevel = this.rightDecay; rightLevel > 0.05 && rightCount < this.tapCount; ++rightCount, rightLevel *= this.rightDecay) {}
        final int rightTaps = Math.min(rightCount, this.tapCount);
        for (int tap = 0; tap < rightTaps; ++tap) {
            this.rightGains[tap] = (float)Math.pow(this.rightDecay, tap + 1);
        }
        final int frameSize = audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8;
        final int channels = audioFormat.getChannels();
        float leftCurveGain = 1.0f;
        float rightCurveGain = 1.0f;
        final float sampleRate = audioFormat.getSampleRate();
        final byte[] copy = new byte[audioBuffer.length];
        System.arraycopy(audioBuffer.data, 0, copy, 0, audioBuffer.length);
        super.history.add(copy);
        final byte[] data = audioBuffer.data;
        int removeCount = super.history.size() - 1;
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.leftDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != 0) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], 0);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            if (tap == 0) {
                removeCount = this.index[tap];
            }
            else {
                removeCount = Math.min(removeCount, this.index[tap]);
            }
        }
        for (int pos = 0; pos < data.length && (super.channelMode != 2 || channels == 1); pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double time = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(time);
                    rightCurveGain = (float)super.rightCurve.valueAt(time);
                }
                // Casting to short sign-extends the two bytes: FF 7F little-endian is 32767 and 00
                // 80 is −32768.
                final short sample = (short)((data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF));
                int mixed = (int)(super.dryGain * leftCurveGain * sample);
                for (int tap = 0; tap < leftTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            this.offset[tap] = 0;
                        }
                        // Echoes are decoded the same way from the dry copy in history.
                        final short echo = (short)((past[this.offset[tap] + 1] & 0xFF) << 8 | (past[this.offset[tap]] & 0xFF));
                        if (this.invertLeft) {
                            mixed = (int)(mixed - echo * this.leftGains[tap] * super.wetGain * rightCurveGain);
                        }
                        else {
                            mixed = (int)(mixed + echo * this.leftGains[tap] * super.wetGain * rightCurveGain);
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Clamps to the full signed 16-bit range, then writes the low byte first.
                final int clamped = Math.min(Math.max(mixed, -32768), 32767);
                data[pos] = (byte)clamped;
                data[pos + 1] = (byte)(clamped >>> 8);
            }
        }
        for (int tap = 0; tap < rightTaps && channels > 1; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.rightDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            // For 16-bit stereo the frame is 4 bytes and right samples sit at byte 2; e.g. 16000
            // bytes rounds down to 15998.
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != frameSize / 2) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], frameSize / 2);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            removeCount = Math.min(removeCount, this.index[tap]);
        }
        for (int pos = frameSize / 2; pos < data.length && super.channelMode != 1 && channels > 1; pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double frameTime = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(frameTime);
                    rightCurveGain = (float)super.rightCurve.valueAt(frameTime);
                }
                final short sample = (short)((data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF));
                int mixed = (int)(super.dryGain * leftCurveGain * sample);
                for (int tap = 0; tap < rightTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            this.offset[tap] = frameSize / 2;
                        }
                        final short echo = (short)((past[this.offset[tap] + 1] & 0xFF) << 8 | (past[this.offset[tap]] & 0xFF));
                        if (this.invertRight) {
                            mixed = (int)(mixed - echo * this.rightGains[tap] * super.wetGain * rightCurveGain);
                        }
                        else {
                            mixed = (int)(mixed + echo * this.rightGains[tap] * super.wetGain * rightCurveGain);
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Same clamp and write as the left pass, over the right sample.
                final int clamped = Math.min(Math.max(mixed, -32768), 32767);
                data[pos] = (byte)clamped;
                data[pos + 1] = (byte)(clamped >>> 8);
            }
        }
        // drop history buffers that no tap reads any more
        for (; removeCount > 0; --removeCount) {
            super.history.remove(0);
        }
    }
    
    /**
     * Same flow as process32 for 8-bit samples stored unsigned around a midpoint of 128, one byte
     * per sample.
     */
    @Override
    public final void process8(final AudioBuffer audioBuffer, final AudioBuffer outputBuffer, final AudioFormat audioFormat) {
        if (audioBuffer.time + audioBuffer.duration < super.startTime) {
            return;
        }
        if (super.endTime > 0.0 && audioBuffer.time > super.endTime) {
            return;
        }
        int leftCount = 0;
        float leftLevel;
        for (leftLevel = this.leftDecay; leftLevel > 0.05 && leftCount < this.tapCount; ++leftCount, leftLevel *= this.leftDecay) {}
        final int leftTaps = Math.min(leftCount, this.tapCount);
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.leftGains[tap] = (float)Math.pow(this.leftDecay, tap + 1);
        }
        int rightCount = 0;
        float rightLevel;
        for (rightLevel = this.rightDecay; rightLevel > 0.05 && rightCount < this.tapCount; ++rightCount, rightLevel *= this.rightDecay) {}
        final int rightTaps = Math.min(rightCount, this.tapCount);
        for (int tap = 0; tap < rightTaps; ++tap) {
            this.rightGains[tap] = (float)Math.pow(this.rightDecay, tap + 1);
        }
        final int frameSize = audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8;
        final int channels = audioFormat.getChannels();
        float leftCurveGain = 1.0f;
        float rightCurveGain = 1.0f;
        final float sampleRate = audioFormat.getSampleRate();
        final byte[] copy = new byte[audioBuffer.length];
        System.arraycopy(audioBuffer.data, 0, copy, 0, audioBuffer.length);
        super.history.add(copy);
        final byte[] data = audioBuffer.data;
        int removeCount = super.history.size() - 1;
        for (int tap = 0; tap < leftTaps; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.leftDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != 0) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], 0);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            if (tap == 0) {
                removeCount = this.index[tap];
            }
            else {
                removeCount = Math.min(removeCount, this.index[tap]);
            }
        }
        for (int pos = 0; pos < data.length && (super.channelMode != 2 || channels == 1); pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double time = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(time);
                    rightCurveGain = (float)super.rightCurve.valueAt(time);
                }
                // Converts to signed: byte 0x80 is 0, 0x00 is −128 and 0xFF is 127.
                final int sample = (data[pos] & 0xFF) - 128;
                int mixed = (int)(super.dryGain * leftCurveGain * sample);
                for (int tap = 0; tap < leftTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            this.offset[tap] = 0;
                        }
                        // Echo bytes from the dry copy are converted the same way.
                        final int echo = (past[this.offset[tap]] & 0xFF) - 128;
                        if (this.invertLeft) {
                            mixed = (int)(mixed - echo * this.leftGains[tap] * super.wetGain * rightCurveGain);
                        }
                        else {
                            mixed = (int)(mixed + echo * this.leftGains[tap] * super.wetGain * rightCurveGain);
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Clamps to −128..127 and adds 128 back before storing; a mix of 150 is stored as
                // 127 + 128 = 255.
                data[pos] = (byte)(Math.min(Math.max(mixed, -128), 127) + 128);
            }
        }
        for (int tap = 0; tap < rightTaps && channels > 1; ++tap) {
            this.index[tap] = super.history.size() - 1;
            this.offset[tap] = (int)(this.rightDelay * (tap + 1) * audioFormat.getSampleRate() * frameSize);
            // For 8-bit stereo the frame is 2 bytes, so frameSize / 2 is 1 and right samples are
            // the odd bytes.
            while (this.offset[tap] > 0 && this.offset[tap] % frameSize != frameSize / 2) {
                --this.offset[tap];
            }
            this.offset[tap] = Math.max(this.offset[tap], frameSize / 2);
            this.offset[tap] = -this.offset[tap];
            while (this.offset[tap] < 0) {
                this.offset[tap] += audioBuffer.length;
                --this.index[tap];
            }
            // Right taps are folded into removeCount as in process32.
            removeCount = Math.min(removeCount, this.index[tap]);
        }
        for (int pos = frameSize / 2; pos < data.length && super.channelMode != 1 && channels > 1; pos += frameSize) {
            if (audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) >= super.startTime && (super.endTime < 0.0 || audioBuffer.time + (double)pos / (audioFormat.getSampleRate() * frameSize) <= super.endTime)) {
                final double frameTime = audioBuffer.time + (double)pos / (frameSize * sampleRate);
                if (super.useCurves) {
                    leftCurveGain = (float)super.leftCurve.valueAt(frameTime);
                    rightCurveGain = (float)super.rightCurve.valueAt(frameTime);
                }
                final int sample = (data[pos] & 0xFF) - 128;
                int mixed = (int)(super.dryGain * leftCurveGain * sample);
                for (int tap = 0; tap < rightTaps; ++tap) {
                    if (this.index[tap] >= 0 && !super.bypassed) {
                        byte[] past = super.history.get(this.index[tap]);
                        if (this.offset[tap] >= past.length) {
                            ++this.index[tap];
                            past = super.history.get(this.index[tap]);
                            // Restarts at byte 1, the first right sample of the newer buffer.
                            this.offset[tap] = frameSize / 2;
                        }
                        final int echo = (past[this.offset[tap]] & 0xFF) - 128;
                        if (this.invertRight) {
                            mixed = (int)(mixed - echo * this.rightGains[tap] * super.wetGain * rightCurveGain);
                        }
                        else {
                            mixed = (int)(mixed + echo * this.rightGains[tap] * super.wetGain * rightCurveGain);
                        }
                    }
                    this.offset[tap] += frameSize;
                }
                // Same clamp and midpoint offset as the left pass, over the right sample.
                data[pos] = (byte)(Math.min(Math.max(mixed, -128), 127) + 128);
            }
        }
        // drop history buffers that no tap reads any more
        for (; removeCount > 0; --removeCount) {
            super.history.remove(0);
        }
    }
}
