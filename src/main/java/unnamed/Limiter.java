/*
 * Limits the level of interleaved PCM audio in place, for 8-bit unsigned, 16-bit and 24-bit
 * signed, and 32-bit float frames, with separate gains for the first and second channel. Each
 * process call stores a copy of the incoming buffer in a history list and walks three pointers
 * through that history: a window start 200 frames back, plus an envelope point and a volume point
 * that are both 100 frames back. For each frame, a windowed sum and the centre sample give a level
 * in dB. Above the threshold the persistent gain falls toward 1/ratio, and below it the gain
 * returns toward 1. The delayed sample, times that gain, is then written into the frame. The four
 * settings are saved and loaded in one fixed order through three writer/reader pairs.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

/**
 * The non-transient fields are the user settings carried by the write and read methods. The
 * transient fields are the running state that the process methods share from one call to the next.
 */
public final class Limiter extends AudioEffect implements EffectProcessor
{
    /**
     * Sets the gain floor: above the threshold the gain falls toward 1/ratio, so 10 gives a floor
     * of 0.1, about -20 dB. The field is an int, but 1f / ratio is float division. With 0 it gives
     * infinity, so the attack branch never lowers the gain.
     */
    private int ratio = 10;
    /**
     * Compared in dB against 20*log10 of each frame's level, so -2 matches a linear level of about
     * 0.794. A frame exactly at the threshold counts as below it and takes the release branch.
     */
    private int threshold = -2;
    /**
     * Milliseconds for a full attack swing from 1 down to 1/ratio. It is multiplied by the sample
     * rate to get a per-frame step, so 0 would give an infinite step.
     */
    private float attackTime = 1f; 
    /**
     * Milliseconds for the gain to recover. The per-frame step is sized so a swing of 0.9 takes this
     * long.
     */
    private float releaseTime = 10f;
    
    /**
     * Number of frames in the look-ahead window. It is 0 until initWindow sets it to 200, and
     * initWindow runs before the offsets below use it.
     */
    private transient int windowSize = 0;
    /**
     * Weights that the process methods multiply into the windowed sum, one per window frame. They
     * are filled in initWindow.
     */
    private transient float[] window = null;
    /**
     * Set only by initWindow. Nothing here sets it back to false, so reset keeps the window as it
     * is.
     */
    private transient boolean initialized = false;
    /**
     * Raw Vector of byte[] copies of past input buffers, oldest first. During a process call, its
     * last entry is the copy of the buffer being processed. Each call appends one copy and drops
     * older ones that no pointer still needs.
     */
    private transient Vector history = new Vector(0);
    /**
     * Linear gain of the first channel, carried across calls so that attack and release ramps
     * continue from one buffer to the next. Attack lowers it no further than 1/ratio, and release
     * raises it no further than 1.
     */
    private transient float gain = 1.0f;
    /**
     * Gain of the second channel. It follows the same rules as gain but is driven only by that
     * channel's own level.
     */
    private transient float gainRight = 1.0f;
    private transient float lastGain = 0f;
    
    public Limiter(boolean enabled) {
    	
        super("Limiter", (byte) 11, enabled);
        
    }
    
    public final int getRatio() {
    	
    	return ratio;
    	
    }
    
    /**
     * No range check is made. The process methods read ratio inside their frame loop and do not
     * cache it.
     */
    public final void setRatio(int ratio) {
    	
    	this.ratio = ratio;
    	
    }
    
    public final int getThreshold() {
    	
    	return threshold;
    	
    }
    
    /**
     * No range check is made. The value is read on each frame as a dB threshold.
     */
    public final void setThreshold(int threshold) {
    	
    	this.threshold = threshold;
    	
    }
    
    public final float getAttackTime() {
    	
    	return attackTime;
    	
    }
    
    /**
     * Not checked for 0 or negative values. A negative value makes the attack step negative, so
     * the subtraction raises the gain instead of lowering it.
     */
    public final void setAttackTime(float attackTime) {
    	
    	this.attackTime = attackTime;
    	
    }
    
    public final float getReleaseTime() {
    	
    	return releaseTime; 	
    	
        
    }
    
    /**
     * Not checked. 0 makes the release step infinite, so Math.min brings the gain to 1 in a single
     * frame.
     */
    public final void setReleaseTime(float releaseTime) {
    	
    	this.releaseTime = releaseTime;
    	
    }
    
    /**
     * Only sets the base class's channel lock to true. The four settings need no derived values
     * because the process methods read them directly.
     */
    @Override
    public final void applyParameters() {
    	
    	super.setLockChannels(true);
    	
    }
    
    @Override
    public final boolean writeSettings(ObjectOutputStream dos)
    {
        
    	// Base-class data goes first. A false from the base stops the method before any of this
    	// effect's fields are written.
    	if(!super.writeSettings(dos)) {
    		
    		return false;
    		
    	}
    	
        try {
        
        	// Order ratio, threshold, attack, release must match readSettings, readFrom
        	// and read.
        	dos.writeInt(ratio);
        	dos.writeInt(threshold);
        	dos.writeFloat(attackTime);
        	dos.writeFloat(releaseTime);
        	
        	return true;
        	
        }
        catch(IOException e) {
        	
        	// An IOException here gives false, possibly after some of the four fields were already
        	// written.
        	return false;
        	
        }
        
    }

    @Override
    public final boolean writeTo(ObjectOutputStream dos)
    {

    	// Writes only this effect's fields, without the base-class part. It pairs with
    	// readFrom.
    	try {
    		
        	dos.writeInt(ratio);
        	dos.writeInt(threshold);
        	dos.writeFloat(attackTime);
        	dos.writeFloat(releaseTime);
        	
        	return true;
        	
        }
        catch(IOException e) {
        	
        	return false;
        	
        }
    	
    }
    
    @Override
    public final boolean write(DataStream dos) {
    	
        
    	// Same layout as writeSettings, but written to a DataStream. It pairs with
    	// read.
    	if(!super.write(dos)) {
    		
    		return false;
    		
    	}
    	
        try {
        
        	dos.writeInt(ratio);
        	dos.writeInt(threshold);
        	dos.writeFloat(attackTime);
        	dos.writeFloat(releaseTime);
        	
        	return true;
        	
        }
        catch(IOException e) {
        	
        	return false;
        	
        }
    	
    }
    
