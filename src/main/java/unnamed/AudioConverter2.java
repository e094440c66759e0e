package unnamed;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class AudioConverter2 implements Runnable {

	public JDialog dialog;
	public AudioDocument source;
	public AudioDocument target;
	public ProgressDialog2 progressDialog;
	public boolean running = false;
	public boolean done = false;
	public MainFrame owner;

	/**
	 * A session that converts source into a new file beside it, of the format the dialog chose,
	 * with its progress dialog; null, after a message, when the file cannot be made.
	 */
	static AudioConverter2 create(AudioDocument source, AudioFormatDialog dialog) {
		AudioConverter2 session = new AudioConverter2();
		try {
			session.target = new AudioDocument(FirDesign.tempName(source.getPath()), "rw", true, dialog.getFormat());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(AppContext.frame, "Cannot create the file", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		session.source = source;
		session.dialog = dialog;
		session.owner = AppContext.frame;
		session.progressDialog = new ProgressDialog2(AppContext.frame, session);
		session.progressDialog.setLocationRelativeTo(AppContext.frame);
		return session;
	}

	@Override
	public final void run() {
		try {
			// A false result is reported, the target closed and the progress dialog closed. Only
			// the success path below marks the owner modified and sets done.
			if(!convert(source,target,progressDialog)) {
				JOptionPane.showMessageDialog(dialog,"Detected an error when attempting to convert","Error",JOptionPane.ERROR_MESSAGE);
				target.close();
				progressDialog.dispose();
				running=false;
				return;
			}
		} catch(IOException ex) {
			// The IOException path leaves the target open and done false.
			JOptionPane.showMessageDialog(dialog,"Error when converting file.","Error",JOptionPane.ERROR_MESSAGE);
			progressDialog.dispose();
			running=false;
			return;
		}
		progressDialog.dispose();
		owner.setModified(true);
		dialog.dispose();
		running=false;
		done=true;
		return;
	}

	public final boolean convert(AudioDocument inputFile, AudioDocument outputFile, ProgressDialog2 progress) {
		// The sample rates are compared as floats, so the same-rate path needs them to match
		// exactly. Any difference picks upsampling or downsampling.
		if(outputFile.getFormat().getSampleRate()==inputFile.getFormat().getSampleRate()) {
			// Change the bit depth and channel count
			return convertSameRate(inputFile,outputFile,progress);
		} else if(outputFile.getFormat().getSampleRate()>inputFile.getFormat().getSampleRate()) {
			// Upsample, converting bit depth and channel count
			return convertUpsampling(inputFile,outputFile,progress);
		} else {
			// Downsample, converting bit depth and channel count
			return convertDownsampling(inputFile,outputFile,progress);
		}
	}
	private boolean convertSameRate(AudioDocument inputFile, AudioDocument outputFile, ProgressDialog2 progress) {
		long originalToRead = 0;
		AudioFormat outputFormat = outputFile.getFormat();
		// Bytes per frame come from channels times bits divided by 8. For example, 2 channels at
		// 16 bits gives 4 bytes per frame.
		int outputBytesPerFrame = (outputFormat.getChannels()*outputFormat.getSampleSizeInBits())/8;
		byte[] outputBuffer = new byte[outputBytesPerFrame];
		// The output length is reset to 0, then grows by one frame for each frame written.
		outputFile.setLength(0);
		AudioFormat inputFormat = inputFile.getFormat();
		int inputBytesPerFrame = (inputFormat.getChannels()*inputFormat.getSampleSizeInBits())/8;
		byte[] inputBuffer = new byte[inputBytesPerFrame];
		double[] newSamples = new double[inputFormat.getChannels()];
		for(int i=0;i<newSamples.length;i++){
			newSamples[i] = 0;
		}
		double[] finalSamples = new double[outputFormat.getChannels()];
		try {
			if(inputFile.prepare("data")) {
				if(progress!=null)
					progress.setRange(0,(int)((inputFile.length()/(long)1000)));
			} else {
				return false;
			}
			while(originalToRead < inputFile.length()) {
				// Get a frame
				int toRead = Math.min(inputBytesPerFrame,(int)(inputFile.length()-originalToRead));
				inputFile.read(inputBuffer,0,toRead);
				// Update counter
				originalToRead += toRead;
				// Display update
				if(progress!=null)
					progress.setValue((int)(originalToRead/(long)1000));
				// Reset accumulation
				for(int i=0;i<outputFormat.getChannels();i++){
					finalSamples[i] = 0;
				}
				// Accumulate data for input channels
				for(int i=0;i<inputFormat.getChannels();i++) {
					newSamples[i] = adcIn(inputBuffer,inputFormat.getSampleSizeInBits(),i);
					// Input channel i is mapped to output channel (i*out)/in. With 2 inputs and 1
					// output, both inputs sum into channel 0. With 1 input and 2 outputs, only
					// channel 0 is filled here.
					finalSamples[(i*finalSamples.length)/newSamples.length] += newSamples[i];
				}
				// Average
				if(inputFormat.getChannels()>finalSamples.length) {
					for(int i=0;i<finalSamples.length;i++) {
						// The divisor is the integer ratio of input to output channels. For
						// example, 2 to 1 divides the sum by 2, while 3 to 2 divides by 1.
						finalSamples[i] /= (inputFormat.getChannels()/finalSamples.length);
					}
				} else {
					for(int i=inputFormat.getChannels();i<outputFormat.getChannels();i++) {
						// When there are fewer input channels, the extra output channels copy the
						// previous channel. For example, mono becomes two identical channels.
						finalSamples[i] = finalSamples[i-1];
					}
				}
				for(int i=0;i<outputFormat.getChannels();i++) {
					// Rescale to the output bit depth
					finalSamples[i] = convertBitDepth(finalSamples[i],inputFormat.getSampleSizeInBits(),
							outputFormat.getSampleSizeInBits());
					// Write to output buffer
					adcOut(finalSamples[i],outputBuffer, outputFormat.getSampleSizeInBits(),i);
				}
				outputFile.write(outputBuffer,0,outputBytesPerFrame);
				outputFile.setLength(outputFile.length()+outputBytesPerFrame);
				// A cancel stops the loop but still finishes the write, so a partial output is
				// kept.
				if(progress!=null&&progress.isCancelled())
					break;
			}
			return outputFile.finish();
		} catch(IOException ex) {
			return false;
		}
	}
	private boolean convertDownsampling(AudioDocument inputFile, AudioDocument outputFile, ProgressDialog2 progress) {
		float nyquist = outputFile.getFormat().getSampleRate() / 2;// /2 for Nyquist-Shannon
		float transitionWidth = 200;
		// The cutoff is normalised to the input rate, because filtering runs before decimation.
		float cutoff = (nyquist-transitionWidth)/(inputFile.getFormat().getSampleRate());
		// integer number representing attenuation in dB
		int attenuation = 4;
		// calculate the order of the filter (must be even) N
		int N = (int)(attenuation/(transitionWidth/inputFile.getFormat().getSampleRate()));
		// The order is forced to be even, so the tap count N+1 is odd.
		if(N%2!=0)
			N++;
		float[] h = new float[N+1];
		// call custom method to calculate the coefficients
		MathUtil.lowPassKernel(h, cutoff, 1);
		long originalToRead = 0;
		AudioFormat outputFormat = outputFile.getFormat();
		int outputBytesPerFrame = (outputFormat.getChannels()*outputFormat.getSampleSizeInBits())/8;
		byte[] outputBuffer = new byte[outputBytesPerFrame];// Buffers a frame before writing
		outputFile.setLength(0);
		AudioFormat inputFormat = inputFile.getFormat();
		int inputBytesPerFrame = (inputFormat.getChannels()*inputFormat.getSampleSizeInBits())/8;
		byte[] inputBuffer = new byte[inputBytesPerFrame];// Gets frame by frame
		double acc = 0;
		double rateChange = ((double)outputFormat.getSampleRate())/((double)inputFormat.getSampleRate());
		double[] filterData = new double[inputFormat.getChannels()];
		for(int i=0;i<filterData.length;i++){
			filterData[i] = 0;
		}
		double[] previousSamples = new double[inputFormat.getChannels()];
		for(int i=0;i<previousSamples.length;i++){
			previousSamples[i] = 0;
		}
		// The six rows hold the newest six output frames. Row 5 is the newest, and their mean is
		// what gets written.
		double[][] newSamples = new double[6][outputFormat.getChannels()];// Output to be averaged and written
		for(int i=0;i<6;i++) {
			for(int j=0;j<newSamples[0].length;j++) {
				newSamples[i][j] = 0;
			}
		}
		double[] finalSamples = new double[outputFormat.getChannels()];
		// Ring buffer
		float[][] ringBuffer = new float[inputFormat.getChannels()][N+1];// full convolution filter length buffer
		int ringBufferPosition = 0;
		try {
			if(inputFile.prepare("data")) {
				if(progress!=null)
					progress.setRange(0,(int)((inputFile.length()/(long)1000)));
			} else {
				return false;
			}
			for(int i=0;i<N;i++) {
				int toRead = Math.min(inputBytesPerFrame,(int)(inputFile.length()-originalToRead));
				// The prefill stops early only when the input runs out.
				if(toRead<=0){
					break;
				} else {
					inputFile.read(inputBuffer,0,toRead);
				}
				for(int j=0;j<inputFormat.getChannels();j++) {
					ringBuffer[j][i] = (float) adcIn(inputBuffer,inputFormat.getSampleSizeInBits(),j);
				}
				// Update counter
				originalToRead += toRead;
				// Display update
				if(progress!=null)
					progress.setValue((int)(originalToRead/(long)1000));
				// Check if a new block is required
				acc += rateChange;
			}
			int overflowPosition = N;
			while(originalToRead < inputFile.length()) {
				// Get a frame
				int toRead = Math.min(inputBytesPerFrame,(int)(inputFile.length()-originalToRead));
				inputFile.read(inputBuffer,0,toRead);
				// Update counter
				originalToRead += toRead;
				// Display update
				if(progress!=null)
					progress.setValue((int)(originalToRead/(long)1000));
				// Check if a new block is required
				acc += rateChange;
				// Filter each input channel through the ring buffer
				for(int i=0;i<inputFormat.getChannels();i++) {
					// The newest input goes in at overflowPosition, and convolution starts at
					// ringBufferPosition. The two advance together, one input frame at a time.
					ringBuffer[i][overflowPosition] = (float) adcIn(inputBuffer,inputFormat.getSampleSizeInBits(),i);
					filterData[i] = 0;// new data for signal
					int offset = ringBufferPosition;
					for(int acting=0;acting<N+1;acting++){
						filterData[i] += h[acting] * ringBuffer[i][offset];
						offset++;
						if(offset==N+1) {
							offset = 0;
						}
					}
				}
				overflowPosition++;
				if(overflowPosition==N+1)
					overflowPosition = 0;
				ringBufferPosition++;
				if(ringBufferPosition==N+1)
					ringBufferPosition = 0;
				// acc grows by the output-to-input rate ratio for every input frame, and one frame
				// is written each time it reaches 1. For example, 48000 to 24000 gives 0.5, so one
				// output is written per two inputs.
				if(acc>=1) {
					// Reset accumulation
					for(int i=0;i<outputFormat.getChannels();i++){
						newSamples[5][i] = 0;
					}
					// Accumulate data for input channels
					for(int i=0;i<inputFormat.getChannels();i++) {
						newSamples[5][(i*newSamples[0].length)/filterData.length] += filterData[i];
					}
					// Average
					if(inputFormat.getChannels()>newSamples[0].length) {
						for(int i=0;i<newSamples[0].length;i++) {
							newSamples[5][i] /= (inputFormat.getChannels()/newSamples[0].length);
						}
					} else {
						for(int i=inputFormat.getChannels();i<outputFormat.getChannels();i++) {
							newSamples[5][i] = newSamples[5][i-1];
						}
					}
					// Average out last 6 frames
					for(int i=0;i<outputFormat.getChannels();i++) {
						finalSamples[i] = 0;
						for(int j=0;j<6;j++){
							finalSamples[i] += newSamples[j][i];
						}
						// Each written frame is the mean of the last six filtered frames. The
						// first five outputs include zero rows that were never filled.
						finalSamples[i] /= 6;
						finalSamples[i] = convertBitDepth(finalSamples[i],inputFormat.getSampleSizeInBits(),
								outputFormat.getSampleSizeInBits());
						// Write to output buffer
						adcOut(finalSamples[i],outputBuffer, outputFormat.getSampleSizeInBits(),i);
					}
					outputFile.write(outputBuffer,0,outputBytesPerFrame);
					outputFile.setLength(outputFile.length()+outputBytesPerFrame);
					// Move newSamples forward
					for(int i=0;i<5;i++) {
						for(int j=0;j<outputFormat.getChannels();j++){
							newSamples[i][j] = newSamples[i+1][j];
						}
					}
					// Subtracting 1 instead of resetting keeps the fractional remainder, so the
					// average output rate stays exact over time.
					acc--;
				}
				for(int i=0;i<filterData.length;i++){
					previousSamples[i] = filterData[i];
				}
				if(progress!=null&&progress.isCancelled())
					break;
			}
			return outputFile.finish();
		} catch(IOException ex) {
			return false;
		}
	}
	private boolean convertUpsampling(AudioDocument inputFile, AudioDocument outputFile, ProgressDialog2 progress) {
		float nyquist = outputFile.getFormat().getSampleRate() / 2;// /2 for Nyquist-Shannon
		float transitionWidth = 200;
		// Here the cutoff is normalised to the output rate, while the order still uses the input
		// rate.
		float cutoff = (nyquist-transitionWidth)/outputFile.getFormat().getSampleRate();
		// integer number representing attenuation in dB
		int attenuation = 4;
		// calculate the order of the filter (must be even) N
		int N = (int)(attenuation/(transitionWidth/inputFile.getFormat().getSampleRate()));
		if(N%2!=0)
			N++;
		float[] h = new float[N+1];
		// call custom method to calculate the coefficients
		MathUtil.lowPassKernel(h, cutoff, 1);
		long inputStreamPosition = 0l;
		AudioFormat outputFormat = outputFile.getFormat();
		int outputBytesPerFrame = (outputFormat.getChannels()*outputFormat.getSampleSizeInBits())/8;
		byte[] outputBuffer = new byte[outputBytesPerFrame];// Buffers a frame before writing
		outputFile.setLength(0);
		AudioFormat inputFormat = inputFile.getFormat();
		int inputBytesPerFrame = (inputFormat.getChannels()*inputFormat.getSampleSizeInBits())/8;
		byte[] inputBuffer = new byte[inputBytesPerFrame];// Gets frame by frame
		double rateChange = ((double)outputFormat.getSampleRate())/((double)inputFormat.getSampleRate());
		double[] previousSamples = new double[outputFormat.getChannels()];
		double[] currentSamples = new double[outputFormat.getChannels()];
		double[][] ringBuffer = new double[outputFormat.getChannels()][N+1];// full convolution filter length buffer
		int ringBufferPosition = 0;
		int filterBufferPosition = 0;
		boolean readyToUpsampleStream = false;// Used after buffer is filled at least one time
		try {
			if(inputFile.prepare("data")) {
			} else {
				return false;
			}
			// Get first stream sample
			int r = Math.min(inputBytesPerFrame,(int)inputFile.length());
			inputFile.read(inputBuffer,0,r);
			inputStreamPosition += r;
			// Begin sample read here
			for(int i=0;i<outputFormat.getChannels();i++) {
				currentSamples[i] = 0;
			}
			for(int i=0;i<inputFormat.getChannels();i++) {
				currentSamples[(i*currentSamples.length)/(inputFormat.getChannels())] += adcIn(inputBuffer,inputFormat.getSampleSizeInBits(),i);
			}
			if(inputFormat.getChannels()>currentSamples.length) {
				for(int i=0;i<previousSamples.length;i++) {
					currentSamples[i] /= (inputFormat.getChannels()/currentSamples.length);
				}
			} else {
				for(int i=inputFormat.getChannels();i<outputFormat.getChannels();i++) {
					currentSamples[i] = currentSamples[i-1];
				}
			}
			// acc starts at the rate ratio, not 0, so the first input frame is already counted.
			double acc = rateChange;
			if(progress!=null)
				progress.setRange(0,(int)((inputFile.length()/(long)1000)));
			while(inputStreamPosition < inputFile.length()) {
				// Get next packet from stream
				int toRead = Math.min(inputBytesPerFrame,(int)(inputFile.length()-inputStreamPosition));
				inputFile.read(inputBuffer,0,toRead);
				// Update counter
				inputStreamPosition += toRead;
				// Display update
				if(progress!=null)
					progress.setValue((int)(inputStreamPosition/(long)1000));
				// Move current data into previous
				for(int i=0;i<previousSamples.length;i++) {
					previousSamples[i] = currentSamples[i];
				}
				// Refresh current data
				for(int i=0;i<outputFormat.getChannels();i++) {
					currentSamples[i] = 0;
				}
				// New data
				for(int i=0;i<inputFormat.getChannels();i++) {
					currentSamples[(i*currentSamples.length)/(inputFormat.getChannels())] += adcIn(inputBuffer,inputFormat.getSampleSizeInBits(),i);
				}
				if(inputFormat.getChannels()>currentSamples.length) {
					for(int i=0;i<currentSamples.length;i++) {
						currentSamples[i] /= (inputFormat.getChannels()/currentSamples.length);
					}
				} else {
					for(int i=inputFormat.getChannels();i<outputFormat.getChannels();i++) {
						currentSamples[i] = currentSamples[i-1];
					}
				}
				acc += rateChange;
				// Each input frame can emit several outputs while acc stays above 1. For example,
				// 22050 to 44100 gives 2, so about two outputs are written per input, each pushing
				// the previous frame again.
				while(acc>1) {
					// Push the previous frame into the ring buffer
					for(int i=0;i<outputFormat.getChannels();i++) {
						ringBuffer[i][ringBufferPosition] = previousSamples[i];//ring
					}
					ringBufferPosition++;
					if(ringBufferPosition==N+1) {
						ringBufferPosition = 0;
						// Nothing is written until the ring has been filled N+1 times, so the
						// output is shorter than the input by that many pushes.
						readyToUpsampleStream = true;
					}
					// Upsampling
					if(readyToUpsampleStream) {
						double outputData;
						for(int i=0;i<outputFormat.getChannels();i++) {
							outputData = 0;// New data that will be added for legitimate sample
							// filterBufferPosition advances only when an output is written, so it
							// stays in step with ringBufferPosition once writing starts.
							int offset = filterBufferPosition;
							for(int acting=0;acting<N+1;acting++) {
								outputData += ringBuffer[i][offset] * h[acting];
								offset++;
								if(offset==N+1)
									offset = 0;
							}
							// Rescale to the output bit depth
							outputData = convertBitDepth(outputData,inputFormat.getSampleSizeInBits(),
									outputFormat.getSampleSizeInBits());
							// Write to output buffer
							adcOut(outputData,outputBuffer, outputFormat.getSampleSizeInBits(),i);
						}
						filterBufferPosition++;
						if(filterBufferPosition==N+1) {
							filterBufferPosition = 0;
						}
						outputFile.write(outputBuffer,0,outputBytesPerFrame);
						outputFile.setLength(outputFile.length()+outputBytesPerFrame);
					}
					acc -= 1;
				}
				if(progress!=null&&progress.isCancelled())
					break;
			}
			return outputFile.finish();
		} catch(IOException ex) {
			return false;
		}
	}
	/**
	 * 32 bits is treated as float scaled to [-1, 1], and the other depths as signed integers
	 * scaled to their maximum. For example, 16-bit 32767 becomes 8-bit 127. Any depth pair not
	 * listed comes back unchanged.
	 */
	private static double convertBitDepth(final double dataIn,final int originalDepth,final int desiredDepth) {
		double workingData = dataIn;
		final double maxS8 = 127;// 2^(X-1)-1
		final double maxS16 = 32767;
		final double maxS24 = 8388607;
		if(desiredDepth==originalDepth) {
			return workingData;
		} else if(originalDepth==8) {
			if(desiredDepth==16) {
				workingData /= maxS8;
				// Recalculate
				workingData *= maxS16;
			} else if(desiredDepth==24) {
				workingData /= maxS8;
				// Recalculate
				workingData *= maxS24;
			} else if(desiredDepth==32) {
				workingData /= maxS8;
			}
		} else if(originalDepth==16) {
			if(desiredDepth==8) {
				workingData /= maxS16;
				// Recalculate
				workingData *= maxS8;
			} else if(desiredDepth==24) {
				workingData /= maxS16;
				// Recalculate
				workingData *= maxS24;
			} else if(desiredDepth==32) {
				workingData /= maxS16;
			}
		} else if(originalDepth==24) {
			if(desiredDepth==8) {
				workingData /= maxS24;
				// Recalculate
				workingData *= maxS8;
			} else if(desiredDepth==16){
				workingData /= maxS24;
				// Recalculate
				workingData *= maxS16;
			} else if(desiredDepth==32){
				workingData /= maxS24;
			}
		} else if(originalDepth==32) {
			if(desiredDepth==8) {
				workingData *= maxS8;
			} else if(desiredDepth==16){
				workingData *= maxS16;
			} else if(desiredDepth==24){
				workingData *= maxS24;
			}
		}
		return workingData;
	}
	private static double adcIn(byte[] frame, int sampleSize, int channel) {
		if(sampleSize==8) {
			// 8-bit samples are unsigned. Subtracting 128 centres them on 0, so 0x80 becomes 0.
			return (frame[channel]&0xFF)-128;
		} else if(sampleSize==16) {
			// The byte offset is channel*2. For 16-bit stereo (frame 4), channel 1
			// starts at byte 2. The high byte comes second, so this is little-endian.
			return (short)((frame[channel*2+1]&0xFF)<<8)+(frame[channel*2]&0xFF);
		} else if(sampleSize==24) {
			// The three bytes are placed in the top of an int, then shifted right arithmetically
			// by 8 to sign-extend the 24-bit value.
			return (((frame[channel*3+2]&0xFF)<<24)+((frame[channel*3+1]&0xFF)<<16)+((frame[channel*3]&0xFF)<<8))>>8;
		} else {
			// Any depth other than 8, 16 or 24 is read as a little-endian IEEE float.
			return Float.intBitsToFloat(((frame[channel*4+3]&0xFF)<<24)+((frame[channel*4+2]&0xFF)<<16)+((frame[channel*4+1]&0xFF)<<8)+(frame[channel*4]&0xFF));
		}
	}
	private static void adcOut(double data, byte[] frame, final int sampleSize, final int channel) {
		if(sampleSize==8) {
			// The value is clamped to the signed 8-bit range, then offset by 128 back into
			// unsigned storage.
			data=(byte)(int)Math.min(Math.max(data,-128),127);
			frame[channel]=(byte)(data+128);
		} else if(sampleSize==16) {// 16-bit (signed)
			data=Math.min(Math.max(data,-32768),32767);
			frame[channel*2]=(byte)data;
			frame[channel*2+1]=(byte)(((short)data)>>>8);
		} else if(sampleSize==24) {
			// The lower bound is -8388607, not -8388608, so the clamp is symmetric.
			data=Math.min(Math.max(data,-8388607),8388607);
			frame[channel*3]=(byte)data;
			frame[channel*3+1]=(byte)(((short)data)>>>8);
			frame[channel*3+2]=(byte)(((int)data)>>>16);
		} else {// 32-bit (signed float)
			// Float output is clamped to [-1, 1], matching the scale used by convertBitDepth for
			// 32 bits.
			data=(float)Math.min(Math.max(data,-1.0),1.0);
			final int bits=Float.floatToIntBits((float)data);
			frame[channel*4]=(byte)bits;
			frame[channel*4+1]=(byte)(bits>>>8);
			frame[channel*4+2]=(byte)(bits>>>16);
			frame[channel*4+3]=(byte)(bits>>>24);
		}
	}
}
