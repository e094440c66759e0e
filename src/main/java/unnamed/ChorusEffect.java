/*
 * Applies a chorus to blocks of PCM audio in place. Each sample is mixed with copies read from
 * earlier blocks at slowly drifting delays, kept separately for the left and right channel of
 * interleaved stereo. Each process method appends a copy of the incoming block to the inherited
 * history list, reads every voice's delayed sample through a block index and byte offset into that
 * list, sweeps the voice's delay between its bounds and then drops history blocks no voice still
 * reads. Per-voice delays and rates are drawn at random whenever delaysReady or ratesReady is
 * false, which reset, the invalidate methods and the read methods control. The write and read
 * methods share one settings layout.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Each channel keeps up to 100 voices in parallel arrays indexed by voice number, and the
 * processing loops use voices 0 to count-2.
 */
public final class ChorusEffect extends AudioEffect implements EffectProcessor
{
 /**
  * Sweep rate per channel: initRates draws each voice's rate uniformly from zero up to twice this
  * value, so 0.5 gives rates in [0, 1).
  */
 private float leftRate;
 private float rightRate;
 /**
  * Voice counts divide the delay range in initDelayPositions, so a count of zero there throws
  * ArithmeticException. Processing mixes count minus one voices, so the default of 2 adds one
  * delayed copy.
  */
 private int leftVoices;
 private int rightVoices;
 /**
  * Delay bounds in milliseconds, since the process methods turn a delay into bytes as delay *
  * sampleRate * frameBytes / 1000. Voices reverse their sweep on reaching either bound.
  */
 private int leftMinDelay;
 private int rightMinDelay;
 private int leftMaxDelay;
 private int rightMaxDelay;
 /**
  * When set, the delayed voices are subtracted from the dry signal instead of added.
  */
 private boolean leftInverted;
 private boolean rightInverted;

 /**
  * Starting delay per voice in milliseconds. initDelayPositions draws these values, the write
  * methods save them, and restartSweep copies them into the live positions.
  */
 private double[] leftDelays;
 private double[] rightDelays;
 /**
  * Per-voice sweep rate before division by the sample rate, copied by initRates into the step
  * arrays.
  */
 private double[] leftVoiceRates;
 private double[] rightVoiceRates;

 /**
  * delaysReady and ratesReady record whether the per-voice arrays have been generated. sweepDone
  * records whether the read offsets into history have been placed since the last reset or delay
  * reset.
  */
 private boolean delaysReady;
 private boolean ratesReady;
 private boolean sweepDone;

 /**
  * Live delay per voice in milliseconds, moved by one step each processed frame and bounced
  * between the minimum and maximum delay.
  */
 private transient double[] leftDelayPos;
 private transient double[] rightDelayPos;

 /**
  * Change in delay per frame, which is the voice rate divided by the sample rate. Its sign flips
  * at each bound.
  */
 private transient double[] leftStep;
 private transient double[] rightStep;

 /**
  * Byte offset of the next delayed read inside the history block named by the same slot of
  * leftBufferIdx. For left voices it stays a multiple of the frame size.
  */
 private transient int[] leftOffsets;
 /**
  * Index into history of the block each voice reads. It is negative while the delay reaches
  * further back than history holds. The trim step decrements it each time the head block is
  * removed.
  */
 private transient int[] leftBufferIdx;
 /**
  * Fractional drift of the read position in bytes. Once it passes a whole frame either way, the
  * offset jumps one frame.
  */
 private transient double[] leftPhase;
 /**
  * Right-channel counterparts. Right offsets sit half a frame past a frame boundary, so they land
  * on the second channel's bytes.
  */
 private transient int[] rightOffsets;
 private transient int[] rightBufferIdx;
 private transient double[] rightPhase;

 /**
  * Defaults give both channels a 0.5 rate, 2 voices and a 15 to 35 ms delay range. All ready flags
  * start false, so the first reset or process call draws delays and rates.
  */
 public ChorusEffect(boolean bypass)
 {
  super("Chorus", (byte) 1, bypass);

  leftRate = 0.5f;
  leftVoices = 2;
  leftMinDelay = 15;
  leftMaxDelay = 35;
  leftInverted = false;
  rightRate = 0.5f;
  rightVoices = 2;
  rightMinDelay = 15;
  rightMaxDelay = 35;
  rightInverted = false;

  // The write and read methods loop over leftDelays.length, so the length of these saved arrays
  // fixes the size of the serialized record.
  leftDelays = new double[100];
  rightDelays = new double[100];
  leftVoiceRates = new double[100];
  rightVoiceRates = new double[100];
  for (int i = 0; i < leftDelays.length; i++)
  {
   leftDelays[i] = 0.0;
   rightDelays[i] = 0.0;
   leftVoiceRates[i] = 0.0;
   rightVoiceRates[i] = 0.0;
  }

  // Live sweep state is transient and rebuilt from the saved delays by restartSweep or
  // initDelayPositions.
  leftDelayPos = new double[100];
  rightDelayPos = new double[100];
  leftStep = new double[100];
  rightStep = new double[100];
  delaysReady = false;
  ratesReady = false;
  sweepDone = false;
  leftOffsets = new int[100];
  leftBufferIdx = new int[100];
  leftPhase = new double[100];
  rightOffsets = new int[100];
  rightBufferIdx = new int[100];
  rightPhase = new double[100];
 }

 public final float getLeftRate()
 {
  return leftRate;
 }

 /**
  * Setters only store the value. A new rate reaches the voice steps once invalidateRates forces
  * initRates. Voice counts and delay bounds are used directly by the process loops, but they reach
  * the drawn delays only after invalidateDelays.
  */
 public final void setLeftRate(float rate)
 {
  leftRate = rate;
 }

 public final float getRightRate()
 {
  return rightRate;
 }

 public final void setRightRate(float rate)
 {
  rightRate = rate;
 }

 public final int getLeftVoices()
 {
  return leftVoices;
 }

 public final void setLeftVoices(int voiceCount)
 {
  leftVoices = voiceCount;
 }

 public final int getRightVoices()
 {
  return rightVoices;
 }

 public final void setRightVoices(int voiceCount)
 {
  rightVoices = voiceCount;
 }

 public final int getLeftMinDelay()
 {
  return leftMinDelay;
 }

 public final void setLeftMinDelay(int minDelay)
 {
  leftMinDelay = minDelay;
 }

 public final int getRightMinDelay()
 {
  return rightMinDelay;
 }

 public final void setRightMinDelay(int minDelay)
 {
  rightMinDelay = minDelay;
 }

 public final int getLeftMaxDelay()
 {
  return leftMaxDelay;
 }

 public final void setLeftMaxDelay(int maxDelay)
 {
  leftMaxDelay = maxDelay;
 }

 public final int getRightMaxDelay()
 {
  return rightMaxDelay;
 }

 public final void setRightMaxDelay(int maxDelay)
 {
  rightMaxDelay = maxDelay;
 }

 public final boolean isLeftInverted()
 {
  return leftInverted;
 }