    @Override
    public final boolean readSettings(ObjectInputStream dis)
    {
    	
        // Reads the base data first, so a stream from writeTo, which has no base part, would be
        // misread here.
        if(!super.readSettings(dis)) {
            
        	return false;
        	
        }
        
        try {
        
        	// Fields are assigned as they are read. If an IOException interrupts the reads, the
        	// fields read before the failure keep their new values and the method returns false.
        	ratio = dis.readInt();
        	threshold = dis.readInt();
        	attackTime = dis.readFloat();
        	releaseTime = dis.readFloat();
        	
        	return true;
        	
        }
        catch(IOException e) {
        	
        	return false;
        	
        }

    }
    
    /**
     * Counterpart of writeTo: no base-class data is read, so it fits a stream laid out as writeTo
     * writes it.
     */
    @Override
    public final boolean readFrom(ObjectInputStream dis)
    {
        
        try {
        
        	ratio = dis.readInt();
        	threshold = dis.readInt();
        	attackTime = dis.readFloat();
        	releaseTime = dis.readFloat();
        	
        	return true;
        	
        }
        catch(IOException e) {
        	
        	return false;
        	
        }

    }
    
    /**
     * Counterpart of write on a DataStream. Unlike the other readers, it calls refresh on the
     * base-class listener, if one is set, after all four fields have loaded.
     */
    @Override
    public final boolean read(DataStream dis) {
    	
        if(!super.read(dis)) {
            
        	return false;
        	
        }
        
        try {
        
        	ratio = dis.readInt();
        	threshold = dis.readInt();
        	attackTime = dis.readFloat();
        	releaseTime = dis.readFloat();
        	
        }
        catch(IOException e) {
        	
        	return false;
        	
        }
        
        // Reached only when all four reads succeeded, because a failure returns false before this
        // point.
        if(listener != null) {
        	
        	listener.refresh();
        	
        }
        
        return true;
    	
    }
    
    /**
     * Returns both gains to unity so the next buffer starts unattenuated. History, window and
     * initialized are left as they are, so samples stored before the reset can still come out
     * through the delayed read.
     */
    @Override
    public final void reset() {
    	
    	super.reset();
        gain = 1.0f;
        gainRight = 1.0f;
        
    }
    
