/*
 * Applies a 20-band graphic equalizer to interleaved PCM audio. Each buffer is filtered in place
 * with one FIR kernel, built as a gain-weighted sum of per-band low-pass, band-pass and high-pass
 * kernels. Gains are stored in decibels and, with the window frequency that fixes the kernel
 * length, are serialized in one fixed order by the paired write and read methods. After
 * construction, a reset or an invalidate call, the next processing call rebuilds the band kernels
 * and then the combined kernel, in that order, because computeKernel sizes its array from the
 * kernelLength that prepareBands sets. The process methods keep copies of recent input in the
 * shared history list so each filter window can reach back into earlier buffers, and they hold
 * delayed output in carry for the next buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

public final class GraphicEqualizer extends AudioEffect implements EffectProcessor
{
	/**
	 * Upper band edges in hertz: band 0 spans 0 to 40 Hz, band i spans bandEdges[i-1] to
	 * bandEdges[i], and the constructor gives band 19 the range 20000 to 22000 Hz.
	 */
	public static final float[] bandEdges = new float[]{40f, 55f, 80f, 115f, 160f, 225f, 320f, 450f, 630f, 900f, 1260f, 1790f, 2520f, 3560f, 5030f, 7100f, 10020f, 14150f, 20000f, 22050f};
	/**
	 * Per-band gain in decibels, indexed like bands, where 0 dB leaves a band unchanged; a new
	 * value reaches the audio only after the ready flags are cleared.
	 */
	private float[] gains;
	/**
	 * prepareBands sets the kernel length to four periods of this frequency at the sample rate, so
	 * a lower value lengthens the kernel, the carry delay and the history kept.
	 */
	private float windowFrequency;
	private transient Band[] bands;
	/**
	 * filtersReady means the band kernels, kernelLength and carry match the current settings;
	 * responseReady means kernel holds their gain-weighted sum. Every method here that clears one
	 * flag clears both.
	 */
	private transient boolean filtersReady, responseReady;
	/**
	 * Combined impulse response with kernelLength taps, used by the processing loops; it stays
	 * null until the first processing call.
	 */
	private transient float[] kernel;
	private transient int kernelLength;
	/**
	 * Output bytes for the last (kernelLength-1)/2 frames of a buffer, which no longer fit in that
	 * buffer once shifted by the delay; the next buffer writes them at its start.
	 */
	private transient byte[] carry;
	public GraphicEqualizer(boolean enabled)
	{
		super("Graphic equalizer", (byte) 6, enabled);
		// All gains start at 0 dB, a flat response, so prepareBands takes its single-impulse path
		// until a gain differs.
		gains = new float[20];
		for(int i = 0; i < 20; ++i)
			gains[i] = 0;
		bands = new Band[20];
		// Bands get no kernels here; prepareBands allocates them once the sample rate is known.
		for(int i = 0; i < 20; ++i)
			if(i == 0)
				bands[i] = new Band(this, 0, bandEdges[i]);
			else if(i == 19)
				bands[i] = new Band(this, bandEdges[i - 1], 22000f);
			else
				bands[i] = new Band(this, bandEdges[i - 1], bandEdges[i]);
		kernel = null;
		kernelLength = 0;
		filtersReady = responseReady = false;
		windowFrequency = 400f;
		carry = null;
	}
	/**
	 * An out-of-range index reads as 0 dB instead of throwing.
	 */
	public final float getGain(int index)
	{
		if(index < 0 || index >= 20)
			return 0;
		return gains[index];
	}
	/**
	 * An out-of-range index is ignored. The new gain is heard only after invalidateResponse,
	 * invalidateFilters or reset clears the ready flags.
	 */
	public final void setGain(float gain, int index)
	{
		if(index < 0 || index >= 20)
			return;
		gains[index] = gain;
	}
	/**
	 * An out-of-range index falls back to band 0 rather than throwing.
	 */
	public final Band getBand(int index)
	{
		if(index < 0 || index >= 20)
			return bands[0];
		return bands[index];
	}
	public final float getWindowFrequency()
	{
		return windowFrequency;
	}
	/**
	 * The new value takes effect at the next prepareBands run, which happens only after the ready
	 * flags are cleared.
	 */
	public final void setWindowFrequency(float frequency)
	{
		windowFrequency = frequency;
	}
	/**
	 * Call after changing gains: the band filters depend on which gains are equal, so they are
	 * rebuilt along with the summed kernel.
	 */
	public final void invalidateResponse()
	{
		filtersReady = responseReady = false;
	}
	/**
	 * Clears the same two flags as invalidateResponse, so the next process call rebuilds the band
	 * kernels, carry and combined kernel; this is the call needed after the window frequency
	 * changes.
	 */
	public final void invalidateFilters()
	{
		filtersReady = responseReady = false;
	}
	@Override
	public final void applyParameters()
	{
		// Sets the superclass lock-channels flag each time parameters are applied.
		super.setLockChannels(true);
	}
	@Override
	public final boolean writeSettings(ObjectOutputStream out)
	{
		// Superclass settings come first, then the window frequency, then the 20 gains;
		// readSettings reads them back in the same order.
		if(!super.writeSettings(out))
			return false;
		try
		{
			out.writeFloat(windowFrequency);
			for(int i = 0; i < 20; ++i)
				out.writeFloat(gains[i]);
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	@Override
	public final boolean writeTo(ObjectOutputStream out)
	{
		// Writes only this class's fields, without the superclass part, in the order readFrom
		// expects.
		try
		{
			out.writeFloat(windowFrequency);
			for(int i = 0; i < 20; ++i)
				out.writeFloat(gains[i]);
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	@Override
	public final boolean write(DataStream out)
	{
		// Same layout as writeSettings, but written to a DataStream; read mirrors it.
		if(!super.write(out))
			return false;
		try
		{
			out.writeFloat(windowFrequency);
			for(int i = 0; i < 20; ++i)
				out.writeFloat(gains[i]);
		}
		catch(IOException e)
		{
			return false;
		}
		return true;
	}
	@Override
	public final boolean readSettings(ObjectInputStream in)
	{
		if(!super.readSettings(in))
			return false;
		try
		{
			// If an IOException occurs partway, the fields already read keep their new values and
			// false is returned.
			windowFrequency = in.readFloat();
			for(int i = 0; i < 20; ++i)
				gains[i] = in.readFloat();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	@Override
	public final boolean readFrom(ObjectInputStream in)
	{
		try
		{
			// Reads the fields without the superclass part, matching writeTo.
			windowFrequency = in.readFloat();
			for(int i = 0; i < 20; ++i)
				gains[i] = in.readFloat();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	@Override
	public final boolean read(DataStream in)
	{
		if(!super.read(in))
			return false;
		try
		{
			windowFrequency = in.readFloat();
			for(int i = 0; i < 20; ++i)
				gains[i] = in.readFloat();
		}
		catch(IOException e)
		{
			return false;
		}
		// After a successful read the listener, if one is set, is told to refresh; readSettings
		// and readFrom do not do this.
		if(listener != null)
			listener.refresh();
		return true;
	}
	@Override
	public final void reset()
	{
		super.reset();
		// Clearing both flags makes the next process call rebuild the kernels and a fresh, silent
		// carry, so delayed output from before the reset is not emitted.
		filtersReady = responseReady = false;
	}
	@Override
	public final void process32(AudioBuffer input, AudioBuffer output, AudioFormat format)
	{
		// Filters are built here, lazily, because the kernel length and band cutoffs need the
		// stream's sample rate; this happens before the bypass check.
		if(!filtersReady)
			prepareBands(format);
		if(!responseReady)
			computeKernel();
		// Bypassed buffers and buffers outside the time range return with input.data unchanged and
		// are not added to history.
		if(bypassed)
			return;
		if(input.time + input.duration < startTime)
			return;
		if(endTime > 0 && input.time > endTime)
			return;
		// Bytes per frame, e.g. 8 for 32-bit stereo; the sample reads below handle one or two
		// channels.
		int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
		int channels = format.getChannels();
		// The input is copied into history because dst is input.data and gets overwritten as the
		// loop runs, while later windows must still read the original samples.
		byte[] tempBuffer = new byte[input.length];
		System.arraycopy(input.data, 0, tempBuffer, 0, input.length);
		history.add(tempBuffer);
		int histIndex2 = history.size() - 1;
		// Example: with 442 taps and 8-byte frames the window starts 3536 bytes back, so for
		// 4096-byte buffers pos2 becomes 560 in the previous buffer. Each stored buffer is taken
		// to be input.length bytes long. If there is too little history, histIndex2 goes negative
		// and src2 stays null.
		int pos2 = -kernelLength * frameSize;
		// step back through the stored buffers to the start of the filter window
		while(pos2 < 0)
		{
			pos2 += input.length;
			--histIndex2;
		}
		byte[] src2 = null, dst = input.data;
		if(histIndex2 >= 0)
			src2 = history.get(histIndex2);
		// drop the buffers that lie before the filter window
		for(; histIndex2 > 0; --histIndex2)
			history.remove(0);
		// After the trim, histIndex2 is 0 when the window starts in a stored buffer, or negative
		// when history was too short; in that case the sums stay 0 until pos2 reaches stored
		// audio.
		float left, right;
		// pos1 walks the output frames while pos2, moving in step, tracks the start of that
		// frame's window, kernelLength frames earlier in the stream. A frame outside
		// startTime..endTime writes nothing.
		for(int pos1 = 0; pos1 < dst.length; pos1 += frameSize, pos2 += frameSize)
			if(input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) >= startTime && (endTime < 0 || input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) <= endTime))
			{
				// When the window start runs past the end of its buffer, it moves to the next
				// stored buffer.
				if(pos2 >= input.length)
				{
					src2 = ++histIndex2 >= 0 ? history.get(histIndex2) : null;
					pos2 = 0;
				}
				left = right = 0;
				byte[] src3 = src2;
				// Weighted sum of kernelLength consecutive frames starting at pos2, crossing into
				// later stored buffers as needed; kernel[i] multiplies the i-th frame of the
				// window.
				for(int pos3 = pos2, histIndex3 = histIndex2, i = 0; i < kernelLength; ++i, pos3 += frameSize)
				{
					if(pos3 >= input.length)
					{
						src3 = ++histIndex3 >= 0 ? history.get(histIndex3) : null;
						pos3 = 0;
					}
					if(histIndex2 >= 0 && !bypassed)
					{
						// Decodes a little-endian IEEE float sample; the right channel's sample
						// starts 4 bytes later.
						left += Float.intBitsToFloat(((src3[pos3 + 3] & 0xFF) << 24) + ((src3[pos3 + 2] & 0xFF) << 16) + ((src3[pos3 + 1] & 0xFF) << 8) + (src3[pos3] & 0xFF)) * kernel[i];
						if(channels > 1)
							right += Float.intBitsToFloat(((src3[pos3 + 7] & 0xFF) << 24) + ((src3[pos3 + 6] & 0xFF) << 16) + ((src3[pos3 + 5] & 0xFF) << 8) + (src3[pos3 + 4] & 0xFF)) * kernel[i];
					}
				}
				// Clamps to the float sample range -1 to 1, so large boosts clip at full scale.
				left = Math.max(Math.min(left, 1), -1);
				right = Math.max(Math.min(right, 1), -1);
				int temp;
				// the filtered output is delayed by the carry length; the tail goes into the carry for the next buffer
				if(pos1 < carry.length)
				{
					// channelMode 1 writes only the left channel and 2 only the right, leaving the
					// other channel's input bytes in dst; mono writes its one channel in either
					// mode.
					if(channelMode != 2 || channels == 1)
					{
						dst[pos1] = carry[pos1];
						dst[pos1 + 1] = carry[pos1 + 1];
						dst[pos1 + 2] = carry[pos1 + 2];
						dst[pos1 + 3] = carry[pos1 + 3];
					}
					if(channelMode != 1 && channels > 1)
					{
						dst[pos1 + 4] = carry[pos1 + 4];
						dst[pos1 + 5] = carry[pos1 + 5];
						dst[pos1 + 6] = carry[pos1 + 6];
						dst[pos1 + 7] = carry[pos1 + 7];
					}
					// Output goes carry.length bytes ahead of pos1. When that lands past the
					// buffer end, the sample goes into carry at pos1 - dst.length + carry.length
					// instead.
					if(pos1 + carry.length < dst.length)
					{
						if(channelMode != 2 || channels == 1)
						{
							temp = Float.floatToIntBits(left);
							dst[pos1 + carry.length] = (byte) temp;
							dst[pos1 + 1 + carry.length] = (byte) (temp >>> 8);
							dst[pos1 + 2 + carry.length] = (byte) (temp >>> 16);
							dst[pos1 + 3 + carry.length] = (byte) (temp >>> 24);
						}
						if(channelMode != 1 && channels > 1)
						{
							temp = Float.floatToIntBits(right);
							dst[pos1 + 4 + carry.length] = (byte) temp;
							dst[pos1 + 5 + carry.length] = (byte) (temp >>> 8);
							dst[pos1 + 6 + carry.length] = (byte) (temp >>> 16);
							dst[pos1 + 7 + carry.length] = (byte) (temp >>> 24);
						}
					}
					else
					{
						// Both channels go into carry whatever the channelMode; the mode is
						// applied when carry is copied out at the start of the next buffer.
						temp = Float.floatToIntBits(left);
						carry[pos1 - dst.length + carry.length] = (byte) temp;
						carry[pos1 - dst.length + carry.length + 1] = (byte) (temp >>> 8);
						carry[pos1 - dst.length + carry.length + 2] = (byte) (temp >>> 16);
						carry[pos1 - dst.length + carry.length + 3] = (byte) (temp >>> 24);
						if(channels > 1)
						{
							temp = Float.floatToIntBits(right);
							carry[pos1 - dst.length + carry.length + 4] = (byte) temp;
							carry[pos1 - dst.length + carry.length + 5] = (byte) (temp >>> 8);
							carry[pos1 - dst.length + carry.length + 6] = (byte) (temp >>> 16);
							carry[pos1 - dst.length + carry.length + 7] = (byte) (temp >>> 24);
						}
					}
				}
				else if(pos1 < dst.length - carry.length)
				{
					// Middle of the buffer: the carry has already been copied out, and the delayed
					// output still fits in dst.
					if(channelMode != 2 || channels == 1)
					{
						temp = Float.floatToIntBits(left);
						dst[pos1 + carry.length] = (byte) temp;
						dst[pos1 + 1 + carry.length] = (byte) (temp >>> 8);
						dst[pos1 + 2 + carry.length] = (byte) (temp >>> 16);
						dst[pos1 + 3 + carry.length] = (byte) (temp >>> 24);
					}
					if(channelMode != 1 && channels > 1)
					{
						temp = Float.floatToIntBits(right);
						dst[pos1 + 4 + carry.length] = (byte) temp;
						dst[pos1 + 5 + carry.length] = (byte) (temp >>> 8);
						dst[pos1 + 6 + carry.length] = (byte) (temp >>> 16);
						dst[pos1 + 7 + carry.length] = (byte) (temp >>> 24);
					}
				}
				else
				{
					// The last frames fill carry from index 0. Example: with a 4096-byte buffer
					// and an 880-byte carry, pos1 3216 writes carry[0] and pos1 4092 writes
					// carry[876].
					temp = Float.floatToIntBits(left);
					carry[pos1 - dst.length + carry.length] = (byte) temp;
					carry[pos1 - dst.length + carry.length + 1] = (byte) (temp >>> 8);
					carry[pos1 - dst.length + carry.length + 2] = (byte) (temp >>> 16);
					carry[pos1 - dst.length + carry.length + 3] = (byte) (temp >>> 24);
					if(channels > 1)
					{
						temp = Float.floatToIntBits(right);
						carry[pos1 - dst.length + carry.length + 4] = (byte) temp;
						carry[pos1 - dst.length + carry.length + 5] = (byte) (temp >>> 8);
						carry[pos1 - dst.length + carry.length + 6] = (byte) (temp >>> 16);
						carry[pos1 - dst.length + carry.length + 7] = (byte) (temp >>> 24);
					}
				}
			}
	}
	/**
	 * Same history, window and carry scheme as process32; only the sample decoding, clamping and
	 * byte width differ.
	 */
	@Override
	public final void process24(AudioBuffer input, AudioBuffer output, AudioFormat format)
	{
		if(!filtersReady)
			prepareBands(format);
		if(!responseReady)
			computeKernel();
		if(bypassed)
			return;
		if(input.time + input.duration < startTime)
			return;
		if(endTime > 0 && input.time > endTime)
			return;
		int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
		int channels = format.getChannels();
		byte[] tempBuffer = new byte[input.length];
		System.arraycopy(input.data, 0, tempBuffer, 0, input.length);
		history.add(tempBuffer);
		int histIndex2 = history.size() - 1;
		int pos2 = -kernelLength * frameSize;
		// step back through the stored buffers to the start of the filter window
		while(pos2 < 0)
		{
			pos2 += input.length;
			--histIndex2;
		}
		byte[] src2 = null, dst = input.data;
		if(histIndex2 >= 0)
			src2 = history.get(histIndex2);
		// drop the buffers that lie before the filter window
		for(; histIndex2 > 0; --histIndex2)
			history.remove(0);
		float left, right;
		for(int pos1 = 0; pos1 < dst.length; pos1 += frameSize, pos2 += frameSize)
			if(input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) >= startTime && (endTime < 0 || input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) <= endTime))
			{
				if(pos2 >= input.length)
				{
					src2 = ++histIndex2 >= 0 ? history.get(histIndex2) : null;
					pos2 = 0;
				}
				left = right = 0;
				byte[] src3 = src2;
				for(int pos3 = pos2, histIndex3 = histIndex2, i = 0; i < kernelLength; ++i, pos3 += frameSize)
				{
					if(pos3 >= input.length)
					{
						src3 = ++histIndex3 >= 0 ? history.get(histIndex3) : null;
						pos3 = 0;
					}
					if(histIndex2 >= 0 && !bypassed)
					{
						// Places the three little-endian bytes in the top of an int and shifts
						// right by 8 to sign-extend: bytes FF FF FF give -1, and 00 00 80 gives
						// -8388608.
						left += ((((src3[pos3 + 2] & 0xFF) << 24) + ((src3[pos3 + 1] & 0xFF) << 16) + ((src3[pos3] & 0xFF) << 8)) >> 8) * kernel[i];
						if(channels > 1)
							right += ((((src3[pos3 + 5] & 0xFF) << 24) + ((src3[pos3 + 4] & 0xFF) << 16) + ((src3[pos3 + 3] & 0xFF) << 8)) >> 8) * kernel[i];
					}
				}
				// Clamps symmetrically to ±8388607 before truncating toward zero with the int cast
				// below.
				left = Math.max(Math.min(left, 8388607f), -8388607f);
				right = Math.max(Math.min(right, 8388607f), -8388607f);
				int temp;
				if(pos1 < carry.length)
				{
					if(channelMode != 2 || channels == 1)
					{
						dst[pos1] = carry[pos1];
						dst[pos1 + 1] = carry[pos1 + 1];
						dst[pos1 + 2] = carry[pos1 + 2];
					}
					if(channelMode != 1 && channels > 1)
					{
						dst[pos1 + 3] = carry[pos1 + 3];
						dst[pos1 + 4] = carry[pos1 + 4];
						dst[pos1 + 5] = carry[pos1 + 5];
					}
					if(pos1 + carry.length < dst.length)
					{
						if(channelMode != 2 || channels == 1)
						{
							// The low three bytes of the truncated int are written little-endian;
							// the clamp keeps the value within 24 bits.
							temp = (int) left;
							dst[pos1 + carry.length] = (byte) temp;
							dst[pos1 + 1 + carry.length] = (byte) (temp >>> 8);
							dst[pos1 + 2 + carry.length] = (byte) (temp >>> 16);
						}
						if(channelMode != 1 && channels > 1)
						{
							temp = (int) right;
							dst[pos1 + 3 + carry.length] = (byte) temp;
							dst[pos1 + 4 + carry.length] = (byte) (temp >>> 8);
							dst[pos1 + 5 + carry.length] = (byte) (temp >>> 16);
						}
					}
					else
					{
						temp = (int) left;
						carry[pos1 - dst.length + carry.length] = (byte) temp;
						carry[pos1 - dst.length + carry.length + 1] = (byte) (temp >>> 8);
						carry[pos1 - dst.length + carry.length + 2] = (byte) (temp >>> 16);
						if(channels > 1)
						{
							temp = (int) right;
							carry[pos1 - dst.length + carry.length + 3] = (byte) temp;
							carry[pos1 - dst.length + carry.length + 4] = (byte) (temp >>> 8);
							carry[pos1 - dst.length + carry.length + 5] = (byte) (temp >>> 16);
						}
					}
				}
				else if(pos1 < dst.length - carry.length)
				{
					if(channelMode != 2 || channels == 1)
					{
						temp = (int) left;
						dst[pos1 + carry.length] = (byte) temp;
						dst[pos1 + 1 + carry.length] = (byte) (temp >>> 8);
						dst[pos1 + 2 + carry.length] = (byte) (temp >>> 16);
					}
					if(channelMode != 1 && channels > 1)
					{
						temp = (int) right;
						dst[pos1 + 3 + carry.length] = (byte) temp;
						dst[pos1 + 4 + carry.length] = (byte) (temp >>> 8);
						dst[pos1 + 5 + carry.length] = (byte) (temp >>> 16);
					}
				}
				else
				{
					temp = (int) left;
					carry[pos1 - dst.length + carry.length] = (byte) temp;
					carry[pos1 - dst.length + carry.length + 1] = (byte) (temp >>> 8);
					carry[pos1 - dst.length + carry.length + 2] = (byte) (temp >>> 16);
					if(channels > 1)
					{
						temp = (int) right;
						carry[pos1 - dst.length + carry.length + 3] = (byte) temp;
						carry[pos1 - dst.length + carry.length + 4] = (byte) (temp >>> 8);
						carry[pos1 - dst.length + carry.length + 5] = (byte) (temp >>> 16);
					}
				}
			}
	}
	/**
	 * Same scheme as process32, using signed 16-bit little-endian samples.
	 */
	@Override
	public final void process16(AudioBuffer input, AudioBuffer output, AudioFormat format)
	{
		if(!filtersReady)
			prepareBands(format);
		if(!responseReady)
			computeKernel();
		if(bypassed)
			return;
		if(input.time + input.duration < startTime)
			return;
		if(endTime > 0 && input.time > endTime)
			return;
		int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
		int channels = format.getChannels();
		byte[] tempBuffer = new byte[input.length];
		System.arraycopy(input.data, 0, tempBuffer, 0, input.length);
		history.add(tempBuffer);
		int histIndex2 = history.size() - 1;
		int pos2 = -kernelLength * frameSize;
		// step back through the stored buffers to the start of the filter window
		while(pos2 < 0)
		{
			pos2 += input.length;
			--histIndex2;
		}
		byte[] src2 = null, dst = input.data;
		if(histIndex2 >= 0)
			src2 = history.get(histIndex2);
		// drop the buffers that lie before the filter window
		for(; histIndex2 > 0; --histIndex2)
			history.remove(0);
		float left, right;
		for(int pos1 = 0; pos1 < dst.length; pos1 += frameSize, pos2 += frameSize)
			if(input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) >= startTime && (endTime < 0 || input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) <= endTime))
			{
				if(pos2 >= input.length)
				{
					src2 = ++histIndex2 >= 0 ? history.get(histIndex2) : null;
					pos2 = 0;
				}
				left = right = 0;
				byte[] src3 = src2;
				for(int pos3 = pos2, histIndex3 = histIndex2, i = 0; i < kernelLength; ++i, pos3 += frameSize)
				{
					if(pos3 >= input.length)
					{
						src3 = ++histIndex3 >= 0 ? history.get(histIndex3) : null;
						pos3 = 0;
					}
					if(histIndex2 >= 0 && !bypassed)
					{
						// Two little-endian bytes cast to short to restore the sign: FF 7F gives
						// 32767, and 00 80 gives -32768.
						left += (short) (((src3[pos3 + 1] & 0xFF) << 8) + (src3[pos3] & 0xFF)) * kernel[i];
						if(channels > 1)
							right += (short) (((src3[pos3 + 3] & 0xFF) << 8) + (src3[pos3 + 2] & 0xFF)) * kernel[i];
					}
				}
				// Clamps to the signed 16-bit range, so the low two bytes of (int) left below hold
				// the exact value.
				left = Math.max(Math.min(left, 32767f), -32768f);
				right = Math.max(Math.min(right, 32767f), -32768f);
				int temp;
				if(pos1 < carry.length)
				{
					if(channelMode != 2 || channels == 1)
					{
						dst[pos1] = carry[pos1];
						dst[pos1 + 1] = carry[pos1 + 1];
					}
					if(channelMode != 1 && channels > 1)
					{
						dst[pos1 + 2] = carry[pos1 + 2];
						dst[pos1 + 3] = carry[pos1 + 3];
					}
					if(pos1 + carry.length < dst.length)
					{
						if(channelMode != 2 || channels == 1)
						{
							temp = (int) left;
							dst[pos1 + carry.length] = (byte) temp;
							dst[pos1 + 1 + carry.length] = (byte) (temp >>> 8);
						}
						if(channelMode != 1 && channels > 1)
						{
							temp = (int) right;
							dst[pos1 + 2 + carry.length] = (byte) temp;
							dst[pos1 + 3 + carry.length] = (byte) (temp >>> 8);
						}
					}
					else
					{
						temp = (int) left;
						carry[pos1 - dst.length + carry.length] = (byte) temp;
						carry[pos1 - dst.length + carry.length + 1] = (byte) (temp >>> 8);
						if(channels > 1)
						{
							temp = (int) right;
							carry[pos1 - dst.length + carry.length + 2] = (byte) temp;
							carry[pos1 - dst.length + carry.length + 3] = (byte) (temp >>> 8);
						}
					}
				}
				else if(pos1 < dst.length - carry.length)
				{
					if(channelMode != 2 || channels == 1)
					{
						temp = (int) left;
						dst[pos1 + carry.length] = (byte) temp;
						dst[pos1 + 1 + carry.length] = (byte) (temp >>> 8);
					}
					if(channelMode != 1 && channels > 1)
					{
						temp = (int) right;
						dst[pos1 + 2 + carry.length] = (byte) temp;
						dst[pos1 + 3 + carry.length] = (byte) (temp >>> 8);
					}
				}
				else
				{
					temp = (int) left;
					carry[pos1 - dst.length + carry.length] = (byte) temp;
					carry[pos1 - dst.length + carry.length + 1] = (byte) (temp >>> 8);
					if(channels > 1)
					{
						temp = (int) right;
						carry[pos1 - dst.length + carry.length + 2] = (byte) temp;
						carry[pos1 - dst.length + carry.length + 3] = (byte) (temp >>> 8);
					}
				}
			}
	}
	/**
	 * Same scheme as process32, using unsigned 8-bit samples.
	 */
	@Override
	public final void process8(AudioBuffer input, AudioBuffer output, AudioFormat format)
	{
		if(!filtersReady)
			prepareBands(format);
		if(!responseReady)
			computeKernel();
		if(bypassed)
			return;
		if(input.time + input.duration < startTime)
			return;
		if(endTime > 0 && input.time > endTime)
			return;
		int frameSize = format.getChannels() * format.getSampleSizeInBits() / 8;
		int channels = format.getChannels();
		byte[] tempBuffer = new byte[input.length];
		System.arraycopy(input.data, 0, tempBuffer, 0, input.length);
		history.add(tempBuffer);
		int histIndex2 = history.size() - 1;
		int pos2 = -kernelLength * frameSize;
		// step back through the stored buffers to the start of the filter window
		while(pos2 < 0)
		{
			pos2 += input.length;
			--histIndex2;
		}
		byte[] src2 = null, dst = input.data;
		if(histIndex2 >= 0)
			src2 = history.get(histIndex2);
		// drop the buffers that lie before the filter window
		for(; histIndex2 > 0; --histIndex2)
			history.remove(0);
		float left, right;
		for(int pos1 = 0; pos1 < dst.length; pos1 += frameSize, pos2 += frameSize)
			if(input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) >= startTime && (endTime < 0 || input.time + ((double) pos1 / (format.getSampleRate() * frameSize)) <= endTime))
			{
				if(pos2 >= input.length)
				{
					src2 = ++histIndex2 >= 0 ? history.get(histIndex2) : null;
					pos2 = 0;
				}
				left = right = 0;
				byte[] src3 = src2;
				for(int pos3 = pos2, histIndex3 = histIndex2, i = 0; i < kernelLength; ++i, pos3 += frameSize)
				{
					if(pos3 >= input.length)
					{
						src3 = ++histIndex3 >= 0 ? history.get(histIndex3) : null;
						pos3 = 0;
					}
					if(histIndex2 >= 0 && !bypassed)
					{
						// 8-bit samples are unsigned with 128 as zero: byte 0x80 gives 0, 0xFF
						// gives 127, and 0x00 gives -128.
						left += ((src3[pos3] & 0xFF) - 128) * kernel[i];
						if(channels > 1)
							right += ((src3[pos3 + 1] & 0xFF) - 128) * kernel[i];
					}
				}
				// After the clamp, adding 128 maps back to 0..255 and the byte cast keeps the low
				// 8 bits, e.g. -128 becomes 0x00 and 127 becomes 0xFF.
				left = Math.max(Math.min(left, 127), -128);
				right = Math.max(Math.min(right, 127), -128);
				if(pos1 < carry.length)
				{
					if(channelMode != 2 || channels == 1)
						dst[pos1] = carry[pos1];
					if(channelMode != 1 && channels > 1)
						dst[pos1 + 1] = carry[pos1 + 1];
					if(pos1 + carry.length < dst.length)
					{
						if(channelMode != 2 || channels == 1)
							dst[pos1 + carry.length] = (byte) (left + 128);
						if(channelMode != 1 && channels > 1)
							dst[pos1 + 1 + carry.length] = (byte) (right + 128);
					}
					else
					{
						carry[pos1 - dst.length + carry.length] = (byte) (left + 128);
						if(channels > 1)
							carry[pos1 - dst.length + carry.length + 1] = (byte) (right + 128);
					}
				}
				else if(pos1 < dst.length - carry.length)
				{
					if(channelMode != 2 || channels == 1)
						dst[pos1 + carry.length] = (byte) (left + 128);
					if(channelMode != 1 && channels > 1)
						dst[pos1 + 1 + carry.length] = (byte) (right + 128);
				}
				else
				{
					carry[pos1 - dst.length + carry.length] = (byte) (left + 128);
					if(channels > 1)
						carry[pos1 - dst.length + carry.length + 1] = (byte) (right + 128);
				}
			}
	}
	/**
	 * Sizes each band kernel and the carry for the current sample rate and window frequency, then
	 * fills the band kernels so that their gain-weighted sum gives the set response.
	 */
	private void prepareBands(AudioFormat format)
	{
		// kernelLength is 4 * sampleRate / windowFrequency, rounded up to even: 44100 Hz at 400 Hz
		// gives 441, then 442.
		kernelLength = (int) (4.0 / (windowFrequency / format.getSampleRate()));
		if(kernelLength % 2 != 0)
			kernelLength++;
		for(int i = 0; i < 20; ++i)
		{
			// A band kernel is reallocated only when the length changes; otherwise the existing
			// array is overwritten below.
			if(bands[i].kernel == null)
				bands[i].kernel = new float[kernelLength];
			if(bands[i].kernel.length != kernelLength)
				bands[i].kernel = new float[kernelLength];
		}
		// Gains are compared for exact float equality.
		boolean same = true;
		for(int i = 1; i < 20; ++i)
			if(gains[i] != gains[i - 1])
			{
				same = false;
				break;
			}
		if(same)
		{
			// all gains equal: a single unit impulse passes the signal through
			float[] k1 = bands[0].kernel;
			for(int i = 0; i < k1.length; ++i)
				k1[i] = 0;
			// With 442 taps the impulse sits at index 220, equal to the carry length in frames.
			// computeKernel then scales it by the common gain, e.g. all bands at -20 dB give 0.1.
			k1[(k1.length - 1) / 2] = 1;
			for(int i = 1; i < 20; ++i)
				for(int j = 0; j < bands[i].kernel.length; ++j)
					bands[i].kernel[j] = 0;
		}
		else
			// neighbouring bands with equal gain are merged into one filter
			for(int i = 0; i < 20; ++i)
				if(i == 0)
				{
					// Band 0 absorbs the following bands that share its gain: their kernels are
					// zeroed, and the low-pass, cut at the upper edge of the last band in the run,
					// is stored in that last band. Example: gains 3, 3, 0 zero band 0 and give
					// band 1 a low-pass at 80 Hz; the outer ++i then skips past the run.
					for(; i < 19 && gains[i] == gains[i + 1]; ++i)
						for(int j = 0; j < bands[i].kernel.length; ++j)
							bands[i].kernel[j] = 0;
					MathUtil.lowPassKernel(bands[i].kernel, bands[i].upperEdge, format.getSampleRate());
				}
				else if(i == 19)
					MathUtil.highPassKernel(bands[i].kernel, bands[i].lowerEdge, format.getSampleRate());
				else
				{
					// A middle run keeps the lower edge of its first band. If the run reaches band
					// 19 it becomes a high-pass from that edge; otherwise it becomes a band-pass
					// up to the last band's upper edge.
					float lower = bands[i].lowerEdge;
					for(; i < 19 && gains[i] == gains[i + 1]; ++i)
						for(int j = 0; j < bands[i].kernel.length; ++j)
							bands[i].kernel[j] = 0;
					if(i == 19)
						MathUtil.highPassKernel(bands[i].kernel, lower, format.getSampleRate());
					else
						MathUtil.bandPassKernel(bands[i].kernel, lower, bands[i].upperEdge, format.getSampleRate());
				}
		// Carry holds half a kernel of frames, the filter's group delay, so output is shifted back
		// in time by that amount. 16-bit stereo with kernelLength 442: 32 / 8 * 220 = 880 bytes,
		// i.e. 220 frames of 4 bytes.
		carry = new byte[(format.getSampleSizeInBits() * format.getChannels()) / 8 * ((kernelLength - 1) / 2)];
		// Carry starts as silence. 8-bit samples are unsigned, so byte -128 (0x80) decodes to 0;
		// wider formats use 0. Any delayed output held in the previous carry is dropped.
		if(format.getSampleSizeInBits() == 8)
			for(int i = 0; i < carry.length; ++i)
				carry[i] = -128;
		else
			for(int i = 0; i < carry.length; ++i)
				carry[i] = 0;
		// Leaves responseReady alone; the process methods call computeKernel right after this.
		filtersReady = true;
	}
	/**
	 * Must run after prepareBands, which sets kernelLength and fills the band kernels summed here.
	 */
	private void computeKernel()
	{
		if(kernel == null)
			kernel = new float[kernelLength];
		else if(kernel.length != kernelLength)
			kernel = new float[kernelLength];
		// Zeroing is required because the loop below adds into the array rather than assigning.
		for(int i = 0; i < kernelLength; ++i)
			kernel[i] = 0;
		float gain;
		// sum of the band kernels, each scaled by its gain in decibels
		for(int i = 0; i < 20; ++i)
		{
			// Gains are in decibels: 0 dB gives 1, +6 dB about 2.0, -20 dB gives 0.1. The
			// response is a linear sum of the band kernels.
			gain = (float) Math.pow(10, gains[i] / 20);
			for(int j = 0; j < kernelLength; ++j)
				kernel[j] += gain * bands[i].kernel[j];
		}
		// The combined kernel stays in use until a reset or invalidate call clears the flags.
		responseReady = true;
	}
}