 public final void setLeftInverted(boolean invert)
 {
  leftInverted = invert;
 }

 public final boolean isRightInverted()
 {
  return rightInverted;
 }

 public final void setRightInverted(boolean invert)
 {
  rightInverted = invert;
 }

 /**
  * Forces initDelayPositions on the next reset or process call. That call draws new random
  * delays and re-places the read positions.
  */
 public final void invalidateDelays()
 {
  delaysReady = false;
 }

 /**
  * Forces initRates on the next reset or process call. The process methods then also divide the
  * steps by the current sample rate.
  */
 public final void invalidateRates()
 {
  ratesReady = false;
 }

 @Override
 public final void applyParameters()
 {
  super.setLockChannels(true);
  rightRate = leftRate;
  rightVoices = leftVoices;
  rightMinDelay = leftMinDelay;
  rightMaxDelay = leftMaxDelay;
  rightInverted = leftInverted;

  for (int i = 0; i < rightDelays.length; i++)
  {
   rightDelays[i] = leftDelays[i];
   rightVoiceRates[i] = leftVoiceRates[i];
  }
 }

 /**
  * The field order here must match readSettings and read exactly. The base class state is
  * written first, and this method stops early if that write fails.
  */
 @Override
 public final boolean writeSettings(ObjectOutputStream output)
 {
  if (!super.writeSettings(output))
  {
   return false;
  }
  // Layout: for the left side a float rate, three ints and a boolean; the same for the right side;
  // the two ready flags; then 100 groups of four doubles interleaving left delay, right delay,
  // left rate and right rate.
  try
  {
   output.writeFloat(leftRate);
   output.writeInt(leftVoices);
   output.writeInt(leftMinDelay);
   output.writeInt(leftMaxDelay);
   output.writeBoolean(leftInverted);

   output.writeFloat(rightRate);
   output.writeInt(rightVoices);
   output.writeInt(rightMinDelay);
   output.writeInt(rightMaxDelay);
   output.writeBoolean(rightInverted);

   output.writeBoolean(delaysReady);
   output.writeBoolean(ratesReady);
   for (int i = 0; i < leftDelays.length; i++)
   {
    output.writeDouble(leftDelays[i]);
    output.writeDouble(rightDelays[i]);
    output.writeDouble(leftVoiceRates[i]);
    output.writeDouble(rightVoiceRates[i]);
   }
   return true;
  }
  catch (IOException ioexc) { }
  // Reached only when a write threw, and the stream may then hold a partial record.
  return false;
 }

 /**
  * This method writes the same layout as writeSettings but without the base class header. It must
  * stay in step with readFrom.
  */
 @Override
 public final boolean writeTo(ObjectOutputStream output)
 {
  try
  {
   output.writeFloat(leftRate);
   output.writeInt(leftVoices);
   output.writeInt(leftMinDelay);
   output.writeInt(leftMaxDelay);
   output.writeBoolean(leftInverted);

   output.writeFloat(rightRate);
   output.writeInt(rightVoices);
   output.writeInt(rightMinDelay);
   output.writeInt(rightMaxDelay);
   output.writeBoolean(rightInverted);

   output.writeBoolean(delaysReady);
   output.writeBoolean(ratesReady);
   for (int i = 0; i < leftDelays.length; i++)
   {
    output.writeDouble(leftDelays[i]);
    output.writeDouble(rightDelays[i]);
    output.writeDouble(leftVoiceRates[i]);
    output.writeDouble(rightVoiceRates[i]);
   }
   return true;
  }
  catch (IOException ioexc) { }
  return false;
 }

 @Override
 public final boolean write(DataStream output)
 {
  if (!super.write(output))
  {
   return false;
  }
  try
  {
   output.writeFloat(leftRate);
   output.writeInt(leftVoices);
   output.writeInt(leftMinDelay);
   output.writeInt(leftMaxDelay);
   output.writeBoolean(leftInverted);

   output.writeFloat(rightRate);
   output.writeInt(rightVoices);
   output.writeInt(rightMinDelay);
   output.writeInt(rightMaxDelay);
   output.writeBoolean(rightInverted);

   output.writeBoolean(delaysReady);
   output.writeBoolean(ratesReady);
   for (int i = 0; i < leftDelays.length; i++)
   {
    output.writeDouble(leftDelays[i]);
    output.writeDouble(rightDelays[i]);
    output.writeDouble(leftVoiceRates[i]);
    output.writeDouble(rightVoiceRates[i]);
   }
   return true;
  }
  catch (IOException ioexc) { }
  return false;
 }

 /**
  * Reads back the layout written by writeSettings. Any IOException leaves the fields partly
  * overwritten and returns false.
  */
 @Override
 public final boolean readSettings(ObjectInputStream input)
 {
  if (!super.readSettings(input))
  {
   return false;
  }
  try
  {
   leftRate = input.readFloat();
   leftVoices = input.readInt();
   leftMinDelay = input.readInt();
   leftMaxDelay = input.readInt();
   leftInverted = input.readBoolean();

   rightRate = input.readFloat();
   rightVoices = input.readInt();
   rightMinDelay = input.readInt();
   rightMaxDelay = input.readInt();
   rightInverted = input.readBoolean();

   delaysReady = input.readBoolean();
   ratesReady = input.readBoolean();
   for (int i = 0; i < leftDelays.length; i++)
   {
    leftDelays[i] = input.readDouble();
    rightDelays[i] = input.readDouble();
    leftVoiceRates[i] = input.readDouble();
    rightVoiceRates[i] = input.readDouble();
   }
   // Live positions are rebuilt from the loaded delays before the method reports success.
   restartSweep();
   return true;
  }
  catch (IOException ioexc) { }
  return false;
 }

 @Override
 public final boolean readFrom(ObjectInputStream input)
 {
  try
  {
   leftRate = input.readFloat();
   leftVoices = input.readInt();
   leftMinDelay = input.readInt();
   leftMaxDelay = input.readInt();
   leftInverted = input.readBoolean();

   rightRate = input.readFloat();
   rightVoices = input.readInt();
   rightMinDelay = input.readInt();
   rightMaxDelay = input.readInt();
   rightInverted = input.readBoolean();

   delaysReady = input.readBoolean();
   ratesReady = input.readBoolean();
   for (int i = 0; i < leftDelays.length; i++)
   {
    leftDelays[i] = input.readDouble();
    rightDelays[i] = input.readDouble();
    leftVoiceRates[i] = input.readDouble();
    rightVoiceRates[i] = input.readDouble();
   }
   restartSweep();
   // If the loaded left and right settings differ, stale is cleared. This stops reset from
   // running applyParameters and replacing the independent right settings with the left ones.
   if ((leftRate != rightRate) || (leftVoices != rightVoices) ||
    (leftMinDelay != rightMinDelay) || (leftMaxDelay != rightMaxDelay) ||
    (leftInverted != rightInverted))
   {
    stale = false;
   }
   return true;
  }
  catch (IOException ioexc) { }
  return false;
 }

