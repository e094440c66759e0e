package unnamed;

import javax.sound.sampled.AudioFormat;

/**
 * The base of the effects that read and write samples of any size through Samples: one process
 * method serves all four sample sizes, and it is not called for a chunk while the effect is
 * bypassed or when the chunk lies outside the effect's start and end.
 */
public abstract class SampleEffect extends AudioEffect {

   protected SampleEffect(String typeName, byte typeId, boolean lockChannels) {
      super(typeName, typeId, lockChannels);
   }

   /** Works on the chunk in place; the side buffer is the side-chain input. */
   protected abstract void process(AudioBuffer buffer, AudioBuffer side, AudioFormat format);

   private void processChunk(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      // A chunk is skipped only when it lies wholly outside the effect's start and end; process
      // must check each frame. An end of 0 or less means no end.
      if (bypassed || buffer.time + buffer.duration < startTime || (endTime > 0 && buffer.time > endTime)) {
         return;
      }
      process(buffer, side, format);
   }

   @Override
   public final void process32(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      processChunk(buffer, side, format);
   }

   @Override
   public final void process24(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      processChunk(buffer, side, format);
   }

   @Override
   public final void process16(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      processChunk(buffer, side, format);
   }

   @Override
   public final void process8(AudioBuffer buffer, AudioBuffer side, AudioFormat format) {
      processChunk(buffer, side, format);
   }
}
