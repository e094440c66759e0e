package unnamed;

import javax.sound.sampled.AudioFormat;

/**
 * An audio effect as the mixer and the tasks run it over a stream: reset before each run, then one
 * process call per chunk, chosen by the sample size, working in place on the first buffer. The
 * second buffer is the side-chain input.
 */
public interface EffectProcessor extends Persistable {

   /** The title shown in the effect lists. */
   String getName();

   byte getTypeId();

   void copySettingsFrom(EffectProcessor other);

   /** Prepares a new run over a stream. */
   void reset();

   /** IEEE float, little-endian. */
   void process32(AudioBuffer buffer, AudioBuffer side, AudioFormat format);

   /** Signed, little-endian. */
   void process24(AudioBuffer buffer, AudioBuffer side, AudioFormat format);

   /** Signed, little-endian. */
   void process16(AudioBuffer buffer, AudioBuffer side, AudioFormat format);

   /** Unsigned, 128 is silence. */
   void process8(AudioBuffer buffer, AudioBuffer side, AudioFormat format);
}