 @Override
 public final boolean read(DataStream input)
 {
  if (!super.read(input))
  {
   return false;
  }
  try
  {
   leftRate = input.readFloat();
   leftVoices = input.readInt();
   leftMinDelay = input.readInt();
   leftMaxDelay = input.readInt();
   leftInverted = input.readBoolean();

   rightRate = input.readFloat();
   rightVoices = input.readInt();
   rightMinDelay = input.readInt();
   rightMaxDelay = input.readInt();
   rightInverted = input.readBoolean();

   delaysReady = input.readBoolean();
   ratesReady = input.readBoolean();
   for (int i = 0; i < leftDelays.length; i++)
   {
    leftDelays[i] = input.readDouble();
    rightDelays[i] = input.readDouble();
    leftVoiceRates[i] = input.readDouble();
    rightVoiceRates[i] = input.readDouble();
   }
   restartSweep();
  }
  catch (IOException ioexc)
  {
   return false;
  }
  if (listener != null)
  {
   listener.refresh();
  }
  return true;
 }

 @Override
 public final void reset()
 {
  super.reset();

  if (!delaysReady)
  {
   initDelayPositions();
  }
  if (!ratesReady)
  {
   initRates();
  }

  if (stale)
  {
   applyParameters();
  }

  sweepDone = false;
 }

 /**
  * After settings are read, the sweep starts again from the loaded delays, and the next reset
  * draws the rates again, so no voice keeps a position or step from before the load.
  */
 private void restartSweep()
 {
  for (int i = 0; i < leftDelayPos.length; i++)
  {
   leftDelayPos[i] = leftDelays[i];
   rightDelayPos[i] = rightDelays[i];
  }
  ratesReady = false;
  sweepDone = false;
 }

 private void initDelayPositions()
 {
  // Spreads the voices over the delay range. Each voice gets a slot of width (max - min) / voices,
  // truncated to an int, and a random point inside it. With 15, 35 and 2 voices the width is 10,
  // so voice 0 lands in [15, 25) and voice 1 in [25, 35). Voices from 2 upward lie past the range
  // and are clamped to 35.
  double delayDeltaL;
  double delayDeltaR;

  // initialize delays; the spacing per voice uses integer division
  for (int i = 0; i < leftDelays.length; i++)
  {
   // Integer division: a range of 20 over 3 voices gives a width of 6, not 6.67.
   delayDeltaL = (leftMaxDelay - leftMinDelay) / leftVoices;
   leftDelays[i] = leftMinDelay + (delayDeltaL * (double) i) + (Math.random() * delayDeltaL);
   leftDelays[i] = Math.min(Math.max(leftDelays[i], leftMinDelay), leftMaxDelay);

   delayDeltaR = (rightMaxDelay - rightMinDelay) / rightVoices;
   rightDelays[i] = rightMinDelay + (delayDeltaR * (double) i) + (Math.random() * delayDeltaR);
   rightDelays[i] = Math.min(Math.max(rightDelays[i], rightMinDelay), rightMaxDelay);
  }

  // set up delay positions
  for (int i = 0; i < leftDelayPos.length; i++)
  {
   // Live positions restart at the new delays, so the sweep begins from them.
   leftDelayPos[i] = leftDelays[i];
   rightDelayPos[i] = rightDelays[i];
  }

  // Mirroring runs after both sides are drawn, so the right side ends up with the left's delays.
  if (stale)
  {
   applyParameters();
  }

  // sweepDone is left to the callers, and the process methods clear it right after this call.
  delaysReady = true;
 }

 private void initRates()
 {
  // initialize rates
  for (int i = 0; i < leftVoiceRates.length; i++)
  {
   leftVoiceRates[i] = 2.0 * leftRate * Math.random();
   rightVoiceRates[i] = 2.0 * rightRate * Math.random();

   leftStep[i] = leftVoiceRates[i];
   rightStep[i] = rightVoiceRates[i];
  }

  // Copies the left rates into the right arrays, but rightStep keeps the right side's own draw.
  if (stale)
  {
   applyParameters();
  }
 }