    /**
     * Processes frames of little-endian 32-bit floats in in.data in place. Each frame's level
     * drives the gain, and the sample windowSize/2 frames earlier is written back scaled by that
     * gain and clamped to [-1, 1].
     */
    @Override
    public final void process32(AudioBuffer in, AudioBuffer o, AudioFormat format)
    {
        if(in.time + in.duration < startTime)
        {
            return; // Buffer ends before the effect's start
        }
        
        if(endTime > 0 && in.time > endTime)
        {
            return; // Buffer starts after the effect's end
        }
        
        // Returning here also skips the history append. A bypassed or out-of-range buffer
        // therefore never enters the delay line, and the next processed buffer continues from the
        // last one stored.
        if(bypassed) {
            
        	return;
        	
        }
    	
    	
        // Bytes per frame: two float channels give 8. Every offset below moves in steps of this
        // size.
        final int frameSize = (format.getChannels() * format.getSampleSizeInBits() / 8);

        // The window is built lazily here because windowSize is still 0 until initWindow runs, and
        // the offsets below are computed from it.
        if(!initialized) {
            
        	initWindow();
        	
        }

        // Only the first two channels are read and written. Any further channels in a frame are
        // left untouched.
        final int channels = format.getChannels();
        
        float valLeft = 0f;
        float valRight = 0f;
       
        // The copy is stored before in.data is overwritten below. Every window, envelope and
        // volume read therefore sees unprocessed input, even when it points into the current
        // buffer.
        final byte[] copy = new byte[in.length];
        System.arraycopy(in.data, 0, copy, 0, in.length);
        history.add(copy);
        // Each pointer is a pair of block index in history and byte offset in that block. Offsets
        // start negative, counted back from the start of the current buffer: the window start is
        // windowSize frames back and the envelope point windowSize/2 frames back.
        int delayBlockSrc = history.size() - 1;
        int delayOffsetSrc = -(windowSize * frameSize);
        
        int delayBlockEnv = history.size() - 1;
        int delayOffsetEnv = -(windowSize / 2 * frameSize);

        int delayBlockVol = history.size() - 1;
        // The added term is multiplied by 0f, so the volume point also sits windowSize/2 = 100
        // frames back, aligned with the envelope point. The output is thus the input delayed by
        // 100 frames.
        int delayOffsetVol = -(int) (windowSize / 2 + (0f * format.getSampleRate() / 1000f)) * frameSize;

        byte[] dataSrc = null;
        byte[] dataEnv = null;
        byte[] dataVol = null;
        // Turns the negative offset into a real position by stepping back whole blocks. For a
        // 512-frame stereo buffer of 4096 bytes, -1600 + 4096 = 2496 (frame 312) in block size-2.
        // The walk assumes every stored block has the current buffer's length.
        while(delayOffsetSrc < 0) {

        	delayOffsetSrc += in.length;
        	delayBlockSrc--;
        	
        }
        // A negative block index means history is still too short. The data array then stays null,
        // and the reads below are guarded by the same block-index checks.
        if(delayBlockSrc >= 0) {
        	
        	dataSrc = (byte[]) history.get(delayBlockSrc);
        	
        }
        while(delayOffsetEnv < 0) {
        	
        	delayOffsetEnv += in.length;
        	delayBlockEnv--;
        	
        }
        if(delayBlockEnv >= 0) {
        	
        	dataEnv = (byte[]) history.get(delayBlockEnv);
        	
        }
        while(delayOffsetVol < 0) {
        	
        	delayOffsetVol += in.length;
        	delayBlockVol--;
        	
        }
        if(delayBlockVol >= 0) {
        	
        	dataVol = (byte[]) history.get(delayBlockVol);
        	
        }

        // Shrink history to reasonable size
        while(delayBlockSrc > 0 && delayBlockEnv > 0 && delayBlockVol > 0) {
        	
            // Drops the oldest block only while all three pointers sit past index 0, so the block
            // holding the window start is kept. In the 512-frame example every pointer lands in
            // the previous block, so two blocks remain.
            history.remove(0);
            delayBlockSrc--;
            delayBlockEnv--;
            delayBlockVol--;
            
        }

        // One pass per output frame. All three pointers advance by one frame per pass, so they
        // keep fixed distances behind offset.
        for(int offset = 0; offset < in.length; offset += frameSize)
        {

        	// Reset on every frame: the rank is a fresh windowed sum, not a running total.
        	float valLeftRank = 0;
        	float valRightRank = 0;

        	// The window walk uses these copies so that the outer src pointer moves by only one
        	// frame per output frame.
        	int sampleOffsetSrc = delayOffsetSrc;
        	int sampleBlockSrc = delayBlockSrc;
        	
        	// Compute Rank over window
        	if(sampleBlockSrc >= 0 && delayBlockEnv >= 0)
        	{
        		// Sums windowSize weighted samples forward from the window start and moves to the
        		// next stored block when it passes a block end. In the 512-frame example at offset
        		// 0, frames 312 to 511 of the previous block are summed.
        		for(int s = 0; s < windowSize; s++)
        		{
	            	if(sampleOffsetSrc >= in.length)
	            	{
	            		sampleBlockSrc++;
	            		if(sampleBlockSrc < history.size()) {
	            			
	            			dataSrc = (byte[]) history.get(sampleBlockSrc);
	            			
	            		}
	            		else {
	            			
	            			dataSrc = in.data;
	            			
	            		}
	            		
	            		sampleOffsetSrc = 0;
	            		
	            	}
	            	// Reassembles the four little-endian bytes into float bits, with byte 0 as the
	            	// lowest and byte 3 as the highest.
	            	valLeftRank += Float.intBitsToFloat(((dataSrc[sampleOffsetSrc + 3] & 0xFF) << 24) + ((dataSrc[sampleOffsetSrc + 2] & 0xFF) << 16) + ((dataSrc[sampleOffsetSrc + 1] & 0xFF) << 8) + ((dataSrc[sampleOffsetSrc] & 0xFF))) * window[s];
	            	if(channels > 1)
	            	{
	            		// The second channel's float occupies bytes 4 to 7 of the frame.
	            		valRightRank += Float.intBitsToFloat(((dataSrc[sampleOffsetSrc + 7] & 0xFF) << 24) + ((dataSrc[sampleOffsetSrc + 6] & 0xFF) << 16) + ((dataSrc[sampleOffsetSrc + 5] & 0xFF) << 8) + ((dataSrc[sampleOffsetSrc + 4] & 0xFF))) * window[s];
	            	}
	            	sampleOffsetSrc += frameSize;
	            	
        		}
            
        		// The window walk may have moved dataSrc to a later block. This restores the block
        		// of the outer src pointer before that pointer is stepped.
        		dataSrc = delayBlockSrc < history.size() ? (byte[]) history.get(delayBlockSrc) : in.data;
        		// Calculate rank and envelope follower (power mean)
        		valLeft = Float.intBitsToFloat(((dataEnv[delayOffsetEnv + 3] & 0xFF) << 24) + ((dataEnv[delayOffsetEnv + 2] & 0xFF) << 16) + ((dataEnv[delayOffsetEnv + 1] & 0xFF) << 8) + ((dataEnv[delayOffsetEnv] & 0xFF)));
        		// The level is the root of the squared centre sample plus the squared windowed
        		// sum. For example, a centre of 0.6 and a sum of 0.8 give 1.0, which is 0 dB.
        		valLeftRank = (float)Math.sqrt(valLeft * valLeft + valLeftRank * valLeftRank);
        		if(channels > 1)
        		{
        			// The second channel uses its own centre sample and its own windowed sum.
        			valRight = Float.intBitsToFloat(((dataEnv[delayOffsetEnv + 7] & 0xFF) << 24) + ((dataEnv[delayOffsetEnv + 6] & 0xFF) << 16) + ((dataEnv[delayOffsetEnv + 5] & 0xFF) << 8) + ((dataEnv[delayOffsetEnv + 4] & 0xFF)));
        			valRightRank = (float)Math.sqrt(valRight * valRight + valRightRank * valRightRank);
        		}
        	}
        	
            // step src
            delayOffsetSrc += frameSize;
            // Crossing a block end moves the pointer to the next stored block, or to in.data when
            // no stored block is left.
            if(delayOffsetSrc >= in.length)
            {
            	delayBlockSrc++;
            	delayOffsetSrc = 0;
            	if(delayBlockSrc < history.size()) {
            		
            		dataSrc = (byte[]) history.get(delayBlockSrc);
            		
            	}
            	else {
            		
            		dataSrc = in.data;
            		
            	}
            }
            
            // step rank and env.follow.
            delayOffsetEnv += frameSize;
            // The envelope point advances in step with the src pointer, so it stays windowSize/2
            // frames ahead of the window start.
            if(delayOffsetEnv >= in.length)
            {
            	delayBlockEnv++;
            	delayOffsetEnv = 0;
            	if(delayBlockEnv < history.size()) {
            		
            		dataEnv = (byte[]) history.get(delayBlockEnv);
            		
            	}
            	else {
            		
            		dataEnv = in.data;
            		
            	}
            }
            
            // Apply Volume with delay
            if(delayBlockVol >= 0) {

            	// -60 dB is used when valLeft is exactly 0, which keeps log10 from receiving 0.
            	// With the default threshold of -2, such a frame counts as below the threshold and
            	// releases.
            	float levelLeft = -60f;
            	
            	if(Math.abs(valLeft) > 0f) {
                	
                	// A level of 0.9 gives about -0.92 dB, which is above -2, so the attack branch
                	// runs. A level of 0.7 gives about -3.1 dB and releases.
                	levelLeft = (float)(20f * Math.log10(Math.abs(valLeftRank)));
                	
                }

                if(levelLeft <= threshold) {
                	
                	// Release raises the gain toward 1, and Math.min stops it exactly at 1 instead
                	// of overshooting.
                	if(gain < 1f) {
                		
                		// The release step is 0.9 / (releaseTime * rate / 1000). For example, 10 ms
                		// at 44100 Hz gives about 2.04e-3 per frame.
                		gain +=  Math.min(1f - gain, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	else if(gain > 1f) {
                		
                		// The downward step for a gain above 1 is 9 / (releaseTime * rate / 1000).
                		gain -= Math.min(gain - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
                else {

                	// Attack lowers the gain toward 1/ratio, and Math.min stops it exactly at that
                	// floor.
                	if(gain > 1f / ratio) {
                		
                		// The attack step is (1 - 1/ratio) / (attackTime * rate / 1000). For example,
                		// ratio 10, 1 ms and 44100 Hz give 0.9/44.1 per frame, reaching 0.1 after
                		// 45 frames.
                		gain -=  Math.min(gain - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
            
                // The window spans offset-200 to offset-1, and this read is at offset-100. The
                // gain therefore already reflects the 99 frames that follow the sample being
                // written.
                valLeft = Float.intBitsToFloat(((dataVol[delayOffsetVol + 3] & 0xFF) << 24) + ((dataVol[delayOffsetVol + 2] & 0xFF) << 16) + ((dataVol[delayOffsetVol + 1] & 0xFF) << 8) + ((dataVol[delayOffsetVol] & 0xFF)));
                valLeft *= gain;
                
                if(channels > 1) {

                	// The second channel repeats the level and gain logic with gainRight, so in
                	// this code the two channels are limited independently.
                	float levelRight = -60f;

                	if(Math.abs(valRight) > 0f) {
                    
                		levelRight = (float)(20f * Math.log10(Math.abs(valRightRank)));
                	
                	}

                	if(levelRight <= threshold) {
                    	
                    	if(gainRight < 1f) {
                    		
                    		gainRight +=  Math.min(1f - gainRight, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	else if(gainRight > 1f) {
                    		
                    		gainRight -= Math.min(gainRight - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                    else {

                    	if(gainRight > 1f / ratio) {

                    		gainRight -=  Math.min(gainRight - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }

                	valRight = Float.intBitsToFloat(((dataVol[delayOffsetVol + 7] & 0xFF) << 24) + ((dataVol[delayOffsetVol + 6] & 0xFF) << 16) + ((dataVol[delayOffsetVol + 5] & 0xFF) << 8) + ((dataVol[delayOffsetVol + 4] & 0xFF)));
                	valRight *= gainRight;
                	
                }
            	
            }
            
        	// step delayed Vol by one frame
            delayOffsetVol += frameSize;
            if(delayOffsetVol >= in.length)
            {
            	delayBlockVol++;
            	delayOffsetVol = 0;
            	if(delayBlockVol < history.size()) {

                	dataVol = (byte[]) history.get(delayBlockVol);

                }
                else {
                	
                    dataVol = in.data;
                    
                }
            }
            
            // When the volume step was skipped because history was too short, valLeft keeps its
            // earlier value. It is 0 at the start of each call, so the first 100 frames processed
            // after construction are written as 0.
            valLeft = Math.max(Math.min(valLeft, 1f), -1f);
            
            // Writes the float bits back into the current frame, low byte first, which reverses
            // the decoding above.
            final int leftBits = Float.floatToIntBits(valLeft);
            in.data[offset] = (byte)(leftBits);
            in.data[offset + 1] = (byte)(leftBits >>> 8);
            in.data[offset + 2] = (byte)(leftBits >>> 16);
            in.data[offset + 3] = (byte)(leftBits >>> 24);

            // Also apply to the right channel
            if(channels > 1) {

            	// The second channel is clamped and encoded the same way into bytes 4 to 7.
            	valRight = Math.max(Math.min(valRight, 1f), -1f);

            	final int rightBits = Float.floatToIntBits(valRight);
            	in.data[offset + 4] = (byte)(rightBits);
            	in.data[offset + 5] = (byte)(rightBits >>> 8);
            	in.data[offset + 6] = (byte)(rightBits >>> 16);
            	in.data[offset + 7] = (byte)(rightBits >>> 24);
            	
            }
            
        }    
    }
    
    /**
     * Same pipeline for signed 24-bit little-endian samples, 3 bytes per channel. The level path
     * scales samples by 1/8388607, but the output sample is scaled by gain in raw integer units
     * and clamped to ±8388607.
     */
    @Override
    public final void process24(AudioBuffer in, AudioBuffer o, AudioFormat format)
    {
        if(in.time + in.duration < startTime)
        {
            return; // Buffer ends before the effect's start
        }
        
        if(endTime > 0 && in.time > endTime)
        {
            return; // Buffer starts after the effect's end
        }
        
        // As in process32, returning before the history append keeps this buffer out of the delay
        // line.
        if(bypassed) {
            
        	return;
        	
        }
    	
    	
        // Stereo 24-bit gives 6 bytes per frame, so the second sample starts at byte 3.
        final int frameSize = (format.getChannels() * format.getSampleSizeInBits() / 8);

        if(!initialized) {
            
        	initWindow();
        	
        }

        final int channels = format.getChannels();
        
        float valLeft = 0f;
        float valRight = 0f;
       
        // The copy is taken before in.data is rewritten, so delayed reads see the original
        // samples.
        final byte[] copy = new byte[in.length];
        System.arraycopy(in.data, 0, copy, 0, in.length);
        history.add(copy);
        int delayBlockSrc = history.size() - 1;
        int delayOffsetSrc = -(windowSize * frameSize);
        
        int delayBlockEnv = history.size() - 1;
        int delayOffsetEnv = -(windowSize / 2 * frameSize);

        int delayBlockVol = history.size() - 1;
        int delayOffsetVol = -(int) (windowSize / 2 + (0f * format.getSampleRate() / 1000f)) * frameSize;

        byte[] dataSrc = null;
        byte[] dataEnv = null;
        byte[] dataVol = null;
        // For a 256-frame mono buffer of 768 bytes, the window start of -600 becomes 168 in the
        // previous block, which is frame 56.
        while(delayOffsetSrc < 0) {

        	delayOffsetSrc += in.length;
        	delayBlockSrc--;
        	
        }
        if(delayBlockSrc >= 0) {
        	
        	dataSrc = (byte[]) history.get(delayBlockSrc);
        	
        }
        while(delayOffsetEnv < 0) {
        	
        	delayOffsetEnv += in.length;
        	delayBlockEnv--;
        	
        }
        if(delayBlockEnv >= 0) {
        	
        	dataEnv = (byte[]) history.get(delayBlockEnv);
        	
        }
        while(delayOffsetVol < 0) {
        	
        	delayOffsetVol += in.length;
        	delayBlockVol--;
        	
        }
        if(delayBlockVol >= 0) {
        	
        	dataVol = (byte[]) history.get(delayBlockVol);
        	
        }

        // Shrink history to reasonable size
        while(delayBlockSrc > 0 && delayBlockEnv > 0 && delayBlockVol > 0) {
        	
            // Trims history as in process32, keeping the block that holds the window start.
            history.remove(0);
            delayBlockSrc--;
            delayBlockEnv--;
            delayBlockVol--;
            
        }

        for(int offset = 0; offset < in.length; offset += frameSize)
        {

        	float valLeftRank = 0;
        	float valRightRank = 0;

        	int sampleOffsetSrc = delayOffsetSrc;
        	int sampleBlockSrc = delayBlockSrc;
        	
        	// Compute Rank over window
        	if(sampleBlockSrc >= 0 && delayBlockEnv >= 0)
        	{
        		// Sums windowSize weighted samples forward from the window start, crossing into
        		// later blocks as needed.
        		for(int s = 0; s < windowSize; s++)
        		{
	            	if(sampleOffsetSrc >= in.length)
	            	{
	            		sampleBlockSrc++;
	            		if(sampleBlockSrc < history.size()) {
	            			
	            			dataSrc = (byte[]) history.get(sampleBlockSrc);
	            			
	            		}
	            		else {
	            			
	            			dataSrc = in.data;
	            			
	            		}
	            		
	            		sampleOffsetSrc = 0;
	            		
	            	}
	            	// The three bytes are placed in the top 24 bits, and the arithmetic right
	            	// shift sign-extends them. Bytes 00 00 80 give -8388608, and bytes FF FF 7F
	            	// give 8388607.
	            	valLeftRank += ((((dataSrc[sampleOffsetSrc + 2] & 0xFF) << 24) + ((dataSrc[sampleOffsetSrc + 1] & 0xFF) << 16) + ((dataSrc[sampleOffsetSrc] & 0xFF) << 8)) >> 8) / 8388607f * window[s];
	            	if(channels > 1)
	            	{
	            		valRightRank += ((((dataSrc[sampleOffsetSrc + 5] & 0xFF) << 24) + ((dataSrc[sampleOffsetSrc + 4] & 0xFF) << 16) + ((dataSrc[sampleOffsetSrc + 3] & 0xFF) << 8)) >> 8) / 8388607f * window[s];
	            	}
	            	sampleOffsetSrc += frameSize;
	            
        		}
        
        		// Restores the outer src pointer's block after the window walk moved dataSrc.
        		dataSrc = delayBlockSrc < history.size() ? (byte[]) history.get(delayBlockSrc) : in.data;
        		// Calculate rank and envelope follower (power mean)
        		valLeft = ((((dataEnv[delayOffsetEnv + 2] & 0xFF) << 24) + ((dataEnv[delayOffsetEnv + 1] & 0xFF) << 16) + ((dataEnv[delayOffsetEnv] & 0xFF) << 8)) >> 8) / 8388607f;
        		// The level is the root of the squared centre sample plus the squared windowed
        		// sum, both on the 1/8388607 scale.
        		valLeftRank = (float)Math.sqrt(valLeft * valLeft + valLeftRank * valLeftRank);
        		if(channels > 1)
        		{
        			valRight = ((((dataEnv[delayOffsetEnv + 5] & 0xFF) << 24) + ((dataEnv[delayOffsetEnv + 4] & 0xFF) << 16) + ((dataEnv[delayOffsetEnv + 3] & 0xFF) << 8)) >> 8) / 8388607f;
        			valRightRank = (float)Math.sqrt(valRight * valRight + valRightRank * valRightRank);
        		}
   
        	}
        	
            // step src
            delayOffsetSrc += frameSize;
            if(delayOffsetSrc >= in.length)
            {
            	delayBlockSrc++;
            	delayOffsetSrc = 0;
            	if(delayBlockSrc < history.size()) {
            		
            		dataSrc = (byte[]) history.get(delayBlockSrc);
            		
            	}
            	else {
            		
            		dataSrc = in.data;
            		
            	}
            }
            
            // step rank and env.follow.
            delayOffsetEnv += frameSize;
            if(delayOffsetEnv >= in.length)
            {
            	delayBlockEnv++;
            	delayOffsetEnv = 0;
            	if(delayBlockEnv < history.size()) {
            		
            		dataEnv = (byte[]) history.get(delayBlockEnv);
            		
            	}
            	else {
            		
            		dataEnv = in.data;
            		
            	}
            }
            
            // Apply Volume with delay
            if(delayBlockVol >= 0) {
            	
            	// -60 dB stands in for log10 of zero when valLeft is exactly 0.
            	float levelLeft = -60f;
            	
                if(Math.abs(valLeft) > 0f) {
                	
                	levelLeft = (float)(20f * Math.log10(Math.abs(valLeftRank)));
                	
                }

                // At or below the threshold the gain releases toward 1. Above it, the gain attacks
                // toward 1/ratio.
                if(levelLeft <= threshold) {
                	
                	if(gain < 1f) {
                		
                		gain +=  Math.min(1f - gain, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	else if(gain > 1f) {
                		
                		gain -= Math.min(gain - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
                else {

                	if(gain > 1f / ratio) {
                		
                		gain -=  Math.min(gain - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }       
                
                // Unlike the level path, this keeps raw integer units: 4194304 at gain 0.5 becomes
                // 2097152.
                valLeft = ((((dataVol[delayOffsetVol + 2] & 0xFF) << 24) + ((dataVol[delayOffsetVol + 1] & 0xFF) << 16) + ((dataVol[delayOffsetVol] & 0xFF) << 8)) >> 8) * gain;

                if(channels > 1) {

                	float levelRight = -60f;

                	if(Math.abs(valRight) > 0f) {
                    
                		levelRight = (float)(20f * Math.log10(Math.abs(valRightRank)));
                	
                	}
                	
                	if(levelRight <= threshold) {
                    	
                    	if(gainRight < 1f) {
                    		
                    		gainRight +=  Math.min(1f - gainRight, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	else if(gainRight > 1f) {
                    		
                    		gainRight -= Math.min(gainRight - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                    else {

                    	if(gainRight > 1f / ratio) {

                    		gainRight -=  Math.min(gainRight - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                	
                    // The second channel's raw sample comes from bytes 3 to 5 and is scaled by
                    // gainRight.
                    valRight = ((((dataVol[delayOffsetVol + 5] & 0xFF) << 24) + ((dataVol[delayOffsetVol + 4] & 0xFF) << 16) + ((dataVol[delayOffsetVol + 3] & 0xFF) << 8)) >> 8) * gainRight;
                	
                }
            	
            }
            
            // step delayed Vol by one frame
            delayOffsetVol += frameSize;
            if(delayOffsetVol >= in.length)
            {
            	delayBlockVol++;
            	delayOffsetVol = 0;
            	
            	if(delayBlockVol < history.size()) {

                	dataVol = (byte[]) history.get(delayBlockVol);

                }
                else {
                	
                    dataVol = in.data;
                    
                }
            }
            
            // Clamping to ±8388607 means -8388608 is not written for the first channel.
            valLeft = Math.max(Math.min(valLeft, 8388607f), -8388607f);

            // The (int) cast truncates toward zero. The low three bytes of the two's-complement
            // value are then written back low byte first.
            final int left = (int)valLeft;
            in.data[offset] = (byte)(left);
            in.data[offset + 1] = (byte)(left >>> 8);
            in.data[offset + 2] = (byte)(left >>> 16);

            if(channels > 1) {

            	// The second channel is clamped the same way and written to bytes 3 to 5.
            	valRight = Math.max(Math.min(valRight, 8388607f), -8388607f);
	            
	            final int right = (int)valRight;
	            in.data[offset + 3] = (byte)(right);
	            in.data[offset + 4] = (byte)(right >>> 8);
	            in.data[offset + 5] = (byte)(right >>> 16);
            	
            }
            
        }    
    }
    
    /**
     * Signed 16-bit little-endian version. The level path divides by 32767, while the output is
     * scaled in raw short units and clamped to [-32768, 32767].
     */
    @Override
    public final void process16(AudioBuffer in, AudioBuffer o, AudioFormat format)
    {
        if(in.time + in.duration < startTime)
        {
            return; // Buffer ends before the effect's start
        }
        
        if(endTime > 0 && in.time > endTime)
        {
            return; // Buffer starts after the effect's end
        }
        
        // As in the other formats, returning here leaves history unchanged.
        if(bypassed) {
            
        	return;
        	
        }
    	
    	
        // Stereo 16-bit gives 4 bytes per frame, so the second sample starts at byte 2.
        final int frameSize = (format.getChannels() * format.getSampleSizeInBits() / 8);

        if(!initialized) {
            
        	initWindow();
        	
        }

        final int channels = format.getChannels();
        
        float valLeft = 0f;
        float valRight = 0f;
       
        // The copy is stored before in.data is modified, so delayed reads see the original input.
        final byte[] copy = new byte[in.length];
        System.arraycopy(in.data, 0, copy, 0, in.length);
        history.add(copy);
        int delayBlockSrc = history.size() - 1;
        int delayOffsetSrc = -(windowSize * frameSize);
        
        int delayBlockEnv = history.size() - 1;
        int delayOffsetEnv = -(windowSize / 2 * frameSize);

        int delayBlockVol = history.size() - 1;
        int delayOffsetVol = -(int) (windowSize / 2 + (0f * format.getSampleRate() / 1000f)) * frameSize;

        byte[] dataSrc = null;
        byte[] dataEnv = null;
        byte[] dataVol = null;
        // Steps back whole blocks until the window start has a non-negative offset. The same
        // length-per-block assumption applies as in the other formats.
        while(delayOffsetSrc < 0) {

        	delayOffsetSrc += in.length;
        	delayBlockSrc--;
        	
        }
        if(delayBlockSrc >= 0) {
        	
        	dataSrc = (byte[]) history.get(delayBlockSrc);
        	
        }
        while(delayOffsetEnv < 0) {
        	
        	delayOffsetEnv += in.length;
        	delayBlockEnv--;
        	
        }
        if(delayBlockEnv >= 0) {
        	
        	dataEnv = (byte[]) history.get(delayBlockEnv);
        	
        }
        while(delayOffsetVol < 0) {
        	
        	delayOffsetVol += in.length;
        	delayBlockVol--;
        	
        }
        if(delayBlockVol >= 0) {
        	
        	dataVol = (byte[]) history.get(delayBlockVol);
        	
        }

        // Shrink history to reasonable size
        while(delayBlockSrc > 0 && delayBlockEnv > 0 && delayBlockVol > 0) {
        	
            // Removes blocks only while all three pointers remain past index 0.
            history.remove(0);
            delayBlockSrc--;
            delayBlockEnv--;
            delayBlockVol--;
            
        }

        for(int offset = 0; offset < in.length; offset += frameSize)
        {

        	float valLeftRank = 0;
        	float valRightRank = 0;

        	int sampleOffsetSrc = delayOffsetSrc;
        	int sampleBlockSrc = delayBlockSrc;
        	
        	// Compute Rank over window
        	if(sampleBlockSrc >= 0 && delayBlockEnv >= 0)
        	{
        		// Walks windowSize frames forward from the window start, accumulating weighted
        		// normalised samples.
        		for(int s = 0; s < windowSize; s++)
        		{
	            	if(sampleOffsetSrc >= in.length)
	            	{
	            		sampleBlockSrc++;
	            		if(sampleBlockSrc < history.size()) {
	            			
	            			dataSrc = (byte[]) history.get(sampleBlockSrc);
	            			
	            		}
	            		else {
	            			
	            			dataSrc = in.data;
	            			
	            		}
	            		
	            		sampleOffsetSrc = 0;
	            		
	            	}
	            	// The two bytes are combined and cast to short to restore the sign. Bytes 00
	            	// 80 give -32768, which is about -1.00003 after dividing by 32767.
	            	valLeftRank += (short)(((dataSrc[sampleOffsetSrc + 1] & 0xFF) << 8) + (dataSrc[sampleOffsetSrc] & 0xFF)) / 32767f * window[s];
	            	if(channels > 1)
	            	{
	            		valRightRank += (short)(((dataSrc[sampleOffsetSrc + 3] & 0xFF) << 8) + (dataSrc[sampleOffsetSrc + 2] & 0xFF)) / 32767f * window[s];
	            	}
	            	sampleOffsetSrc += frameSize;
	            
        		}
        
        		// Restores the outer src pointer's block after the window walk moved dataSrc.
        		dataSrc = delayBlockSrc < history.size() ? (byte[]) history.get(delayBlockSrc) : in.data;
        		// Calculate rank and envelope follower (power mean)
        		valLeft = (short)(((dataEnv[delayOffsetEnv + 1] & 0xFF) << 8) + (dataEnv[delayOffsetEnv] & 0xFF)) / 32767f;
        		// The centre sample and the windowed sum combine as the root of their squares.
        		valLeftRank = (float)Math.sqrt(valLeft * valLeft + valLeftRank * valLeftRank);
        		if(channels > 1)
        		{
        			valRight = (short)(((dataEnv[delayOffsetEnv + 3] & 0xFF) << 8) + (dataEnv[delayOffsetEnv + 2] & 0xFF)) / 32767f;
        			valRightRank = (float)Math.sqrt(valRight * valRight + valRightRank * valRightRank);
        		}
   
        	}
        	
            // step src
            delayOffsetSrc += frameSize;
            if(delayOffsetSrc >= in.length)
            {
            	delayBlockSrc++;
            	delayOffsetSrc = 0;
            	if(delayBlockSrc < history.size()) {
            		
            		dataSrc = (byte[]) history.get(delayBlockSrc);
            		
            	}
            	else {
            		
            		dataSrc = in.data;
            		
            	}
            }
            
            // step rank and env.follow.
            delayOffsetEnv += frameSize;
            if(delayOffsetEnv >= in.length)
            {
            	delayBlockEnv++;
            	delayOffsetEnv = 0;
            	if(delayBlockEnv < history.size()) {
            		
            		dataEnv = (byte[]) history.get(delayBlockEnv);
            		
            	}
            	else {
            		
            		dataEnv = in.data;
            		
            	}
            }
            
            // Apply Volume with delay
            if(delayBlockVol >= 0) {
            	
            	// -60 dB is used when valLeft is exactly 0, so log10 never receives 0 on that
            	// path.
            	float levelLeft = -60f;
            	
                if(Math.abs(valLeft) > 0f) {
                	
                	levelLeft = (float)(20f * Math.log10(Math.abs(valLeftRank)));
                	
                }

                if(levelLeft <= threshold) {
                	
                	if(gain < 1f) {
                		
                		gain +=  Math.min(1f - gain, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	else if(gain > 1f) {
                		
                		gain -= Math.min(gain - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
                else {

                	// The attack branch lowers gain toward 1/ratio, with Math.min stopping it at
                	// that floor.
                	if(gain > 1f / ratio) {
                		
                		gain -=  Math.min(gain - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
                
                // The delayed output sample stays in raw short units, so 16384 at gain 0.5 becomes
                // 8192.
                valLeft = (short)(((dataVol[delayOffsetVol + 1] & 0xFF) << 8) + (dataVol[delayOffsetVol] & 0xFF));
                valLeft *= gain;

                if(channels > 1) {

                	float levelRight = -60f;

                	if(Math.abs(valRight) > 0f) {
                    
                		levelRight = (float)(20f * Math.log10(Math.abs(valRightRank)));
                	
                	}
                	
                	if(levelRight <= threshold) {
                    	
                    	if(gainRight < 1f) {
                    		
                    		gainRight +=  Math.min(1f - gainRight, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	else if(gainRight > 1f) {
                    		
                    		gainRight -= Math.min(gainRight - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                    else {

                    	if(gainRight > 1f / ratio) {

                    		gainRight -=  Math.min(gainRight - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                	
                    // The second channel reads bytes 2 and 3 and is scaled by gainRight.
                    valRight = (short)(((dataVol[delayOffsetVol + 3] & 0xFF) << 8) + (dataVol[delayOffsetVol + 2] & 0xFF));
                    valRight *= gainRight;

                }
            	
            }
            
            // step delayed Vol by one frame
            delayOffsetVol += frameSize;
            if(delayOffsetVol >= in.length)
            {
            	delayBlockVol++;
            	delayOffsetVol = 0;
            	
            	if(delayBlockVol < history.size()) {

                	dataVol = (byte[]) history.get(delayBlockVol);

                }
                else {
                	
                    dataVol = in.data;
                    
                }
            }
            
            // Clamps to the short range. The (int) cast that follows truncates toward zero, so
            // -100.7 becomes -100.
            valLeft = Math.max(Math.min(valLeft, 32767f), -32768f);

            final int left = (int)valLeft;
            // Writes the low byte, then the high byte, matching the decoding order.
            in.data[offset] = (byte)(left);
            in.data[offset + 1] = (byte)(left >>> 8);

            // Also apply to the right channel
            if(channels > 1) {

            	// The second channel is clamped to the short range and written to bytes 2 and 3.
            	valRight = Math.max(Math.min(valRight, 32767f), -32768f);
	            
	            final int right = (int)(valRight);
	            in.data[offset + 2] = (byte)(right);
	            in.data[offset + 3] = (byte)(right >>> 8);
            	
            }
            
        }    
    }
    
    /**
     * Unsigned 8-bit version: each sample byte is offset by 128, so 128 is silence. The level path
     * divides by 127, and the output is scaled around zero, clamped to [-128, 127] and shifted
     * back up by 128.
     */
    @Override
    public final void process8(AudioBuffer in, AudioBuffer o, AudioFormat format)
    {
        if(in.time + in.duration < startTime)
        {
            return; // Buffer ends before the effect's start
        }
        
        if(endTime > 0 && in.time > endTime)
        {
            return; // Buffer starts after the effect's end
        }
        
        // Returning here keeps this buffer out of history, as in the other formats.
        if(bypassed) {
            
        	return;
        	
        }
    	
    	
        // Stereo 8-bit gives 2 bytes per frame, one byte per channel.
        final int frameSize = (format.getChannels() * format.getSampleSizeInBits() / 8);

        if(!initialized) {
            
        	initWindow();
        	
        }

        final int channels = format.getChannels();
        
        float valLeft = 0f;
        float valRight = 0f;
       
        // The copy is stored before in.data is rewritten, so delayed reads see the original bytes.
        final byte[] copy = new byte[in.length];
        System.arraycopy(in.data, 0, copy, 0, in.length);
        history.add(copy);
        int delayBlockSrc = history.size() - 1;
        int delayOffsetSrc = -(windowSize * frameSize);
        
        int delayBlockEnv = history.size() - 1;
        int delayOffsetEnv = -(windowSize / 2 * frameSize);

        int delayBlockVol = history.size() - 1;
        int delayOffsetVol = -(int) (windowSize / 2 + (0f * format.getSampleRate() / 1000f)) * frameSize;

        byte[] dataSrc = null;
        byte[] dataEnv = null;
        byte[] dataVol = null;
        while(delayOffsetSrc < 0) {

        	delayOffsetSrc += in.length;
        	delayBlockSrc--;
        	
        }
        if(delayBlockSrc >= 0) {
        	
        	dataSrc = (byte[]) history.get(delayBlockSrc);
        	
        }
        while(delayOffsetEnv < 0) {
        	
        	delayOffsetEnv += in.length;
        	delayBlockEnv--;
        	
        }
        if(delayBlockEnv >= 0) {
        	
        	dataEnv = (byte[]) history.get(delayBlockEnv);
        	
        }
        while(delayOffsetVol < 0) {
        	
        	delayOffsetVol += in.length;
        	delayBlockVol--;
        	
        }
        if(delayBlockVol >= 0) {
        	
        	dataVol = (byte[]) history.get(delayBlockVol);
        	
        }

        // Shrink history to reasonable size
        while(delayBlockSrc > 0 && delayBlockEnv > 0 && delayBlockVol > 0) {
        	
            // Trims history only while every pointer is beyond the first block.
            history.remove(0);
            delayBlockSrc--;
            delayBlockEnv--;
            delayBlockVol--;
            
        }

        for(int offset = 0; offset < in.length; offset += frameSize)
        {

        	float valLeftRank = 0;
        	float valRightRank = 0;

        	int sampleOffsetSrc = delayOffsetSrc;
        	int sampleBlockSrc = delayBlockSrc;
        	
        	// Compute Rank over window
        	if(sampleBlockSrc >= 0 && delayBlockEnv >= 0)
        	{
        		for(int s = 0; s < windowSize; s++)
        		{
	            	if(sampleOffsetSrc >= in.length)
	            	{
	            		sampleBlockSrc++;
	            		if(sampleBlockSrc < history.size()) {
	            			
	            			dataSrc = (byte[]) history.get(sampleBlockSrc);
	            			
	            		}
	            		else {
	            			
	            			dataSrc = in.data;
	            			
	            		}
	            		
	            		sampleOffsetSrc = 0;
	            		
	            	}
	            	// Subtracting 128 centres the byte on zero. Byte 0 gives -128, about -1.008
	            	// after dividing by 127, and byte 255 gives 127, which is 1.0.
	            	valLeftRank += (((dataSrc[sampleOffsetSrc] & 0xFF) - 128)) / 127f * window[s];
	            	if(channels > 1)
	            	{
	            		valRightRank += (((dataSrc[sampleOffsetSrc + 1] & 0xFF) - 128)) / 127f * window[s];
	            	}
	            	sampleOffsetSrc += frameSize;
	            
        		}
        
        		// Restores the outer src pointer's block after the window walk moved dataSrc.
        		dataSrc = delayBlockSrc < history.size() ? (byte[]) history.get(delayBlockSrc) : in.data;
        		// Calculate rank and envelope follower (power mean)
        		valLeft = (((dataEnv[delayOffsetEnv] & 0xFF) - 128)) / 127f;
        		// The level again combines the centre sample and the windowed sum as the root of
        		// their squares.
        		valLeftRank = (float)Math.sqrt(valLeft * valLeft + valLeftRank * valLeftRank);
        		if(channels > 1)
        		{
        			valRight = (((dataEnv[delayOffsetEnv + 1] & 0xFF) - 128)) / 127f;
        			valRightRank = (float)Math.sqrt(valRight * valRight + valRightRank * valRightRank);
        		}
   
        	}
        	
            // step src
            delayOffsetSrc += frameSize;
            if(delayOffsetSrc >= in.length)
            {
            	delayBlockSrc++;
            	delayOffsetSrc = 0;
            	if(delayBlockSrc < history.size()) {
            		
            		dataSrc = (byte[]) history.get(delayBlockSrc);
            		
            	}
            	else {
            		
            		dataSrc = in.data;
            		
            	}
            }
            
            // step rank and env.follow.
            delayOffsetEnv += frameSize;
            if(delayOffsetEnv >= in.length)
            {
            	delayBlockEnv++;
            	delayOffsetEnv = 0;
            	if(delayBlockEnv < history.size()) {
            		
            		dataEnv = (byte[]) history.get(delayBlockEnv);
            		
            	}
            	else {
            		
            		dataEnv = in.data;
            		
            	}
            }
            
            // Apply Volume with delay
            if(delayBlockVol >= 0) {
            	
            	// -60 dB covers a centre sample of exactly 0, which is byte 128 in this format.
            	float levelLeft = -60f;
            	
                if(Math.abs(valLeft) > 0f) {
                	
                	levelLeft = (float)(20f * Math.log10(Math.abs(valLeftRank)));
                	
                }

                if(levelLeft <= threshold) {
                	
                	if(gain < 1f) {
                		
                		gain +=  Math.min(1f - gain, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	else if(gain > 1f) {
                		
                		gain -= Math.min(gain - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
                else {

                	if(gain > 1f / ratio) {
                		
                		gain -=  Math.min(gain - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                		
                	}
                	
                }
                
                // The output keeps the centred raw value, so byte 192 gives 64, and at gain 0.5
                // that becomes 32.
                valLeft = (((dataVol[delayOffsetVol] & 0xFF) - 128));
                valLeft *= gain;

                if(channels > 1) {
                	
                	float levelRight = -60f;
                	
                	if(Math.abs(valRight) > 0f) {
                    
                		levelRight = (float)(20f * Math.log10(Math.abs(valRightRank)));
                	
                	}
                	
                	if(levelRight <= threshold) {
                    	
                    	if(gainRight < 1f) {
                    		
                    		gainRight +=  Math.min(1f - gainRight, (1f - 0.1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	else if(gainRight > 1f) {
                    		
                    		gainRight -= Math.min(gainRight - 1f, (10f - 1f) / (releaseTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                    else {

                    	if(gainRight > 1f / ratio) {

                    		gainRight -=  Math.min(gainRight - 1f / ratio, (1f - 1f / ratio) / (attackTime * format.getSampleRate() / 1000f));
                    		
                    	}
                    	
                    }
                	
                    // The second channel reads byte 1 of the frame and is scaled by gainRight.
                    valRight = (((dataVol[delayOffsetVol + 1] & 0xFF) - 128));
                    valRight *= gainRight;

                }
            	
            }
            
            // step delayed Vol by one frame
            delayOffsetVol += frameSize;
            if(delayOffsetVol >= in.length)
            {
            	delayBlockVol++;
            	delayOffsetVol = 0;
            	
            	if(delayBlockVol < history.size()) {

                	dataVol = (byte[]) history.get(delayBlockVol);

                }
                else {
                	
                    dataVol = in.data;
                    
                }
            }
            
            // Clamping to [-128, 127] keeps the value plus 128 within 0 to 255.
            valLeft = Math.max(Math.min(valLeft, 127f), -128f);

            // Adding 128 restores the unsigned form, and the cast keeps the low 8 bits. For
            // example, 72 becomes 200, stored as the byte with bits 0xC8.
            in.data[offset] = (byte)(valLeft + 128f);

            // Also apply to the right channel
            if(channels > 1) {

            	valRight = Math.max(Math.min(valRight, 127f), -128f);
	            
	            // The second channel is clamped and stored the same way in byte 1.
	            in.data[offset + 1] = (byte)(valRight + 128f);
            	
            }
            
        }    
    }
    
    
    /**
     * Sets windowSize to 200 frames, reallocates window only when it is missing or has a different
     * length, fills it and marks the effect initialised. Because the size does not depend on the
     * sample rate, the 100-frame delay is about 2.27 ms at 44100 Hz.
     */
    private void initWindow()
    {

        windowSize = 200;

        if(window == null)
            window = new float[windowSize];
        if(window.length != windowSize)
            window = new float[windowSize];
        // fillWindow fills the whole array. Its values are the weights that every process method
        // multiplies into the windowed sum.
        MathUtil.fillWindow(window);
        initialized = true;
    	
    }
}
