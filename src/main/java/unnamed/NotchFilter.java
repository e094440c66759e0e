/*
 * Convolves interleaved PCM audio in place with an FIR kernel that designKernel builds from a
 * centre frequency, a bandwidth and a detune value, for unsigned 8-bit, signed 16- and 24-bit and
 * 32-bit float samples. Each processN call redesigns the kernel when kernelReady is false and
 * appends a copy of the incoming buffer to the inherited history list. It then walks back one
 * kernel length to find where the convolution window starts and drops older buffers. Results are
 * written half a kernel later in the stream, and the part that falls past the buffer's end is held
 * in overlap and emitted at the start of the next call. The three parameters are saved and
 * restored in matching order by paired write and read methods, while kernel, kernelReady and
 * overlap are transient and rebuilt by designKernel. Only the first two channel samples of each
 * frame are read and written.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

public final class NotchFilter extends AudioEffect implements EffectProcessor {
    /**
     * In Hz, like bandwidth and detune; all three are only read by designKernel, so a change takes
     * effect once kernelReady has been cleared.
     */
    private float centerFrequency;
    /**
     * Sets both the width of the band and the kernel length, which grows as 4 * sampleRate /
     * bandwidth, so a narrower band costs more taps per output sample.
     */
    private float bandwidth;
    /**
     * Widens the band: designKernel subtracts half of it from the lower edge and adds half to the
     * upper edge.
     */
    private float detune;
    /**
     * FIR taps; the 2000-entry array from the constructor is replaced by designKernel whenever the
     * designed length differs, and the field is null after deserialization until designKernel
     * runs.
     */
    private transient float[] kernel = null;
    /**
     * False after construction, deserialization, reset and resetKernel; each process method checks
     * it first and redesigns before kernel or overlap is used.
     */
    private transient boolean kernelReady = false;
    /**
     * Holds the encoded results of the last (kernel.length - 1) / 2 frames, whose output positions
     * fall past the end of the current buffer; they are copied into the start of the next buffer.
     * Null until designKernel first runs.
     */
    private transient byte[] overlap = null;

    /**
     * Only the three parameters get their defaults here; kernelReady stays false, so the first
     * process call sizes the kernel and allocates overlap.
     */
    public NotchFilter(boolean active) {
        super("Notch filter", (byte)8, active);
        centerFrequency = 50;
        bandwidth = 400;
        detune = 0;
        kernel = new float[2000];
    }
    public final float getCenterFrequency() {
        return centerFrequency;
    }
    /**
     * Stores the value only; the kernel keeps its old taps until resetKernel or reset clears
     * kernelReady.
     */
    public final void setCenterFrequency(float f) {
        centerFrequency = f;
    }
    public final float getBandwidth() {
        return bandwidth;
    }
    public final void setBandwidth(float val) {
        bandwidth = val;
    }
    public final float getDetune() {
        return detune;
    }
    public final void setDetune(float val) {
        detune = val;
    }
    /**
     * The redesign happens on the next process call, which also reallocates overlap, so any
     * carried-over tail is replaced by silence.
     */
    public final void resetKernel() {
        kernelReady = false;
    }

    @Override
    public final void applyParameters() {
        super.setLockChannels(true);
    }

    @Override
    public final boolean writeSettings(ObjectOutputStream oos) {
        // The inherited settings go first, and nothing more is written if they fail; readSettings
        // reads in exactly this order, so the three floats must stay in this sequence.
        if(!super.writeSettings(oos))
            return false;
        try {
            oos.writeFloat(centerFrequency);
            oos.writeFloat(bandwidth);
            oos.writeFloat(detune);
        }
        catch(IOException e) {
            return false;
        }
        return true;
    }
    @Override
    public final boolean writeTo(ObjectOutputStream oos) {
        // Unlike writeSettings, this writes only the three floats without the inherited part;
        // readFrom reads the same three in the same order.
        try {
            oos.writeFloat(centerFrequency);
            oos.writeFloat(bandwidth);
            oos.writeFloat(detune);
        }
        catch(IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean write(DataStream ds) {
        // Same layout as writeSettings but on a DataStream; read(DataStream) mirrors it field for
        // field.
        if(!super.write(ds))
            return false;
        try {
            ds.writeFloat(centerFrequency);
            ds.writeFloat(bandwidth);
            ds.writeFloat(detune);
        }
        catch(IOException e) {
            return false;
        }
        return true;
    }
    @Override
    public final boolean readSettings(ObjectInputStream ois) {
        // Each float is assigned as soon as it is read, so a failure part way through returns
        // false with the earlier fields already overwritten.
        if(!super.readSettings(ois))
            return false;
        try {
            centerFrequency = ois.readFloat();
            bandwidth = ois.readFloat();
            detune = ois.readFloat();
        }
        catch(IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean readFrom(ObjectInputStream ois) {
        try {
            centerFrequency = ois.readFloat();
            bandwidth = ois.readFloat();
            detune = ois.readFloat();
        }
        catch(IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean read(DataStream ds) {
        // This is the only reader that calls listener.refresh, and only after all three floats
        // were read; on an IOException it returns false without refreshing.
        if(!super.read(ds))
            return false;
        try {
            centerFrequency = ds.readFloat();
            bandwidth = ds.readFloat();
            detune = ds.readFloat();
        }
        catch(IOException e) {
            return false;
        }
        if(listener != null)
            listener.refresh();
        return true;
    }

    @Override
    public final void reset() {
        // Clearing kernelReady after the inherited reset makes the next process call rebuild
        // kernel and overlap, so the carried tail restarts as silence.
        super.reset();
        kernelReady = false;
    }
    @Override
    public final void process32(AudioBuffer ab, AudioBuffer ab2, AudioFormat audioFormat) {
        // The kernel is designed before the time and bypass checks, so even a skipped buffer
        // leaves a kernel and overlap sized for this format.
        if(!kernelReady)
            designKernel(audioFormat);
        // Skips buffers that end before startTime or, when endTime is positive, start after it;
        // like bypassed buffers, these are neither filtered nor added to history.
        if(ab.time + ab.duration < startTime)
            return;
        if(endTime > 0 && ab.time > endTime)
            return;
        if(bypassed)
            return;
        // Bytes per frame; for 32-bit stereo 32 * 2 / 8 = 8, which is why the second channel sits
        // at offsets 4..7.
        int fs = audioFormat.getSampleSizeInBits() * audioFormat.getChannels() / 8;
        int channels = audioFormat.getChannels();
        // A copy goes into history because the loop below overwrites ab.data in place, while later
        // frames still need the unfiltered input for their sums.
        byte[] in = new byte[ab.length];
        System.arraycopy(ab.data, 0, in, 0, ab.length);
        history.add(in);
        int i = history.size() - 1;
        int div = kernel.length;
        // step back one kernel length into the buffered history
        int j = -div * fs;
        byte[] data = null;
        // Each pass moves one whole buffer back; with 441 taps, fs 8 and 4096-byte buffers, j
        // starts at -3528 and one pass leaves j = 568 in the previous buffer. This assumes every
        // buffer in history is ab.length bytes long; if history is too short, i ends negative and
        // data stays null.
        while(j < 0) {
            j += ab.length;
            i--;
        }
        if(i >= 0)
            data = history.get(i);
        byte[] abuf = ab.data;
        // Drops history older than the one the window starts in, so the list keeps only what one
        // kernel length needs.
        for(;i>0;i--){
            // Removing i entries from the front makes the window's buffer index 0, and the loop
            // leaves i at 0 to match; a negative i removes nothing.
            history.remove(0);
        }
        // a is a byte offset that steps one frame at a time; j advances with it on every frame, so
        // the window slides by one frame per output frame.
        for(int a = 0; a < abuf.length;a+=fs) {
            // Frame time is ab.time plus a / (sampleRate * fs) seconds, and a negative endTime
            // means no end; frames outside the range produce no result of their own.
            if(ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) >= startTime
                    && (endTime < 0 || ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) <= endTime)) {
                // Moves the window start into the next history buffer once it runs past the end of
                // the current one; while i is still negative, data stays null.
                if(j >= ab.length) {
                    i++;
                    if(i >= 0)
                        data = history.get(i);
                    j = 0;
                }
                // The inner loop works on copies so that the window start (i, j, data) moves only
                // one frame per output frame.
                int i2 = i;
                int j2 = j;
                byte[] data2 = data;
                float s = 0;
                float sr = 0;
                // Sums kernel.length consecutive frames; when every frame is in range, the window
                // for offset a covers the kernel.length frames that end just before frame a of the
                // current buffer.
                for(int b = 0; b < kernel.length; b++, j2+=fs) {
                    if(j2 >= ab.length) {
                        i2++;
                        if(i2 >= 0)
                            data2 = history.get(i2);
                        j2 = 0;
                    }
                    // With i negative there is not yet a full kernel length of history, so nothing
                    // is added and s and sr stay 0, which encodes as silence.
                    if(i >= 0 && !bypassed) {
                        // Rebuilds a little-endian IEEE 754 float from four bytes for the first
                        // channel; the second channel's float follows at offsets 4..7.
                        s += Float.intBitsToFloat(((data2[j2 + 3] & 0xff) << 24) + ((data2[j2 + 2] & 0xff) << 16)
                              + ((data2[j2 + 1] & 0xff) << 8) + (data2[j2] & 0xff)) * kernel[b];
                        if(channels > 1) {
                            sr += Float.intBitsToFloat(((data2[j2 + 7] & 0xff) << 24) + ((data2[j2 + 6] & 0xff) << 16)
                                  + ((data2[j2 + 5] & 0xff) << 8) + (data2[j2 + 4] & 0xff)) * kernel[b];
                        }
                    }
                }
                // Float samples are limited to the full-scale range -1..1 before encoding.
                float s2 = Math.max(Math.min(s, 1.0f), -1.f);
                float s2r = Math.max(Math.min(sr, 1.0f), -1.f);
                // output is delayed by half a kernel; the tail is carried over in overlap
                if(a < overlap.length) {
                    // This frame slot holds the tail saved by the previous call, so it is copied
                    // out of overlap before this frame's own result is placed overlap.length bytes
                    // further on. channelMode 1 writes only the first channel, 2 only the second,
                    // and any other value both; mono input always writes its single channel.
                    if(channelMode != 2 || channels == 1) {
                        abuf[a] = overlap[a];
                        abuf[a + 1] = overlap[a + 1];
                        abuf[a + 2] = overlap[a + 2];
                        abuf[a + 3] = overlap[a + 3];
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 4] = overlap[a + 4];
                        abuf[a + 5] = overlap[a + 5];
                        abuf[a + 6] = overlap[a + 6];
                        abuf[a + 7] = overlap[a + 7];
                    }
                    // When the buffer is shorter than overlap, even this result lands past the end
                    // and goes into overlap instead.
                    if(a + overlap.length < abuf.length) {
                        if(channelMode != 2 || channels == 1) {
                            int val = Float.floatToIntBits(s2);
                            abuf[a + overlap.length] = (byte)val;
                            abuf[a + 1 + overlap.length] = (byte)(val >>> 8);
                            abuf[a + 2 + overlap.length] = (byte)(val >>> 16);
                            abuf[a + 3 + overlap.length] = (byte)(val >>> 24);
                        }
                        if(channelMode != 1 && channels > 1) {
                            int val = Float.floatToIntBits(s2r);
                            abuf[a + 4 + overlap.length] = (byte)val;
                            abuf[a + 5 + overlap.length] = (byte)(val >>> 8);
                            abuf[a + 6 + overlap.length] = (byte)(val >>> 16);
                            abuf[a + 7 + overlap.length] = (byte)(val >>> 24);
                        }
                    } else {
                        // a - abuf.length + overlap.length maps the out-of-buffer target a +
                        // overlap.length back into overlap, counting from 0; with a 4096-byte
                        // buffer and a 1760-byte overlap, a = 2336 stores at overlap[0].
                        int val = Float.floatToIntBits(s2);
                        overlap[a - abuf.length + overlap.length] = (byte)val;
                        overlap[a - abuf.length + overlap.length + 1] = (byte)(val >>> 8);
                        overlap[a - abuf.length + overlap.length + 2] = (byte)(val >>> 16);
                        overlap[a - abuf.length + overlap.length + 3] = (byte)(val >>> 24);
                        if(channels > 1) {
                            int val2 = Float.floatToIntBits(s2r);
                            overlap[a - abuf.length + overlap.length + 4] = (byte)val2;
                            overlap[a - abuf.length + overlap.length + 5] = (byte)(val2 >>> 8);
                            overlap[a - abuf.length + overlap.length + 6] = (byte)(val2 >>> 16);
                            overlap[a - abuf.length + overlap.length + 7] = (byte)(val2 >>> 24);
                        }
                    }
                } else if(a < abuf.length - overlap.length) {
                    // Middle of the buffer: the result goes straight to a + overlap.length, which
                    // is still inside abuf.
                    if(channelMode != 2 || channels == 1) {
                        int val = Float.floatToIntBits(s2);
                        abuf[a + overlap.length] = (byte)val;
                        abuf[a + 1 + overlap.length] = (byte)(val >>> 8);
                        abuf[a + 2 + overlap.length] = (byte)(val >>> 16);
                        abuf[a + 3 + overlap.length] = (byte)(val >>> 24);
                    }
                    if(channelMode != 1 && channels > 1) {
                        int val = Float.floatToIntBits(s2r);
                        abuf[a + 4 + overlap.length] = (byte)val;
                        abuf[a + 5 + overlap.length] = (byte)(val >>> 8);
                        abuf[a + 6 + overlap.length] = (byte)(val >>> 16);
                        abuf[a + 7 + overlap.length] = (byte)(val >>> 24);
                    }
                } else {
                    // The last overlap.length bytes of frames have results that belong to the next
                    // buffer, so both channels are kept in overlap whatever channelMode is.
                    int val = Float.floatToIntBits(s2);
                    overlap[a - abuf.length + overlap.length] = (byte)val;
                    overlap[a - abuf.length + overlap.length + 1] = (byte)(val >>> 8);
                    overlap[a - abuf.length + overlap.length + 2] = (byte)(val >>> 16);
                    overlap[a - abuf.length + overlap.length + 3] = (byte)(val >>> 24);
                    if(channels > 1) {
                        int val2 = Float.floatToIntBits(s2r);
                        overlap[a - abuf.length + overlap.length + 4] = (byte)val2;
                        overlap[a - abuf.length + overlap.length + 5] = (byte)(val2 >>> 8);
                        overlap[a - abuf.length + overlap.length + 6] = (byte)(val2 >>> 16);
                        overlap[a - abuf.length + overlap.length + 7] = (byte)(val2 >>> 24);
                    }
                }
            }
            // Advances on every frame, including frames outside the time range.
            j += fs;
        }
    }
    @Override
    public final void process24(AudioBuffer ab, AudioBuffer ab2, AudioFormat audioFormat)  {
        // Same flow as process32, with 3-byte little-endian signed samples.
        if(!kernelReady)
            designKernel(audioFormat);
        if(ab.time + ab.duration < startTime)
            return;
        if(endTime > 0 && ab.time > endTime)
            return;
        if(bypassed)
            return;
        int fs = audioFormat.getSampleSizeInBits() * audioFormat.getChannels() / 8;
        int channels = audioFormat.getChannels();
        byte[] in = new byte[ab.length];
        System.arraycopy(ab.data, 0, in, 0, ab.length);
        history.add(in);
        int i = history.size() - 1;
        int div = kernel.length;
        int j = -div * fs;
        byte[] data = null;
        while(j < 0) {
            j += ab.length;
            i--;
        }
        if(i >= 0)
            data = history.get(i);
        byte[] abuf = ab.data;
        for(;i>0;i--){
            history.remove(0);
        }
        for(int a = 0; a < abuf.length;a+=fs) {
            if(ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) >= startTime
                    && (endTime < 0 || ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) <= endTime)) {
                if(j >= ab.length) {
                    i++;
                    if(i >= 0)
                        data = history.get(i);
                    j = 0;
                }
                int i2 = i;
                int j2 = j;
                byte[] data2 = data;
                float s = 0;
                float sr = 0;
                for(int b = 0; b < kernel.length; b++, j2+=fs) {
                    if(j2 >= ab.length) {
                        i2++;
                        if(i2 >= 0)
                            data2 = history.get(i2);
                        j2 = 0;
                    }
                    if(i >= 0 && !bypassed) {
                        // Places the three bytes in the top of an int and shifts right
                        // arithmetically by 8 to sign-extend; bytes 00 00 80 give 0x80000000 >> 8
                        // = -8388608.
                        s += (((data2[j2 + 2] & 0xff) << 24) + ((data2[j2 + 1] & 0xff) << 16)
                              + ((data2[j2] & 0xff) << 8) >> 8) * kernel[b];
                        if(channels > 1) {
                            sr += (((data2[j2 + 5] & 0xff) << 24) + ((data2[j2 + 4] & 0xff) << 16)
                                  + ((data2[j2 + 3] & 0xff) << 8) >> 8) * kernel[b];
                        }
                    }
                }
                // The clamp is symmetric at 8388607, so the most negative 24-bit value is never
                // produced.
                float s2 = Math.max(Math.min(s, 8388607.f), -8388607.f);
                float s2r = Math.max(Math.min(sr, 8388607.f), -8388607.f);
                if(a < overlap.length) {
                    if(channelMode != 2 || channels == 1) {
                        abuf[a] = overlap[a];
                        abuf[a + 1] = overlap[a + 1];
                        abuf[a + 2] = overlap[a + 2];
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 3] = overlap[a + 3];
                        abuf[a + 4] = overlap[a + 4];
                        abuf[a + 5] = overlap[a + 5];
                    }
                    if(a + overlap.length < abuf.length) {
                        if(channelMode != 2 || channels == 1) {
                            // The (int) cast truncates toward zero, and the low three bytes of
                            // that int are written little-endian.
                            abuf[a + overlap.length] = (byte)((int)s2);
                            abuf[a + 1 + overlap.length] = (byte)(((int)s2) >>> 8);
                            abuf[a + 2 + overlap.length] = (byte)(((int)s2) >>> 16);
                        }
                        if(channelMode != 1 && channels > 1) {
                            abuf[a + 3 + overlap.length] = (byte)((int)s2r);
                            abuf[a + 4 + overlap.length] = (byte)(((int)s2r) >>> 8);
                            abuf[a + 5 + overlap.length] = (byte)(((int)s2r) >>> 16);
                        }
                    } else {
                        overlap[a - abuf.length + overlap.length] = (byte)((int)s2);
                        overlap[a - abuf.length + overlap.length + 1] = (byte)(((int)s2) >>> 8);
                        overlap[a - abuf.length + overlap.length + 2] = (byte)(((int)s2) >>> 16);
                        if(channels > 1) {
                            overlap[a - abuf.length + overlap.length + 3] = (byte)((int)s2r);
                            overlap[a - abuf.length + overlap.length + 4] = (byte)(((int)s2r) >>> 8);
                            overlap[a - abuf.length + overlap.length + 5] = (byte)(((int)s2r) >>> 16);
                        }
                    }
                } else if(a < abuf.length - overlap.length) {
                    if(channelMode != 2 || channels == 1) {
                        abuf[a + overlap.length] = (byte)((int)s2);
                        abuf[a + 1 + overlap.length] = (byte)(((int)s2) >>> 8);
                        abuf[a + 2 + overlap.length] = (byte)(((int)s2) >>> 16);
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 3 + overlap.length] = (byte)((int)s2r);
                        abuf[a + 4 + overlap.length] = (byte)(((int)s2r) >>> 8);
                        abuf[a + 5 + overlap.length] = (byte)(((int)s2r) >>> 16);
                    }
                } else {
                    // Same tail storage as in process32, three bytes per channel.
                    overlap[a - abuf.length + overlap.length] = (byte)((int)s2);
                    overlap[a - abuf.length + overlap.length + 1] = (byte)(((int)s2) >>> 8);
                    overlap[a - abuf.length + overlap.length + 2] = (byte)(((int)s2) >>> 16);
                    if(channels > 1) {
                        overlap[a - abuf.length + overlap.length + 3] = (byte)((int)s2r);
                        overlap[a - abuf.length + overlap.length + 4] = (byte)(((int)s2r) >>> 8);
                        overlap[a - abuf.length + overlap.length + 5] = (byte)(((int)s2r) >>> 16);
                    }
                }
            }
            j += fs;
        }
    }
    @Override
    public final void process16(AudioBuffer ab, AudioBuffer ab2, AudioFormat audioFormat) {
        // Same flow as process32, with 2-byte little-endian signed samples.
        if(!kernelReady)
            designKernel(audioFormat);
        if(ab.time + ab.duration < startTime)
            return;
        if(endTime > 0 && ab.time > endTime)
            return;
        if(bypassed)
            return;
        int fs = audioFormat.getSampleSizeInBits() * audioFormat.getChannels() / 8;
        int channels = audioFormat.getChannels();
        byte[] in = new byte[ab.length];
        System.arraycopy(ab.data, 0, in, 0, ab.length);
        history.add(in);
        int i = history.size() - 1;
        int div = kernel.length;
        int j = -div * fs;
        byte[] data = null;
        while(j < 0) {
            j += ab.length;
            i--;
        }
        if(i >= 0)
            data = history.get(i);
        byte[] abuf = ab.data;
        for(;i>0;i--){
            history.remove(0);
        }
        for(int a = 0; a < abuf.length;a+=fs) {
            if(ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) >= startTime
                    && (endTime < 0 || ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) <= endTime)) {
                if(j >= ab.length) {
                    i++;
                    if(i >= 0)
                        data = history.get(i);
                    j = 0;
                }
                int i2 = i;
                int j2 = j;
                byte[] data2 = data;
                float s = 0;
                float sr = 0;
                for(int b = 0; b < kernel.length; b++, j2+=fs) {
                    if(j2 >= ab.length) {
                        i2++;
                        if(i2 >= 0)
                            data2 = history.get(i2);
                        j2 = 0;
                    }
                    if(i >= 0 && !bypassed) {
                        // The short cast sign-extends the two bytes; FF 7F reads as 32767 and 00
                        // 80 as -32768.
                        s += ((short)(((data2[j2 + 1] & 0xff) << 8) + (data2[j2] & 0xff))) * kernel[b];
                        if(channels > 1) {
                            sr += ((short)(((data2[j2 + 3] & 0xff) << 8) + (data2[j2 + 2] & 0xff))) * kernel[b];
                        }
                    }
                }
                // Clamping to the 16-bit range before the cast makes the int's low two bytes
                // encode the intended value.
                float s2 = Math.max(Math.min(s, 32767.f), -32768.f);
                float s2r = Math.max(Math.min(sr, 32767.f), -32768.f);
                if(a < overlap.length) {
                    if(channelMode != 2 || channels == 1) {
                        abuf[a] = overlap[a];
                        abuf[a + 1] = overlap[a + 1];
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 2] = overlap[a + 2];
                        abuf[a + 3] = overlap[a + 3];
                    }
                    if(a + overlap.length < abuf.length) {
                        if(channelMode != 2 || channels == 1) {
                            abuf[a + overlap.length] = (byte)((int)s2);
                            abuf[a + 1 + overlap.length] = (byte)(((int)s2) >>> 8);
                        }
                        if(channelMode != 1 && channels > 1) {
                            abuf[a + 2 + overlap.length] = (byte)((int)s2r);
                            abuf[a + 3 + overlap.length] = (byte)(((int)s2r) >>> 8);
                        }
                    } else {
                        overlap[a - abuf.length + overlap.length] = (byte)((int)s2);
                        overlap[a - abuf.length + overlap.length + 1] = (byte)(((int)s2) >>> 8);
                        if(channels > 1) {
                            overlap[a - abuf.length + overlap.length + 2] = (byte)((int)s2r);
                            overlap[a - abuf.length + overlap.length + 3] = (byte)(((int)s2r) >>> 8);
                        }
                    }
                } else if(a < abuf.length - overlap.length) {
                    if(channelMode != 2 || channels == 1) {
                        abuf[a + overlap.length] = (byte)((int)s2);
                        abuf[a + 1 + overlap.length] = (byte)(((int)s2) >>> 8);
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 2 + overlap.length] = (byte)((int)s2r);
                        abuf[a + 3 + overlap.length] = (byte)(((int)s2r) >>> 8);
                    }
                } else {
                    overlap[a - abuf.length + overlap.length] = (byte)((int)s2);
                    overlap[a - abuf.length + overlap.length + 1] = (byte)(((int)s2) >>> 8);
                    if(channels > 1) {
                        overlap[a - abuf.length + overlap.length + 2] = (byte)((int)s2r);
                        overlap[a - abuf.length + overlap.length + 3] = (byte)(((int)s2r) >>> 8);
                    }
                }
            }
            j += fs;
        }
    }
    @Override
    public final void process8(AudioBuffer ab, AudioBuffer ab2, AudioFormat audioFormat) {
        // Same flow again, for unsigned 8-bit samples that use 128 as zero.
        if(!kernelReady)
            designKernel(audioFormat);
        if(ab.time + ab.duration < startTime)
            return;
        if(endTime > 0 && ab.time > endTime)
            return;
        if(bypassed)
            return;
        int fs = audioFormat.getSampleSizeInBits() * audioFormat.getChannels() / 8;
        int channels = audioFormat.getChannels();
        byte[] in = new byte[ab.length];
        System.arraycopy(ab.data, 0, in, 0, ab.length);
        history.add(in);
        int i = history.size() - 1;
        int div = kernel.length;
        int j = -div * fs;
        byte[] data = null;
        while(j < 0) {
            j += ab.length;
            i--;
        }
        if(i >= 0)
            data = history.get(i);
        byte[] abuf = ab.data;
        for(;i>0;i--){
            history.remove(0);
        }
        for(int a = 0; a < abuf.length;a+=fs) {
            if(ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) >= startTime
                    && (endTime < 0 || ab.time + (double)a / (double)(audioFormat.getSampleRate() * fs) <= endTime)) {
                if(j >= ab.length) {
                    i++;
                    if(i >= 0)
                        data = history.get(i);
                    j = 0;
                }
                int i2 = i;
                int j2 = j;
                byte[] data2 = data;
                float s = 0;
                float sr = 0;
                for(int b = 0; b < kernel.length; b++, j2+=fs) {
                    if(j2 >= ab.length) {
                        i2++;
                        if(i2 >= 0)
                            data2 = history.get(i2);
                        j2 = 0;
                    }
                    if(i >= 0 && !bypassed) {
                        // Unsigned byte minus 128 gives a signed value in -128..127; byte 0x00
                        // reads as -128 and 0x80 as 0.
                        s += ((data2[j2] & 0xff) - 128) * kernel[b];
                        if(channels > 1) {
                            sr += ((data2[j2 + 1] & 0xff) - 128) * kernel[b];
                        }
                    }
                }
                // After clamping, adding 128 maps back to 0..255 before the byte cast, so a sum of
                // 0 becomes 128, which is silence.
                float s2 = Math.max(Math.min(s, 127.f), -128.f);
                float s2r = Math.max(Math.min(sr, 127.f), -128.f);
                if(a < overlap.length) {
                    if(channelMode != 2 || channels == 1) {
                        abuf[a] = overlap[a];
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 1] = overlap[a + 1];
                    }
                    if(a + overlap.length < abuf.length) {
                        if(channelMode != 2 || channels == 1) {
                            abuf[a + overlap.length] = (byte)((int)(s2 + 128));
                        }
                        if(channelMode != 1 && channels > 1) {
                            abuf[a + 1 + overlap.length] = (byte)((int)(s2r + 128));
                        }
                    } else {
                        overlap[a - abuf.length + overlap.length] = (byte)((int)(s2 + 128));
                        if(channels > 1) {
                            overlap[a - abuf.length + overlap.length + 1] = (byte)((int)(s2r + 128));
                        }
                    }
                } else if(a < abuf.length - overlap.length) {
                    if(channelMode != 2 || channels == 1) {
                        abuf[a + overlap.length] = (byte)((int)(s2 + 128));
                    }
                    if(channelMode != 1 && channels > 1) {
                        abuf[a + 1 + overlap.length] = (byte)((int)(s2r + 128));
                    }
                } else {
                    overlap[a - abuf.length + overlap.length] = (byte)((int)(s2 + 128));
                    if(channels > 1) {
                        overlap[a - abuf.length + overlap.length + 1] = (byte)((int)(s2r + 128));
                    }
                }
            }
            j += fs;
        }
    }
    private void designKernel(AudioFormat audioFormat) {
        // kernel length must be odd
        int i = (int)(4.0 / (bandwidth / audioFormat.getSampleRate()));
        // For bandwidth 400 at 44100 Hz the quotient is about 441, and this step yields 441
        // whether the truncation lands on 440 or on 441.
        if(i % 2 != 1)
            i++;
        // kernel is null after deserialization because it is transient.
        if(kernel == null)
            kernel = new float[i];
        if(kernel.length != i)
            kernel = new float[i];
        // Each edge moves out from the centre by bandwidth / 2.7 plus half the detune; the
        // defaults 50, 400 and 0 give about -98.1 and 198.1 Hz.
        float f = centerFrequency - bandwidth / 2.7f - detune / 2.f;
        float f2 = centerFrequency + bandwidth / 2.7f + detune / 2.f;
        // Clamping to 20..20000 Hz turns the default lower edge into 20 Hz.
        f = Math.min(Math.max(20.f, f), 20000.f);
        f2 = Math.min(Math.max(20.f, f2), 20000.f);
        MathUtil.fillBandStop(kernel, f, f2, audioFormat.getSampleRate());
        // One frame size for each of (kernel.length - 1) / 2 frames; 441 taps of 16-bit stereo
        // give 4 * 220 = 880 bytes. A fresh array discards any tail carried from earlier buffers.
        overlap = new byte[audioFormat.getSampleSizeInBits() * audioFormat.getChannels() / 8 * ((kernel.length - 1) / 2)];
        // fill with silence: 8-bit samples are unsigned
        if(audioFormat.getSampleSizeInBits() == 8)
            for(int i2 = 0; i2 < overlap.length; i2++) {
                overlap[i2] = -128;
            }
        else
            for(int i2 = 0; i2 < overlap.length; i2++) {
                overlap[i2] = 0;
            }
        // Set last, after overlap exists, so a process method never sees the flag set while
        // overlap is still unsized.
        kernelReady = true;
    }
}
