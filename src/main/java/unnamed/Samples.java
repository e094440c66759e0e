package unnamed;

/**
 * One sample of the program's formats as a float from -1 to 1: IEEE float, signed 24- and 16-bit
 * little-endian, and unsigned 8-bit with 128 as silence. The effects that work on floats read and
 * write their frames through it.
 */
final class Samples {

   private Samples() {
   }

   /** The sample of the given size at byte i. */
   static float get(byte[] data, int i, int bits) {
      switch (bits) {
         // The bytes are little-endian, and only the top byte is left signed so that the sign
         // carries through.
         case 32: return Float.intBitsToFloat((data[i] & 255) | (data[i + 1] & 255) << 8 | (data[i + 2] & 255) << 16 | data[i + 3] << 24);
         case 24: return ((data[i] & 255) | (data[i + 1] & 255) << 8 | data[i + 2] << 16) / 8388608f;
         case 16: return ((data[i] & 255) | data[i + 1] << 8) / 32768f;
         // 8 bits, and any size not listed above.
         default: return ((data[i] & 255) - 128) / 128f;
      }
   }

   /** Writes v at byte i, clamped to the format's range. */
   static void set(byte[] data, int i, int bits, float v) {
      v = Math.max(-1f, Math.min(1f, v));
      // Full scale is capped one step short: 1.0 at 16 bits would be 32768, which does not fit, so
      // it is written as 32767.
      int n = bits == 32 ? Float.floatToIntBits(v) : Math.min(Math.round(v * (1 << (bits - 1))), (1 << (bits - 1)) - 1);
      if (bits == 8) {
         // Shifts to unsigned, so 0 becomes 128.
         n += 128;
      }
      for (int k = 0; k < bits / 8; k++) {
         // Written low byte first.
         data[i + k] = (byte) (n >>> (8 * k));
      }
   }
}