 @Override
 public final void process32(AudioBuffer input, AudioBuffer output, AudioFormat fmt)
 {
  int voice;
  float curScale, curSample;
  float sample, curVal, newVal;
  int fsamp;
  byte[] old;

  // Blocks that end before startTime, or begin after a positive endTime, pass through unchanged
  // and are not added to history.
  if (input.time + input.duration < startTime)
  {
   return;
  }
  if ((endTime > 0.0) && (input.time > endTime))
  {
   return;
  }

  // A bypassed block is neither changed nor stored in history.
  if (bypassed)
  {
   return;
  }

  if (!delaysReady)
  {
   // Drawing new delays forces the read offsets to be placed again below.
   initDelayPositions();
   sweepDone = false;
  }
  if (!ratesReady)
  {
   // Rates are divided here, so a step becomes the change in delay, in ms, per frame.
   initRates();
   // normalise voice rates
   for (int i = 0; i < leftStep.length; i++)
   {
    leftStep[i] /= fmt.getSampleRate();
    rightStep[i] /= fmt.getSampleRate();
   }
   ratesReady = true;
  }

  // Bytes per frame: stereo 32-bit gives 2 * 32 / 8 = 8, with the left sample at bytes 0-3 of each
  // frame and the right at bytes 4-7.
  fsamp = fmt.getChannels() * fmt.getSampleSizeInBits() / 8;
  int channels = fmt.getChannels();
  curScale = 1.0f;
  curSample = 1.0f;
  float sr = fmt.getSampleRate();

  // The copy goes into history before any sample changes, so later delayed reads see the dry
  // input, not this block's output.
  byte[] newdata = new byte[input.length];
  System.arraycopy(input.data, 0, newdata, 0, input.length);
  history.add(newdata);

  // Output is written in place over the input array.
  byte[] outdata = input.data;

  // first value L, second R, third L, fourth R...
    
  int oldest_L = 0;
  
  // This loop runs only while sweepDone is false, that is, once after reset or a delay reset.
  // Later blocks keep the offsets that were advanced during the previous block.
  for (voice = 0; ((!sweepDone) && (voice < leftVoices-1)); voice++)
  {
   leftPhase[voice] = 0;

   // compute indices of history buffers and offsets to use
   leftBufferIdx[voice] = history.size()-1;
   // Converts the delay in ms to a byte count: 20 ms at 44100 Hz with an 8-byte frame gives 20 *
   // 44100 * 8 / 1000 = 7056 bytes.
   leftOffsets[voice] = (int) ((leftDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));

   // Rounds down to a whole frame, so the read lands on a left sample.
   while ((leftOffsets[voice] > 0) && ((leftOffsets[voice] % fsamp) != 0) ) { leftOffsets[voice]--; }
   leftOffsets[voice] = Math.max(leftOffsets[voice], 0);
   // Negated, the offset points before the start of the newest block, and each added block length
   // steps one block further back. With 7056 bytes and 8192-byte blocks, the read starts at offset
   // 1136 of the block before the newest. When history is shorter, the index goes negative.
   leftOffsets[voice] = -leftOffsets[voice];
   while (leftOffsets[voice] < 0)
   {
    leftOffsets[voice] += input.length;
    leftBufferIdx[voice]--;
   }
  }

  // Oldest history block any left voice reads at the start of this block. Blocks before it can be
  // trimmed at the end.
  for(int i = 0; i < leftVoices-1; i++){
	  if(i == 0) oldest_L = leftBufferIdx[i];
	  else oldest_L = Math.min(oldest_L, leftBufferIdx[i]);
  }
  
  // add effector
  for (int index = 0; (index < outdata.length) && ((channelMode != 2) || (channels == 1)); index += fsamp)
  {
   // Frame time in seconds is the byte index over bytes per second plus the block start. Frames
   // outside the window are skipped, and their voices do not advance.
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   // leftCurve scales the dry part and rightCurve the wet part, both taken at the frame's time, on
   // either channel.
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }

   int num = (outdata[index + 3] & 255) << 24;
   num += (outdata[index + 2] & 255) << 16;
   num += (outdata[index + 1] & 255) << 8;
   num += outdata[index + 0] & 255;
   
   curVal = Float.intBitsToFloat(num);

   newVal = curVal * (dryGain * curScale);

   // insert delayed sample
   for (voice = 0; voice < leftVoices-1; voice++)
   {
	// A voice whose block lies before the first or after the last stored block adds nothing for
	// this frame. This covers the negative index placed above until the read advances into
	// history.
	if(leftBufferIdx[voice] < 0 || leftBufferIdx[voice] >= history.size()) continue; 
    old = history.get(leftBufferIdx[voice]);
    int inum = (old[leftOffsets[voice] + 3] & 255) << 24;
    inum += (old[leftOffsets[voice] + 2] & 255) << 16;
    inum += (old[leftOffsets[voice] + 1] & 255) << 8;
    inum += old[leftOffsets[voice]] & 255;
    sample = Float.intBitsToFloat(inum);

    if (leftInverted)
    {
     newVal -= ((wetGain * curSample) * sample);
    }
    else
    {
     newVal += ((wetGain * curSample) * sample);
    }
   }
   // Clamps to the float range [-1, 1] before encoding.
   newVal = Math.min(Math.max(newVal, -1.0f), 1.0f);

   num = Float.floatToIntBits(newVal);
   outdata[index + 0] = (byte) (num);
   outdata[index + 1] = (byte) (num >>> 8);
   outdata[index + 2] = (byte) (num >>> 16);
   outdata[index + 3] = (byte) (num >>> 24);

   // update oscillator positions
   for (voice = 0; voice < leftVoices-1; voice++)
   {
    // The delay moves one step and bounces when it reaches or passes a bound. The flipped step
    // takes effect on the next frame.
    leftDelayPos[voice] -= leftStep[voice];
    if ((leftDelayPos[voice] >= leftMaxDelay) || (leftDelayPos[voice] <= leftMinDelay))
    {
     leftStep[voice] = -leftStep[voice];
    }

    // Phase collects the delay change in bytes. A positive step shortens the delay, so once a full
    // frame has collected the read jumps one frame ahead. For a negative step it falls one frame
    // back.
    leftPhase[voice] += (leftStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (leftPhase[voice] >= fsamp)
    {
     leftOffsets[voice] += fsamp;
     leftPhase[voice] -= fsamp;
    }

    if (leftPhase[voice] <= -fsamp)
    {
     leftOffsets[voice] -= fsamp;
     leftPhase[voice] += fsamp;
    }

    // Regular advance of one frame keeps the read in step with the output. At the end of a block,
    // the read moves to the start of the next stored block.
    leftOffsets[voice] += fsamp;
    if (leftOffsets[voice] >= input.length)
    {
     leftBufferIdx[voice]++;
     leftOffsets[voice] = 0;
    }
   }
  }
  
  // With no left voices, no earlier block is needed for the left side, so the trim keeps only the
  // newest unless a right voice reads further back.
  if (leftVoices < 2)
  {
   oldest_L = history.size()-1;
  }
  // Right voices can only lower this starting value, and in mono it stays the left value.
  int oldest_R = oldest_L;
  
  for (voice = 0; ((!sweepDone) && (voice < rightVoices-1) && (channels > 1)); voice++)
  {
   rightPhase[voice] = 0.0;

   rightBufferIdx[voice] = history.size()-1;
   // Right-channel offsets are placed like the left ones, but on the second half of each frame,
   // and only for multi-channel formats.
   rightOffsets[voice] = (int) ((rightDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));

   // Rounds down until the offset is half a frame past a boundary. With a 4-byte frame that gives
   // offsets such as 2, 6 and 10.
   while ((rightOffsets[voice] > 0) && ((rightOffsets[voice] % fsamp) != (fsamp / 2)) ) { rightOffsets[voice]--; }
   // A delay shorter than a frame still gets half a frame, which after negation reads the right
   // sample of the last frame in the previous block.
   rightOffsets[voice] = Math.max(rightOffsets[voice], (fsamp / 2));
   rightOffsets[voice] = -rightOffsets[voice];
   while (rightOffsets[voice] < 0)
   {
    rightOffsets[voice] += input.length;
    rightBufferIdx[voice]--;
   }
  }
  
  // Offsets are placed once, and later blocks continue from where this block left them.
  sweepDone = true;
  
  for(int i = 0; i < rightVoices-1 && channels > 1; i++){
	  oldest_R = Math.min(oldest_R, rightBufferIdx[i]);
  }

  // Right samples start half a frame in. The loop runs unless channelMode is 1, and only for more
  // than one channel.
  for (int index = (fsamp/2); (index < outdata.length) && (channelMode != 1) && (channels > 1); index += fsamp)
  {
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }

   int num = (outdata[index + 3] & 255) << 24;
   num += (outdata[index + 2] & 255) << 16;
   num += (outdata[index + 1] & 255) << 8;
   num += outdata[index + 0] & 255;
   
   curVal = Float.intBitsToFloat(num);

   newVal = curVal * (dryGain * curScale);

   // insert delayed sample

   for (voice = 0; voice < rightVoices-1; voice++)
   {
	if(rightBufferIdx[voice] < 0 || rightBufferIdx[voice] >= history.size()) continue; 
    old = history.get(rightBufferIdx[voice]);
    int inum = (old[rightOffsets[voice] + 3] & 255) << 24;
    inum += (old[rightOffsets[voice] + 2] & 255) << 16;
    inum += (old[rightOffsets[voice] + 1] & 255) << 8;
    inum += old[rightOffsets[voice]] & 255;
    sample = Float.intBitsToFloat(inum);

    if (rightInverted)
    {
     newVal -= ((wetGain * curSample) * sample);
    }
    else
    {
     newVal += ((wetGain * curSample) * sample);
    }
   }
   // Same clamp as the left channel, applied after every right voice is summed.
   newVal = Math.min(Math.max(newVal, -1.0f), 1.0f);

   num = Float.floatToIntBits(newVal);
   outdata[index + 0] = (byte) (num);
   outdata[index + 1] = (byte) (num >>> 8);
   outdata[index + 2] = (byte) (num >>> 16);
   outdata[index + 3] = (byte) (num >>> 24);

   // update oscillator positions
   for (voice = 0; voice < rightVoices-1; voice++)
   {
    // Right voices sweep, drift and advance exactly like the left ones.
    rightDelayPos[voice] -= rightStep[voice];
    if ((rightDelayPos[voice] >= rightMaxDelay) || (rightDelayPos[voice] <= rightMinDelay))
    {
     rightStep[voice] = -rightStep[voice];
    }

    rightPhase[voice] += (rightStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (rightPhase[voice] >= fsamp)
    {
     rightOffsets[voice] += fsamp;
     rightPhase[voice] -= fsamp;
    }

    if (rightPhase[voice] <= -fsamp)
    {
     rightOffsets[voice] -= fsamp;
     rightPhase[voice] += fsamp;
    }

    rightOffsets[voice] += fsamp;
    if (rightOffsets[voice] >= input.length)
    {
     rightBufferIdx[voice]++;
     // Wrapping restarts at half a frame, so the read stays on the right sample.
     rightOffsets[voice] = (fsamp / 2);
    }
   }
  }
  
  // Blocks before the oldest one read at the start of this block are dropped from the head of
  // history. A negative value drops nothing.
  int oldest = Math.min(oldest_L, oldest_R);

  while (oldest > 0)
  {
   history.remove(0);
   oldest--;

   // All 100 indices in both channels shift down with each removal, so every slot still names the
   // same block.
   for (int i = 0; i < 100; i++)
   {
    leftBufferIdx[i]--;
    rightBufferIdx[i]--;
   }
  }
 }

