/*
 * Applies a separate delay to the first and second channel of interleaved PCM audio chunks, mixing
 * each sample with one taken a set time earlier from a history of unprocessed chunk copies. There
 * is one process method per sample width (32-bit float, 24-, 16- or 8-bit integer), and each
 * follows the same path: skip chunks outside the start/end window, append a copy of the chunk to
 * the shared history, turn each channel's delay into a byte offset, walk back through the history
 * to the read start, drop chunks neither channel still needs, then mix frame by frame.
 * applyParameters copies the first channel's settings onto the second. The three write/read pairs
 * each serialize the same seven fields in the same order, so each reader must stay matched to its
 * writer.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

public final class DelayEffect extends AudioEffect implements EffectProcessor {

    /**
     * Delay of the first channel in seconds; the process methods multiply it by the sample rate
     * and the frame size to get a byte offset into the history.
     */
    private float leftDelay;
    /**
     * Delay of the second channel in seconds; its byte offset is rounded down until it lands on
     * the second sample of a frame.
     */
    private float rightDelay;
    /**
     * When true, the delayed sample is subtracted from the first channel's dry sample instead of
     * added.
     */
    private boolean leftInverted = false;
    private boolean rightInverted = false;
    /**
     * Scales only the delayed term of the first channel, together with wetGain; the dry term is
     * not affected by it.
     */
    private float leftGain;
    private float rightGain;
    /**
     * Serialized as the last field by each writer and restored by each reader.
     */
    private byte mode;

    /**
     * Starts with no delay, unit gains and no inversion; autoApply is passed to the superclass
     * unchanged.
     */
    public DelayEffect(boolean autoApply) {
        super("Delay", (byte) 0, autoApply);
        this.leftDelay = 0.0f;
        this.rightDelay = 0.0f;
        this.leftGain = 1.0f;
        this.rightGain = 1.0f;
        this.mode = 0;
    }

    public final float getLeftDelay() {
        return this.leftDelay;
    }

    public final void setLeftDelay(float leftDelay) {
        this.leftDelay = leftDelay;
    }

    public final float getRightDelay() {
        return this.rightDelay;
    }

    public final void setRightDelay(float rightDelay) {
        this.rightDelay = rightDelay;
    }

    public final boolean isLeftInverted() {
        return this.leftInverted;
    }

    public final void setLeftInverted(boolean leftInverted) {
        this.leftInverted = leftInverted;
    }

    public final boolean isRightInverted() {
        return this.rightInverted;
    }

    public final void setRightInverted(boolean rightInverted) {
        this.rightInverted = rightInverted;
    }

    public final float getLeftGain() {
        return this.leftGain;
    }

    public final void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public final float getRightGain() {
        return this.rightGain;
    }

    public final void setRightGain(float rightGain) {
        this.rightGain = rightGain;
    }

    public final byte getMode() {
        return this.mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Locks the channels and copies delay, inversion and gain from the first channel to the
     * second, so both behave alike; mode is left as it is.
     */
    @Override
    public final void applyParameters() {
        super.setLockChannels(true);
        this.rightDelay = this.leftDelay;
        this.rightInverted = this.leftInverted;
        this.rightGain = this.leftGain;
    }

    /**
     * Runs the superclass reset and then, only while stale is set, copies the first channel's
     * settings over the second; readFrom clears stale when the loaded channels differ, which keeps
     * this step from overwriting them.
     */
    @Override
    public final void reset() {
        super.reset();
        if (this.stale) {
            this.applyParameters();
        }
    }

    /**
     * Writes the superclass state first, then four floats, two booleans and a byte in the order
     * readSettings reads them back; an IOException becomes a false result instead of propagating.
     */
    @Override
    public final boolean writeSettings(ObjectOutputStream out) {
        if (!super.writeSettings(out)) {
            return false;
        }
        try {
            out.writeFloat(this.leftDelay);
            out.writeFloat(this.rightDelay);
            out.writeBoolean(this.leftInverted);
            out.writeBoolean(this.rightInverted);
            out.writeFloat(this.leftGain);
            out.writeFloat(this.rightGain);
            out.writeByte(this.mode);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Writes only this class's seven fields, with no superclass state, in the same order as the
     * other writers; readFrom is its counterpart.
     */
    @Override
    public final boolean writeTo(ObjectOutputStream out) {
        try {
            out.writeFloat(this.leftDelay);
            out.writeFloat(this.rightDelay);
            out.writeBoolean(this.leftInverted);
            out.writeBoolean(this.rightInverted);
            out.writeFloat(this.leftGain);
            out.writeFloat(this.rightGain);
            out.writeByte(this.mode);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Same field layout as writeSettings, but on a DataStream; a false from the superclass stops
     * the method before any field is written.
     */
    @Override
    public final boolean write(DataStream out) {
        if (!super.write(out)) {
            return false;
        }
        try {
            out.writeFloat(this.leftDelay);
            out.writeFloat(this.rightDelay);
            out.writeBoolean(this.leftInverted);
            out.writeBoolean(this.rightInverted);
            out.writeFloat(this.leftGain);
            out.writeFloat(this.rightGain);
            out.writeByte(this.mode);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Counterpart of writeSettings; fields are assigned as they are read, so a failure partway
     * leaves the earlier ones already replaced.
     */
    @Override
    public final boolean readSettings(ObjectInputStream in) {
        if (!super.readSettings(in)) {
            return false;
        }
        try {
            this.leftDelay = in.readFloat();
            this.rightDelay = in.readFloat();
            this.leftInverted = in.readBoolean();
            this.rightInverted = in.readBoolean();
            this.leftGain = in.readFloat();
            this.rightGain = in.readFloat();
            this.mode = in.readByte();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Counterpart of writeTo, so it reads no superclass state.
     */
    @Override
    public final boolean readFrom(ObjectInputStream in) {
        try {
            this.leftDelay = in.readFloat();
            this.rightDelay = in.readFloat();
            this.leftInverted = in.readBoolean();
            this.rightInverted = in.readBoolean();
            this.leftGain = in.readFloat();
            this.rightGain = in.readFloat();
            this.mode = in.readByte();
            // Differing channel values mean the channels were set apart, so stale is cleared to
            // stop reset from copying the first channel over the second; matching values leave
            // stale as it was.
            if (this.leftDelay != this.rightDelay || this.leftInverted != this.rightInverted || this.leftGain != this.rightGain) {
                this.stale = false;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Counterpart of write; it reads the superclass state before this class's fields.
     */
    @Override
    public final boolean read(DataStream in) {
        if (!super.read(in)) {
            return false;
        }
        try {
            this.leftDelay = in.readFloat();
            this.rightDelay = in.readFloat();
            this.leftInverted = in.readBoolean();
            this.rightInverted = in.readBoolean();
            this.leftGain = in.readFloat();
            this.rightGain = in.readFloat();
            this.mode = in.readByte();
        } catch (IOException ex) {
            return false;
        }
        // The listener refreshes only after every field has been read; a failed read returns
        // before reaching this point.
        if (this.listener != null) {
            this.listener.refresh();
        }
        return true;
    }

    /**
     * Mixes 32-bit float samples, each stored as four little-endian bytes of IEEE bits, and clamps
     * every result to the range -1 to 1.
     */
    @Override
    public final void process32(AudioBuffer out, AudioBuffer in, AudioFormat format) {
        // The whole chunk ends before startTime, so it is neither mixed nor added to the history.
        if (out.time + out.duration < this.startTime) {
            return;
        }
        // An endTime of zero or less means there is no end; otherwise a chunk that starts after it
        // is skipped, also without entering the history.
        if (this.endTime > 0.0 && out.time > this.endTime) {
            return;
        }
        // Bytes per frame across all channels; for example, two 32-bit channels give 8, and every
        // read and write position moves in steps of this size.
        int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
        int numChannels = format.getChannels();
        float sr = format.getSampleRate();
        float leftGain = 1.0f;
        float rightGain = 1.0f;
        // The copy is taken before the mix writes into out.data, so delayed samples come from the
        // dry input rather than from mixed output, and one echo does not feed into a later one.
        byte[] historic = new byte[out.length];
        System.arraycopy(out.data, 0, historic, 0, out.length);
        this.history.add(historic);
        int leftIndex = this.history.size() - 1;
        // Delay in bytes is seconds times frames per second times bytes per frame, truncated; for
        // example, 0.25 s at 48000 Hz with 8-byte frames gives 96000.
        int leftOffset = (int) (this.leftDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the start of a frame
        while (leftOffset > 0 && leftOffset % frameSize != 0) {
            --leftOffset;
        }
        // Reading starts this many bytes before the first byte of the current chunk; a negative
        // offset is treated as zero.
        int leftPos = -Math.max(leftOffset, 0);
        // step back through the buffered chunks until the position lies inside one
        while (leftPos < 0) {
            // Each step assumes earlier chunks are as long as this one; for example, an offset of
            // 96000 with 4096-byte chunks ends at leftPos 2304, in the chunk 24 places back.
            leftPos += out.length;
            --leftIndex;
        }
        byte[] leftHist = null;
        // A negative index means the history does not yet reach back far enough; the channel then
        // passes through unmixed until enough chunks have built up.
        if (leftIndex >= 0) {
            leftHist = this.history.get(leftIndex);
        }
        int rightIndex = this.history.size() - 1;
        int rightOffset = (int) (this.rightDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the second channel of a frame
        while (rightOffset > 0 && rightOffset % frameSize != frameSize / 2) {
            --rightOffset;
        }
        // Taking at least frameSize/2 keeps the start negative and on a second-channel byte. For
        // example, with 8-byte frames and a three-frame delay, the offset 24 drops to 20, so reads
        // come from x-20, which is the second sample of the frame three back.
        int rightPos = -Math.max(rightOffset, frameSize / 2);
        while (rightPos < 0) {
            rightPos += out.length;
            --rightIndex;
        }
        byte[] rightHist = null;
        if (rightIndex >= 0) {
            rightHist = this.history.get(rightIndex);
        }
        byte[] bytes = out.data;
        // Drops the oldest chunks while both read points lie past them, so index 0 stays the
        // oldest chunk either channel still needs. leftHist and rightHist already hold their
        // arrays, so the removal does not disturb them. If either index is negative, nothing is
        // dropped and the history keeps growing.
        while (leftIndex > 0 && rightIndex > 0) {
            this.history.remove(0);
            --leftIndex;
            --rightIndex;
        }
        int x = 0;
        while (x < bytes.length) {
            // The window is checked per frame because a chunk can straddle startTime or endTime;
            // here a negative endTime means there is no end.
            if (out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) >= this.startTime && (this.endTime < 0.0 || out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) <= this.endTime)) {
                double currentTime = out.time + (double)x / (double)(frameSize * sr);
                // With curves, the first curve's value scales the dry term and the second curve's
                // value scales the delayed term, on both channels; these locals shadow the gain
                // fields and stay at 1 without curves.
                if (this.useCurves) {
                    leftGain = (float)this.leftCurve.valueAt(currentTime);
                    rightGain = (float)this.rightCurve.valueAt(currentTime);
                }
                // The first sample of a frame is mixed unless channelMode is 2 on multi-channel
                // audio; mono audio always takes this branch.
                if (this.channelMode != 2 || numChannels == 1) {
                    float newLeftSample;
                    int intBits = bytes[x + 3] << 24 | (bytes[x + 2] & 255) << 16 | (bytes[x + 1] & 255) << 8 | bytes[x] & 255;
                    float sample = Float.intBitsToFloat(intBits);
                    if (leftIndex >= 0 && !this.bypassed) {
                        // The read point ran past the end of its history chunk, so it moves to the
                        // start of the next one; frame alignment keeps it from landing in the
                        // middle of a sample.
                        if (leftPos >= leftHist.length) {
                            leftHist = this.history.get(++leftIndex);
                            leftPos = 0;
                        }
                        int delayedBits = leftHist[leftPos + 3] << 24 | (leftHist[leftPos + 2] & 255) << 16 | (leftHist[leftPos + 1] & 255) << 8 | leftHist[leftPos] & 255;
                        float delayedSample = Float.intBitsToFloat(delayedBits);
                        // The result is dry times dryGain times the first curve, plus or minus
                        // delayed times leftGain times wetGain times the second curve, clamped to
                        // the range -1 to 1. For example, dry 0.6 and delayed 0.8 with all gains 1
                        // give 1.4, which clamps to 1, or -0.2 when inverted.
                        newLeftSample = this.leftInverted ? Math.min(Math.max(sample * this.dryGain * leftGain - delayedSample * this.leftGain * this.wetGain * rightGain, -1.0f), 1.0f) : Math.min(Math.max(sample * this.dryGain * leftGain + delayedSample * this.leftGain * this.wetGain * rightGain, -1.0f), 1.0f);
                    } else {
                        newLeftSample = sample;
                    }
                    // The result is written back into out.data in place, low byte first.
                    int leftBits = Float.floatToIntBits(newLeftSample);
                    bytes[x] = (byte)leftBits;
                    bytes[x + 1] = (byte)(leftBits >>> 8);
                    bytes[x + 2] = (byte)(leftBits >>> 16);
                    bytes[x + 3] = (byte)(leftBits >>> 24);
                }
                // The second sample is mixed unless channelMode is 1 or the audio is mono; it
                // starts four bytes into the frame.
                if (this.channelMode != 1 && numChannels > 1) {
                    float newRightSample;
                    int intBits = bytes[x + 7] << 24 | (bytes[x + 6] & 255) << 16 | (bytes[x + 5] & 255) << 8 | bytes[x + 4] & 255;
                    float sample = Float.intBitsToFloat(intBits);
                    if (rightIndex >= 0 && !this.bypassed) {
                        // Moving to the next chunk restarts at frameSize/2, the second-channel
                        // sample of that chunk's first frame.
                        if (rightPos >= rightHist.length) {
                            rightHist = this.history.get(++rightIndex);
                            rightPos = frameSize / 2;
                        }
                        int delayedBits = rightHist[rightPos + 3] << 24 | (rightHist[rightPos + 2] & 255) << 16 | (rightHist[rightPos + 1] & 255) << 8 | rightHist[rightPos] & 255;
                        float delayedSample = Float.intBitsToFloat(delayedBits);
                        newRightSample = this.rightInverted ? Math.min(Math.max(sample * this.dryGain * leftGain - delayedSample * this.rightGain * this.wetGain * rightGain, -1.0f), 1.0f) : Math.min(Math.max(sample * this.dryGain * leftGain + delayedSample * this.rightGain * this.wetGain * rightGain, -1.0f), 1.0f);
                    } else {
                        newRightSample = sample;
                    }
                    int rightBits = Float.floatToIntBits(newRightSample);
                    bytes[x + 4] = (byte)rightBits;
                    bytes[x + 5] = (byte)(rightBits >>> 8);
                    bytes[x + 6] = (byte)(rightBits >>> 16);
                    bytes[x + 7] = (byte)(rightBits >>> 24);
                }
            }
            // Both read points advance a whole frame even for frames outside the window, so they
            // stay in step with x.
            leftPos += frameSize;
            rightPos += frameSize;
            x += frameSize;
        }
    }

    /**
     * Same path as process32, for 24-bit signed little-endian integers of three bytes each,
     * clamped to plus or minus 8388607.
     */
    @Override
    public final void process24(AudioBuffer out, AudioBuffer in, AudioFormat format) {
        if (out.time + out.duration < this.startTime) {
            return;
        }
        if (this.endTime > 0.0 && out.time > this.endTime) {
            return;
        }
        int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
        int numChannels = format.getChannels();
        float leftGain = 1.0f;
        float rightGain = 1.0f;
        float sr = format.getSampleRate();
        // The copy is taken before mixing, so the history holds dry samples here as well.
        byte[] historic = new byte[out.length];
        System.arraycopy(out.data, 0, historic, 0, out.length);
        this.history.add(historic);
        int leftIndex = this.history.size() - 1;
        int leftOffset = (int) (this.leftDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the start of a frame
        while (leftOffset > 0 && leftOffset % frameSize != 0) {
            --leftOffset;
        }
        int leftPos = -Math.max(leftOffset, 0);
        // step back through the buffered chunks until the position lies inside one
        while (leftPos < 0) {
            leftPos += out.length;
            --leftIndex;
        }
        byte[] leftHist = null;
        if (leftIndex >= 0) {
            leftHist = this.history.get(leftIndex);
        }
        int rightIndex = this.history.size() - 1;
        int rightOffset = (int) (this.rightDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the second channel of a frame
        while (rightOffset > 0 && rightOffset % frameSize != frameSize / 2) {
            --rightOffset;
        }
        int rightPos = -Math.max(rightOffset, frameSize / 2);
        while (rightPos < 0) {
            rightPos += out.length;
            --rightIndex;
        }
        byte[] rightHist = null;
        if (rightIndex >= 0) {
            rightHist = this.history.get(rightIndex);
        }
        byte[] bytes = out.data;
        // Trims the history as process32 does, leaving the oldest chunk still needed at index 0.
        while (leftIndex > 0 && rightIndex > 0) {
            this.history.remove(0);
            --leftIndex;
            --rightIndex;
        }
        int x = 0;
        while (x < bytes.length) {
            int delayedBits;
            if (out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) >= this.startTime && (this.endTime < 0.0 || out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) <= this.endTime)) {
                double currentTime = out.time + (double)x / (double)(frameSize * sr);
                if (this.useCurves) {
                    leftGain = (float)this.leftCurve.valueAt(currentTime);
                    rightGain = (float)this.rightCurve.valueAt(currentTime);
                }
                if (this.channelMode != 2 || numChannels == 1) {
                    // The three bytes fill the top 24 bits so that the arithmetic right shift
                    // sign-extends; for example, bytes 0x00, 0x00, 0x80 give 0x80000000, which
                    // shifts to -8388608.
                    int intBits = bytes[x + 2] << 24 | (bytes[x + 1] & 255) << 16 | (bytes[x] & 255) << 8;
                    intBits >>= 8;
                    if (leftIndex >= 0 && !this.bypassed) {
                        if (leftPos >= leftHist.length) {
                            leftHist = this.history.get(++leftIndex);
                            leftPos = 0;
                        }
                        delayedBits = leftHist[leftPos + 2] << 24 | (leftHist[leftPos + 1] & 255) << 16 | (leftHist[leftPos] & 255) << 8;
                        delayedBits >>= 8;
                        // The mix is done in float and cast back to int after clamping; for
                        // example, 6000000 plus 4000000 gives 8388607.
                        intBits = this.leftInverted ? (int)Math.min(Math.max((float)intBits * this.dryGain * leftGain - (float)delayedBits * this.leftGain * this.wetGain * rightGain, -8388607.0f), 8388607.0f) : (int)Math.min(Math.max((float)intBits * this.dryGain * leftGain + (float)delayedBits * this.leftGain * this.wetGain * rightGain, -8388607.0f), 8388607.0f);
                    }
                    // Only the low three bytes are stored, and both a clamped result and a
                    // passed-through sample fit in 24 bits.
                    bytes[x] = (byte)intBits;
                    bytes[x + 1] = (byte)(intBits >>> 8);
                    bytes[x + 2] = (byte)(intBits >>> 16);
                }
                if (this.channelMode != 1 && numChannels > 1) {
                    // The second sample starts three bytes into the frame, as in a two-channel
                    // layout with 6-byte frames.
                    int intBits = bytes[x + 5] << 24 | (bytes[x + 4] & 255) << 16 | (bytes[x + 3] & 255) << 8;
                    intBits >>= 8;
                    if (rightIndex >= 0 && !this.bypassed) {
                        if (rightPos >= rightHist.length) {
                            rightHist = this.history.get(++rightIndex);
                            // Restarts on the second-channel sample of the next chunk's first
                            // frame.
                            rightPos = frameSize / 2;
                        }
                        delayedBits = rightHist[rightPos + 2] << 24 | (rightHist[rightPos + 1] & 255) << 16 | (rightHist[rightPos] & 255) << 8;
                        delayedBits >>= 8;
                        intBits = this.rightInverted ? (int)Math.min(Math.max((float)intBits * this.dryGain * leftGain - (float)delayedBits * this.rightGain * this.wetGain * rightGain, -8388607.0f), 8388607.0f) : (int)Math.min(Math.max((float)intBits * this.dryGain * leftGain + (float)delayedBits * this.rightGain * this.wetGain * rightGain, -8388607.0f), 8388607.0f);
                    }
                    bytes[x + 3] = (byte)intBits;
                    bytes[x + 4] = (byte)(intBits >>> 8);
                    bytes[x + 5] = (byte)(intBits >>> 16);
                }
            }
            // Advancing by a whole frame keeps both read points on the same channel byte within
            // each frame.
            leftPos += frameSize;
            rightPos += frameSize;
            x += frameSize;
        }
    }

    /**
     * Same path as process32, for 16-bit signed little-endian samples clamped to the short range
     * of -32768 to 32767.
     */
    @Override
    public final void process16(AudioBuffer out, AudioBuffer in, AudioFormat format) {
        if (out.time + out.duration < this.startTime) {
            return;
        }
        if (this.endTime > 0.0 && out.time > this.endTime) {
            return;
        }
        int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
        int numChannels = format.getChannels();
        float leftGain = 1.0f;
        float rightGain = 1.0f;
        float sr = format.getSampleRate();
        byte[] historic = new byte[out.length];
        System.arraycopy(out.data, 0, historic, 0, out.length);
        // The dry copy must join the history before the read points are computed, because a short
        // delay reads from this very chunk.
        this.history.add(historic);
        int leftIndex = this.history.size() - 1;
        int leftOffset = (int) (this.leftDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the start of a frame
        while (leftOffset > 0 && leftOffset % frameSize != 0) {
            --leftOffset;
        }
        int leftPos = -Math.max(leftOffset, 0);
        // step back through the buffered chunks until the position lies inside one
        while (leftPos < 0) {
            leftPos += out.length;
            --leftIndex;
        }
        byte[] leftHist = null;
        if (leftIndex >= 0) {
            leftHist = this.history.get(leftIndex);
        }
        int rightIndex = this.history.size() - 1;
        int rightOffset = (int) (this.rightDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the second channel of a frame
        while (rightOffset > 0 && rightOffset % frameSize != frameSize / 2) {
            --rightOffset;
        }
        int rightPos = -Math.max(rightOffset, frameSize / 2);
        while (rightPos < 0) {
            rightPos += out.length;
            --rightIndex;
        }
        byte[] rightHist = null;
        if (rightIndex >= 0) {
            rightHist = this.history.get(rightIndex);
        }
        byte[] bytes = out.data;
        // Trims the history as the other widths do; chunks still needed by either channel are
        // kept.
        while (leftIndex > 0 && rightIndex > 0) {
            this.history.remove(0);
            --leftIndex;
            --rightIndex;
        }
        int x = 0;
        while (x < bytes.length) {
            int delayedBits;
            short shortBits;
            if (out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) >= this.startTime && (this.endTime < 0.0 || out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) <= this.endTime)) {
                double currentTime = out.time + (double)x / (double)(frameSize * sr);
                if (this.useCurves) {
                    leftGain = (float)this.leftCurve.valueAt(currentTime);
                    rightGain = (float)this.rightCurve.valueAt(currentTime);
                }
                if (this.channelMode != 2 || numChannels == 1) {
                    // The cast to short sign-extends the two bytes; for example, 0xFF, 0xFF gives
                    // -1.
                    shortBits = (short)(bytes[x + 1] << 8 | bytes[x] & 255);
                    if (leftIndex >= 0 && !this.bypassed) {
                        if (leftPos >= leftHist.length) {
                            leftHist = this.history.get(++leftIndex);
                            leftPos = 0;
                        }
                        delayedBits = (short)(leftHist[leftPos + 1] << 8 | leftHist[leftPos] & 255);
                        // For example, dry 20000 and delayed 20000 with all gains 1 give 40000,
                        // which clamps to 32767, or 0 when inverted.
                        shortBits = this.leftInverted ? (short)Math.min(Math.max((float)shortBits * this.dryGain * leftGain - (float)delayedBits * this.leftGain * this.wetGain * rightGain, -32768.0f), 32767.0f) : (short)Math.min(Math.max((float)shortBits * this.dryGain * leftGain + (float)delayedBits * this.leftGain * this.wetGain * rightGain, -32768.0f), 32767.0f);
                    }
                    bytes[x] = (byte)shortBits;
                    bytes[x + 1] = (byte)(shortBits >>> 8);
                }
                if (this.channelMode != 1 && numChannels > 1) {
                    // The second sample sits at bytes 2 and 3 of the frame.
                    shortBits = (short)(bytes[x + 3] << 8 | bytes[x + 2] & 255);
                    if (rightIndex >= 0 && !this.bypassed) {
                        if (rightPos >= rightHist.length) {
                            rightHist = this.history.get(++rightIndex);
                            rightPos = frameSize / 2;
                        }
                        delayedBits = (short)(rightHist[rightPos + 1] << 8 | rightHist[rightPos] & 255);
                        shortBits = this.rightInverted ? (short)Math.min(Math.max((float)shortBits * this.dryGain * leftGain - (float)delayedBits * this.rightGain * this.wetGain * rightGain, -32768.0f), 32767.0f) : (short)Math.min(Math.max((float)shortBits * this.dryGain * leftGain + (float)delayedBits * this.rightGain * this.wetGain * rightGain, -32768.0f), 32767.0f);
                    }
                    bytes[x + 2] = (byte)shortBits;
                    bytes[x + 3] = (byte)(shortBits >>> 8);
                }
            }
            // The read points move with x so that each one stays a fixed number of bytes behind
            // it.
            leftPos += frameSize;
            rightPos += frameSize;
            x += frameSize;
        }
    }

    /**
     * Same path as process32, for 8-bit unsigned samples centred on 128: each byte is shifted into
     * -128 to 127 for mixing and shifted back when written.
     */
    @Override
    public final void process8(AudioBuffer out, AudioBuffer in, AudioFormat format) {
        if (out.time + out.duration < this.startTime) {
            return;
        }
        if (this.endTime > 0.0 && out.time > this.endTime) {
            return;
        }
        int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
        int numChannels = format.getChannels();
        float leftGain = 1.0f;
        float rightGain = 1.0f;
        float sr = format.getSampleRate();
        byte[] historic = new byte[out.length];
        System.arraycopy(out.data, 0, historic, 0, out.length);
        // The unprocessed copy is added before mixing, as in the other widths.
        this.history.add(historic);
        int leftIndex = this.history.size() - 1;
        int leftOffset = (int) (this.leftDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the start of a frame
        while (leftOffset > 0 && leftOffset % frameSize != 0) {
            --leftOffset;
        }
        int leftPos = -Math.max(leftOffset, 0);
        // step back through the buffered chunks until the position lies inside one
        while (leftPos < 0) {
            leftPos += out.length;
            --leftIndex;
        }
        byte[] leftHist = null;
        if (leftIndex >= 0) {
            leftHist = this.history.get(leftIndex);
        }
        int rightIndex = this.history.size() - 1;
        int rightOffset = (int) (this.rightDelay * format.getSampleRate() * (float) frameSize);
        // align the delay to the second channel of a frame
        while (rightOffset > 0 && rightOffset % frameSize != frameSize / 2) {
            --rightOffset;
        }
        int rightPos = -Math.max(rightOffset, frameSize / 2);
        while (rightPos < 0) {
            rightPos += out.length;
            --rightIndex;
        }
        byte[] rightHist = null;
        if (rightIndex >= 0) {
            rightHist = this.history.get(rightIndex);
        }
        byte[] bytes = out.data;
        // Trims the history while both channels have moved past its oldest chunk.
        while (leftIndex > 0 && rightIndex > 0) {
            this.history.remove(0);
            --leftIndex;
            --rightIndex;
        }
        int x = 0;
        while (x < bytes.length) {
            int delayedBits;
            int byteBits;
            if (out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) >= this.startTime && (this.endTime < 0.0 || out.time + (double)x / (double)(format.getSampleRate() * (float)frameSize) <= this.endTime)) {
                double currentTime = out.time + (double)x / (double)(frameSize * sr);
                if (this.useCurves) {
                    leftGain = (float)this.leftCurve.valueAt(currentTime);
                    rightGain = (float)this.rightCurve.valueAt(currentTime);
                }
                if (this.channelMode != 2 || numChannels == 1) {
                    // For example, byte 200 becomes 72 and byte 0 becomes -128.
                    byteBits = bytes[x] & 255;
                    byteBits -= 128;
                    if (leftIndex >= 0 && !this.bypassed) {
                        if (leftPos >= leftHist.length) {
                            leftHist = this.history.get(++leftIndex);
                            leftPos = 0;
                        }
                        delayedBits = (leftHist[leftPos] & 255) - 128;
                        // For example, 100 plus 60 with gains of 1 clamps to 127, which is stored
                        // as 255.
                        byteBits = this.leftInverted ? (int)Math.min(Math.max((float)byteBits * this.dryGain * leftGain - (float)delayedBits * this.leftGain * this.wetGain * rightGain, -128.0f), 127.0f) : (int)Math.min(Math.max((float)byteBits * this.dryGain * leftGain + (float)delayedBits * this.leftGain * this.wetGain * rightGain, -128.0f), 127.0f);
                    }
                    bytes[x] = (byte)(byteBits + 128);
                }
                if (this.channelMode != 1 && numChannels > 1) {
                    // The second sample is the next byte of the frame.
                    byteBits = bytes[x + 1] & 255;
                    byteBits -= 128;
                    if (rightIndex >= 0 && !this.bypassed) {
                        if (rightPos >= rightHist.length) {
                            rightHist = this.history.get(++rightIndex);
                            rightPos = frameSize / 2;
                        }
                        delayedBits = (rightHist[rightPos] & 255) - 128;
                        byteBits = this.rightInverted ? (int)Math.min(Math.max((float)byteBits * this.dryGain * leftGain - (float)delayedBits * this.rightGain * this.wetGain * rightGain, -128.0f), 127.0f) : (int)Math.min(Math.max((float)byteBits * this.dryGain * leftGain + (float)delayedBits * this.rightGain * this.wetGain * rightGain, -128.0f), 127.0f);
                    }
                    bytes[x + 1] = (byte)(byteBits + 128);
                }
            }
            // Positions advance a whole frame, which is two bytes for stereo.
            leftPos += frameSize;
            rightPos += frameSize;
            x += frameSize;
        }
    }
}