 /**
  * 24-bit variant of process32. It uses the same sweep and history logic, with 3-byte
  * little-endian signed samples.
  */
 @Override
 public final void process24(AudioBuffer input, AudioBuffer output, AudioFormat fmt)
 {
  int voice;
  float curScale, curSample;
  int sample, curVal, newVal;
  int fsamp;
  byte[] old;

  if (input.time + input.duration < startTime)
  {
   return;
  }
  if ((endTime > 0.0) && (input.time > endTime))
  {
   return;
  }

  if (bypassed)
  {
   return;
  }
  
  if (!delaysReady)
  {
   initDelayPositions();
   sweepDone = false;
  }
  if (!ratesReady)
  {
   initRates();
   // normalise voice rates
   for (int i = 0; i < leftStep.length; i++)
   {
    leftStep[i] /= fmt.getSampleRate();
    rightStep[i] /= fmt.getSampleRate();
   }
   ratesReady = true;
  }
  
  // A 24-bit stereo frame is 6 bytes, so the right sample starts at byte 3.
  fsamp = fmt.getChannels() * fmt.getSampleSizeInBits() / 8;
  int channels = fmt.getChannels();
  curScale = 1.0f;
  curSample = 1.0f;
  float sr = fmt.getSampleRate();

  byte[] newdata = new byte[input.length];
  System.arraycopy(input.data, 0, newdata, 0, input.length);
  // Stored before the samples change, as in the float variant, so voices read dry input.
  history.add(newdata);

  byte[] outdata = input.data;

  // first value L, second R, third L, fourth R...
  int oldest_L = 0;
  for(voice = 0; ((!sweepDone) && (voice < leftVoices-1)); voice++)
  {
   leftPhase[voice] = 0;

   // compute indices of history buffers and offsets to use
   leftBufferIdx[voice] = history.size()-1;
   leftOffsets[voice] = (int) ((leftDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));
   
   // Rounds down to a frame boundary, so the left read starts at byte 0 of a 6-byte frame.
   while ((leftOffsets[voice] > 0) && ((leftOffsets[voice] % fsamp) != 0) ) { leftOffsets[voice]--; }
   leftOffsets[voice] = Math.max(leftOffsets[voice], 0);
   leftOffsets[voice] = -leftOffsets[voice];
   while (leftOffsets[voice] < 0)
   {
    leftOffsets[voice] += input.length;
    leftBufferIdx[voice]--;
   }
  }
  
  for(int i = 0; i < leftVoices-1; i++){
	  if(i == 0) oldest_L = leftBufferIdx[i];
	  else oldest_L = Math.min(oldest_L, leftBufferIdx[i]);
  }
  
  // add effector
  for (int index = 0; (index < outdata.length) && ((channelMode != 2) || (channels == 1)); index += fsamp)
  {
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }

   // The three little-endian bytes fill the top 24 bits, and the arithmetic shift right by 8
   // sign-extends them. Bytes 0x00 0x00 0x80 decode to -8388608.
   int num = (outdata[index + 2] & 255) << 24;
   num += (outdata[index + 1] & 255) << 16;
   num += (outdata[index] & 255) << 8;
   
   curVal = num >> 8;

   // The dry value is truncated to int first. Each voice term is added in float, and the compound
   // assignment casts the sum back to int.
   newVal = (int)(dryGain * curScale * curVal);

   // insert delayed sample
   for (voice = 0; voice < leftVoices-1; voice++)
   {   
	if(leftBufferIdx[voice] < 0 || leftBufferIdx[voice] >= history.size()) continue; 
    old = history.get(leftBufferIdx[voice]);
    int inum = (old[leftOffsets[voice] + 2] & 255) << 24;
    inum += (old[leftOffsets[voice] + 1] & 255) << 16;
    inum += (old[leftOffsets[voice]] & 255) << 8;
    sample = inum >> 8;

    if (leftInverted)
    {
     newVal -= ((wetGain * curSample) * sample);
    }
    else
    {
     newVal += ((wetGain * curSample) * sample);
    }
   }

   // Clamps to the symmetric range of plus or minus 0x7fffff, so -8388608 itself is never written
   // back.
   newVal = Math.min(Math.max(newVal, -0x7fffff), 0x7fffff);
   
   // Only the low three bytes of the int are stored, little-endian.
   outdata[index] = (byte) (newVal);
   outdata[index + 1] = (byte) (newVal >>> 8);
   outdata[index + 2] = (byte) (newVal >>> 16);

   // update oscillator positions
   for (voice = 0; voice < leftVoices-1; voice++)
   {
    leftDelayPos[voice] -= leftStep[voice];
    if ((leftDelayPos[voice] >= leftMaxDelay) || (leftDelayPos[voice] <= leftMinDelay))
    {
     leftStep[voice] = -leftStep[voice];
    }

    leftPhase[voice] += (leftStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (leftPhase[voice] >= fsamp)
    {
     leftOffsets[voice] += fsamp;
     leftPhase[voice] -= fsamp;
    }

    if (leftPhase[voice] <= -fsamp)
    {
     leftOffsets[voice] -= fsamp;
     leftPhase[voice] += fsamp;
    }

    leftOffsets[voice] += fsamp;
    if (leftOffsets[voice] >= input.length)
    {
     leftBufferIdx[voice]++;
     leftOffsets[voice] = 0;
    }
   }
  }
  
  if (leftVoices < 2)
  {
   oldest_L = history.size()-1;
  }
  int oldest_R = oldest_L;
  
  for(voice = 0; ((!sweepDone) && (voice < rightVoices-1) && (channels > 1)); voice++)
  {
   rightPhase[voice] = 0.0;

   rightBufferIdx[voice] = history.size()-1;
   rightOffsets[voice] = (int) ((rightDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));
   
   // Right offsets align to byte 3 of each 6-byte frame, giving values such as 3, 9 and 15.
   while ((rightOffsets[voice] > 0) && ((rightOffsets[voice] % fsamp) != (fsamp / 2)) ) { rightOffsets[voice]--; }
   rightOffsets[voice] = Math.max(rightOffsets[voice], (fsamp / 2));
   rightOffsets[voice] = -rightOffsets[voice];
   while (rightOffsets[voice] < 0)
   {
    rightOffsets[voice] += input.length;
    rightBufferIdx[voice]--;
   }
  }
  
  sweepDone = true;
  
  for(int i = 0; i < rightVoices-1 && channels > 1; i++){
	  oldest_R = Math.min(oldest_R, rightBufferIdx[i]);
  }
  
  // Right samples start at byte 3 of each 6-byte frame.
  for (int index = (fsamp / 2); (index < outdata.length) && (channelMode != 1) && (channels > 1); index += fsamp)
  { 
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }

   int num = (outdata[index + 2] & 255) << 24;
   num += (outdata[index + 1] & 255) << 16;
   num += (outdata[index] & 255) << 8;
   
   curVal = num >> 8;

   newVal = (int)(dryGain * curScale * curVal);

   // insert delayed sample

   for (voice = 0; voice < rightVoices-1; voice++)
   {
	if(rightBufferIdx[voice] < 0 || rightBufferIdx[voice] >= history.size()) continue;
    old = history.get(rightBufferIdx[voice]);
    int inum = (old[rightOffsets[voice] + 2] & 255) << 24;
    inum += (old[rightOffsets[voice] + 1] & 255) << 16;
    inum += (old[rightOffsets[voice]] & 255) << 8;
    sample = inum >> 8;

    if (rightInverted)
    {
     newVal -= ((wetGain * curSample) * sample);
    }
    else
    {
     newVal += ((wetGain * curSample) * sample);
    }
   }
    
   newVal = Math.min(Math.max(newVal, -0x7fffff), 0x7fffff);
   
   outdata[index] = (byte) (newVal);
   outdata[index + 1] = (byte) (newVal >>> 8);
   outdata[index + 2] = (byte) (newVal >>> 16);

   // update oscillator positions
   for (voice = 0; voice < rightVoices-1; voice++)
   {
    rightDelayPos[voice] -= rightStep[voice];
    if ((rightDelayPos[voice] >= rightMaxDelay) || (rightDelayPos[voice] <= rightMinDelay))
    {
     rightStep[voice] = -rightStep[voice];
    }

    rightPhase[voice] += (rightStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (rightPhase[voice] >= fsamp)
    {
     rightOffsets[voice] += fsamp;
     rightPhase[voice] -= fsamp;
    }

    if (rightPhase[voice] <= -fsamp)
    {
     rightOffsets[voice] -= fsamp;
     rightPhase[voice] += fsamp;
    }

    rightOffsets[voice] += fsamp;
    if (rightOffsets[voice] >= input.length)
    {
     rightBufferIdx[voice]++;
     // Wraps to byte 3, the start of the right sample in the next block.
     rightOffsets[voice] = (fsamp / 2);
    }
   }
  }

  // Same trim as the other variants, keyed to the oldest block read at the start of this block.
  int oldest = Math.min(oldest_L, oldest_R);
  
  while (oldest > 0)
  {
   history.remove(0);
   oldest--;

   for (int i = 0; i < 100; i++)
   {
    leftBufferIdx[i]--;
    rightBufferIdx[i]--;
   }
  }
 }

 @Override
 public final void process16(AudioBuffer input, AudioBuffer output, AudioFormat fmt)
 {
  int voice;
  byte[] old;

  if (input.time + input.duration < startTime)
  {
   return;
  }
  if ((endTime > 0.0) && (input.time > endTime))
  {
   return;
  }
  
  if (bypassed)
  {
   return;
  }
  
  if (!delaysReady)
  {
   initDelayPositions();
   sweepDone = false;
  }
  if (!ratesReady)
  {
   initRates();
   // normalise voice rates
   for (int i = 0; i < leftStep.length; i++)
   {
    leftStep[i] /= fmt.getSampleRate();
    rightStep[i] /= fmt.getSampleRate();
   }
   ratesReady = true;
  }
  
  // 16-bit stereo gives a 4-byte frame, with the left sample at bytes 0-1 and the right at bytes
  // 2-3.
  int fsamp = fmt.getChannels() * fmt.getSampleSizeInBits() / 8;
  int channels = fmt.getChannels();
  float curScale = 1.0f;
  float curSample = 1.0f;
  float sr = fmt.getSampleRate();

  byte[] newdata = new byte[input.length];
  System.arraycopy(input.data, 0, newdata, 0, input.length);
  // The dry copy feeds the delayed reads of this and later blocks.
  history.add(newdata);

  byte[] outdata = input.data;
  
  // first value L, second R, third L, fourth R...
  
  int oldest_L = 0;
  
  for (voice = 0; ((!sweepDone) && (voice < leftVoices-1)); voice++)
  {
   leftPhase[voice] = 0;

   // compute indices of history buffers and offsets to use
   leftBufferIdx[voice] = history.size()-1;
   // In 16-bit stereo, 20 ms at 44100 Hz gives 20 * 44100 * 4 / 1000 = 3528 bytes, already a whole
   // frame.
   leftOffsets[voice] = (int) ((leftDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));
   
   while ((leftOffsets[voice] > 0) && ((leftOffsets[voice] % fsamp) != 0) ) { leftOffsets[voice]--; }
   leftOffsets[voice] = Math.max(leftOffsets[voice], 0);
   leftOffsets[voice] = -leftOffsets[voice];
   while (leftOffsets[voice] < 0)
   {
    leftOffsets[voice] += input.length;
    leftBufferIdx[voice]--;
   }
  }
  
  for(int i = 0; i < leftVoices-1; i++){
	  if(i == 0) oldest_L = leftBufferIdx[i];
	  else oldest_L = Math.min(oldest_L, leftBufferIdx[i]);
  }
  
  // add effector
  for (int index = 0; (index < outdata.length) && ((channelMode != 2) || (channels == 1)); index += fsamp)
  {
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }
   
   // Two bytes are combined and narrowed to short to restore the sign, so 0xFF 0xFF gives -1.
   short curSamp = (short) (((outdata[index + 1] & 255) << 8) + (outdata[index] & 255));

   // insert delayed sample
   int newVal = (int)(dryGain * curScale * curSamp);
   // Each wet term is added in float, and the compound assignment truncates the running total back
   // to int.
   for (voice = 0; voice < leftVoices-1; voice++)
   {
	if(leftBufferIdx[voice] < 0 || leftBufferIdx[voice] >= history.size()) continue; 
    old = history.get(leftBufferIdx[voice]);
    short oldSamp = (short) (((old[leftOffsets[voice] + 1] & 255) << 8) + (old[leftOffsets[voice]] & 255));
    if (leftInverted)
    {
     newVal -= (wetGain * curSample) * oldSamp;
    }
    else
    {
     newVal += (wetGain * curSample) * oldSamp;
    }
   }
   // Clamps to the short range before the two bytes are written. Otherwise a sum such as 40000
   // would be stored as -25536.
   newVal = Math.min(Math.max(newVal, -32768), 32767);

   outdata[index] = (byte) (newVal);
   outdata[index + 1] = (byte) (newVal >>> 8);
   
   // update oscillator positions
   for (voice = 0; voice < leftVoices-1; voice++)
   {
    leftDelayPos[voice] -= leftStep[voice];
    if ((leftDelayPos[voice] >= leftMaxDelay) || (leftDelayPos[voice] <= leftMinDelay))
    {
     leftStep[voice] = -leftStep[voice];
    }

    leftPhase[voice] += (leftStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (leftPhase[voice] >= fsamp)
    {
     leftOffsets[voice] += fsamp;
     leftPhase[voice] -= fsamp;
    }

    if (leftPhase[voice] <= -fsamp)
    {
     leftOffsets[voice] -= fsamp;
     leftPhase[voice] += fsamp;
    }

    leftOffsets[voice] += fsamp;
    if (leftOffsets[voice] >= input.length)
    {
     leftBufferIdx[voice]++;
     leftOffsets[voice] = 0;
    }
   }
  }
  
  if (leftVoices < 2)
  {
   oldest_L = history.size()-1;
  }
  int oldest_R = oldest_L;
  
  for(voice = 0; ((!sweepDone) && (voice < rightVoices-1) && (channels > 1)); voice++)
  {
   rightPhase[voice] = 0.0;

   // compute indices of history buffers and offsets to use
   rightBufferIdx[voice] = history.size()-1;
   rightOffsets[voice] = (int) ((rightDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));
   
   // Right offsets sit at bytes 2, 6, 10 and so on in 4-byte frames.
   while ((rightOffsets[voice] > 0) && ((rightOffsets[voice] % fsamp) != (fsamp / 2)) ) { rightOffsets[voice]--; }
   rightOffsets[voice] = Math.max(rightOffsets[voice], (fsamp / 2));
   rightOffsets[voice] = -rightOffsets[voice];
   while (rightOffsets[voice] < 0)
   {
    rightOffsets[voice] += input.length;
    rightBufferIdx[voice]--;
   }
  }
  
  sweepDone = true;
  
  for(int i = 0; i < rightVoices-1 && channels > 1; i++){
	  oldest_R = Math.min(oldest_R, rightBufferIdx[i]);
  }
  
  // Right samples begin at byte 2 of each 4-byte frame.
  for (int index = (fsamp / 2); (index < outdata.length) && (channelMode != 1) && (channels > 1); index += fsamp)
  {	  
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }
   
   short curSamp = (short) (((outdata[index + 1] & 255) << 8) + (outdata[index] & 255));

   int newVal = (int) (dryGain * curScale * curSamp);
   // insert delayed sample

   for (voice = 0; voice < rightVoices-1; voice++)
   {
	if(rightBufferIdx[voice] < 0 || rightBufferIdx[voice] >= history.size()) continue;
    old = history.get(rightBufferIdx[voice]);
    short oldSamp = (short) (((old[rightOffsets[voice] + 1] & 255) << 8) + (old[rightOffsets[voice]] & 255));
    if (rightInverted)
    {
     newVal -= (wetGain * curSample) * oldSamp;
    }
    else
    {
     newVal += (wetGain * curSample) * oldSamp;
    }
   }
   // Same clamp as the left channel.
   newVal = Math.min(Math.max(newVal, -32768), 32767);

   outdata[index] = (byte) (newVal);
   outdata[index + 1] = (byte) (newVal >>> 8);

   // update oscillator positions
   for (voice = 0; voice < rightVoices-1; voice++)
   {
    rightDelayPos[voice] -= rightStep[voice];
    if ((rightDelayPos[voice] >= rightMaxDelay) || (rightDelayPos[voice] <= rightMinDelay))
    {
     rightStep[voice] = -rightStep[voice];
    }

    rightPhase[voice] += (rightStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (rightPhase[voice] >= fsamp)
    {
     rightOffsets[voice] += fsamp;
     rightPhase[voice] -= fsamp;
    }

    if (rightPhase[voice] <= -fsamp)
    {
     rightOffsets[voice] -= fsamp;
     rightPhase[voice] += fsamp;
    }

    rightOffsets[voice] += fsamp;
    if (rightOffsets[voice] >= input.length)
    {
     rightBufferIdx[voice]++;
     // Wraps to byte 2, the right sample of the first frame in the next block.
     rightOffsets[voice] = (fsamp / 2);
    }
   }
  }
    
  // Trims history to the oldest block any voice read at the start of this block.
  int oldest = Math.min(oldest_L, oldest_R);
  
  while (oldest > 0)
  {
   history.remove(0);
   oldest--;

   for (int i = 0; i < 100; i++)
   {
    leftBufferIdx[i]--;
    rightBufferIdx[i]--;
   }
  }
 }

 @Override
 public final void process8(AudioBuffer input, AudioBuffer output, AudioFormat fmt)
 {
  int voice;
  byte[] old;

  if (input.time + input.duration < startTime)
  {
   return;
  }
  if ((endTime > 0.0) && (input.time > endTime))
  {
   return;
  }

  if (bypassed)
  {
   return;
  }
  
  if (!delaysReady)
  {
   initDelayPositions();
   sweepDone = false;
  }
  if (!ratesReady)
  {
   initRates();

   // normalise voice rates
   for (int i = 0; i < leftStep.length; i++)
   {
    leftStep[i] /= fmt.getSampleRate();
    rightStep[i] /= fmt.getSampleRate();
   }
   
   ratesReady = true;
  }
  // 8-bit stereo gives a 2-byte frame. fsamp / 2 is 1, so right samples sit at odd indices.
  int fsamp = fmt.getChannels() * fmt.getSampleSizeInBits() / 8;
  int channels = fmt.getChannels();
  float curScale = 1.0f;
  float curSample = 1.0f;
  float sr = fmt.getSampleRate();

  byte[] newdata = new byte[input.length];
  System.arraycopy(input.data, 0, newdata, 0, input.length);
  // Stored dry, before this block's samples are mixed.
  history.add(newdata);
  
  byte[] outdata = input.data;
  
  // first value L, second R, third L, fourth R...
  
  int oldest_L = 0;
  
  for (voice = 0; ((!sweepDone) && (voice < leftVoices-1)); voice++)
  {
   leftPhase[voice] = 0;

   // compute indices of history buffers and offsets to use
   leftBufferIdx[voice] = history.size()-1;
   leftOffsets[voice] = (int) ((leftDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));
   
   // In mono 8-bit the frame is one byte, so this rounding loop never runs.
   while ((leftOffsets[voice] > 0) && ((leftOffsets[voice] % fsamp) != 0)) { leftOffsets[voice]--; }
   leftOffsets[voice] = Math.max(leftOffsets[voice], 0);
   leftOffsets[voice] = -leftOffsets[voice];
   while (leftOffsets[voice] < 0)
   {
    leftOffsets[voice] += input.length;
    leftBufferIdx[voice]--;
   }
  }
  
  for(int i = 0; i < leftVoices-1; i++){
	  if(i == 0) oldest_L = leftBufferIdx[i];
	  else oldest_L = Math.min(oldest_L, leftBufferIdx[i]);
  }
  
  // add effector
  for (int index = 0; (index < outdata.length) && ((channelMode != 2) || (channels == 1)); index += fsamp)
  {
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }
   
   // Unsigned byte to signed value: 0 maps to -128 and 255 maps to 127.
   int curSamp = (outdata[index] & 255) - 128;

   int newVal = (int) (dryGain * curScale * curSamp);
   // insert delayed sample
   for (voice = 0; voice < leftVoices-1; voice++)
   {
	if(leftBufferIdx[voice] < 0 || leftBufferIdx[voice] >= history.size()) continue;   
	old = history.get(leftBufferIdx[voice]);
    // History bytes are unsigned as well and are shifted by 128 before mixing.
    byte oldSamp = old[leftOffsets[voice]];
    if (leftInverted)
    {
     newVal -= (wetGain * curSample) * ((oldSamp & 255) - 128);
    }
    else
    {
     newVal += (wetGain * curSample) * ((oldSamp & 255) - 128);
    }
   }

   // Clamps to [-128, 127] before the 128 offset below restores the unsigned form.
   newVal = Math.min(Math.max(newVal, -128), 127);

   outdata[index] = (byte) (newVal + 128);

   // update oscillator positions
   for (voice = 0; voice < leftVoices-1; voice++)
   {
    leftDelayPos[voice] -= leftStep[voice];
    if ((leftDelayPos[voice] >= leftMaxDelay) || (leftDelayPos[voice] <= leftMinDelay))
    {
     leftStep[voice] = -leftStep[voice];
    }

    leftPhase[voice] += (leftStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (leftPhase[voice] >= fsamp)
    {
     leftOffsets[voice] += fsamp;
     leftPhase[voice] -= fsamp;
    }

    if (leftPhase[voice] <= -fsamp)
    {
     leftOffsets[voice] -= fsamp;
     leftPhase[voice] += fsamp;
    }

    leftOffsets[voice] += fsamp;
    if (leftOffsets[voice] >= input.length)
    {
     leftBufferIdx[voice]++;
     leftOffsets[voice] = 0;
    }
   }
  }
  
  if (leftVoices < 2)
  {
   oldest_L = history.size()-1;
  }
  int oldest_R = oldest_L;
  
  for (voice = 0; ((!sweepDone) && (voice < rightVoices-1) && (channels > 1)); voice++)
  {
   rightPhase[voice] = 0.0;

   // compute indices of history buffers and offsets to use
   rightBufferIdx[voice] = history.size()-1;
   rightOffsets[voice] = (int) ((rightDelayPos[voice] * fmt.getSampleRate() * fsamp / 1000.0));
   
   // Right offsets become odd byte positions in 2-byte frames.
   while ((rightOffsets[voice] > 0) && ((rightOffsets[voice] % fsamp) != (fsamp / 2)) ) { rightOffsets[voice]--; }
   rightOffsets[voice] = Math.max(rightOffsets[voice], (fsamp / 2));
   rightOffsets[voice] = -rightOffsets[voice];
   while (rightOffsets[voice] < 0)
   {
    rightOffsets[voice] += input.length;
    rightBufferIdx[voice]--;
   }
  }
  
  sweepDone = true;
  
  for(int i = 0; i < rightVoices-1 && channels > 1; i++){
	  oldest_R = Math.min(oldest_R, rightBufferIdx[i]);
  }

  for (int index = (fsamp / 2); (index < outdata.length) && (channelMode != 1) && (channels > 1); index += fsamp)
  {
   if(((double)index / (fmt.getSampleRate() * fsamp) + input.time) < this.startTime) continue; // time check
   if((endTime >= 0.0) && ((double)index / (fmt.getSampleRate() * fsamp) + input.time > endTime)) continue; // end time check
   if (useCurves)
   {
    curScale = (float)leftCurve.valueAt(input.time + (double) index / (fsamp * sr));
    curSample = (float)rightCurve.valueAt(input.time + (double) index / (fsamp * sr));
   }
   
   int curSamp = (outdata[index] & 255) - 128;

   int newVal = (int)(dryGain * curScale * curSamp);
   // insert delayed sample
   for (voice = 0; voice < rightVoices-1; voice++)
   {
	if(rightBufferIdx[voice] < 0 || rightBufferIdx[voice] >= history.size()) continue; 
    old = history.get(rightBufferIdx[voice]);
    byte oldSamp = old[rightOffsets[voice]];
    if (rightInverted)
    {
     newVal -= (wetGain * curSample) * ((oldSamp & 255) - 128);
    }
    else
    {
     newVal += (wetGain * curSample) * ((oldSamp & 255) - 128);
    }
   }

   newVal = Math.min(Math.max(newVal, -128), 127);

   // The 128 offset restores the unsigned byte, so a mixed 0 is stored as 128.
   outdata[index] = (byte) (newVal + 128);

   // update oscillator positions
   for (voice = 0; voice < rightVoices-1; voice++)
   {
    rightDelayPos[voice] -= rightStep[voice];
    if ((rightDelayPos[voice] >= rightMaxDelay) || (rightDelayPos[voice] <= rightMinDelay))
    {
     rightStep[voice] = -rightStep[voice];
    }

    rightPhase[voice] += (rightStep[voice] * fmt.getSampleRate() * fsamp) / 1000.0;
    if (rightPhase[voice] >= fsamp)
    {
     rightOffsets[voice] += fsamp;
     rightPhase[voice] -= fsamp;
    }

    if (rightPhase[voice] <= -fsamp)
    {
     rightOffsets[voice] -= fsamp;
     rightPhase[voice] += fsamp;
    }

    rightOffsets[voice] += fsamp;
    if (rightOffsets[voice] >= input.length)
    {
     rightBufferIdx[voice]++;
     // Wraps to byte 1, the right sample of the first frame in the next block.
     rightOffsets[voice] = (fsamp / 2);
    }
   }
  }
 
  // Trims history to the oldest block any voice read at the start of this block.
  int oldest = Math.min(oldest_L, oldest_R);
  
  while (oldest > 0)
  {
   history.remove(0);
   oldest--;

   for (int i = 0; i < 100; i++)
   {
    leftBufferIdx[i]--;
    rightBufferIdx[i]--;
   }
  }
 }
}
