package unnamed;

/**
 * Static helpers shared by the whole program.
 */
public final class MathUtil {

   /** Opens wave files as wave editor documents. */
   public static final DocumentLoader loader = new DocumentLoader();

   private MathUtil() {
   }

   /** Rounds a value to the given number of decimals. */
   public static double round(double value, int decimals) {
      double scale = Math.pow(10, decimals);
      // Example: round(3.14159, 2) gives 314 / 100 = 3.14.
      return Math.round(value * scale) / scale;
   }

   /** The text shown for a message key; the key itself, as the program has no other texts. */
   public static String localize(String key) {
      return key;
   }

   /** A message with its prefix. */
   public static String join(String prefix, String message) {
      return message == null ? prefix : prefix + message;
   }

   /**
    * Fills w with a Hann window whose weights add up to 1, for a weighted average over w.length
    * frames.
    */
   public static void fillWindow(float[] w) {
      double sum = 0;
      for (int i = 0; i < w.length; i++) {
         // Using i + 1 over length + 1 keeps both end weights above zero. For three frames the
         // weights are 0.5, 1, 0.5, and 0.25, 0.5, 0.25 after normalizing.
         w[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * (i + 1) / (w.length + 1)));
         sum += w[i];
      }
      for (int i = 0; i < w.length; i++) {
         w[i] /= sum;
      }
   }

   /**
    * Fills k with a Hamming-windowed sinc low-pass filter cut off at f Hz, centred on tap
    * (k.length - 1) / 2, with a gain of 1 at 0 Hz.
    */
   public static void lowPassKernel(float[] k, float f, float rate) {
      int centre = (k.length - 1) / 2;
      // fc is a fraction of the sample rate: 1000 Hz at 44100 Hz is about 0.0227.
      double fc = f / rate;
      double sum = 0;
      for (int i = 0; i < k.length; i++) {
         int n = i - centre;
         // At the centre tap, 2πfc is the limit of sin(2πfc·n)/n as n goes to 0.
         double sinc = n == 0 ? 2 * Math.PI * fc : Math.sin(2 * Math.PI * fc * n) / n;
         // k needs at least two taps; with one tap this divides 0 by 0.
         double window = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (k.length - 1));
         k[i] = (float) (sinc * window);
         sum += k[i];
      }
      for (int i = 0; i < k.length; i++) {
         // Dividing by the sum makes the taps add up to 1, which gives a gain of 1 at 0 Hz.
         k[i] /= sum;
      }
   }

   /** Fills k with the high-pass filter from f Hz: a unit impulse less the low-pass. */
   public static void highPassKernel(float[] k, float f, float rate) {
      lowPassKernel(k, f, rate);
      for (int i = 0; i < k.length; i++) {
         k[i] = -k[i];
      }
      // The negated low-pass sums to -1, so adding 1 at the centre makes the kernel sum to 0,
      // blocking 0 Hz.
      k[(k.length - 1) / 2] += 1;
   }

   /** Fills k with the band-pass filter from f1 to f2 Hz: the low-pass at f2 less the one at f1. */
   public static void bandPassKernel(float[] k, float f1, float f2, float rate) {
      float[] lower = new float[k.length];
      lowPassKernel(lower, f1, rate);
      lowPassKernel(k, f2, rate);
      for (int i = 0; i < k.length; i++) {
         // Both low-passes sum to 1, so their difference sums to 0 and passes no 0 Hz.
         k[i] -= lower[i];
      }
   }

   /** Fills k with the band-stop filter from f1 to f2 Hz: a unit impulse less the band-pass. */
   public static void fillBandStop(float[] k, float f1, float f2, float rate) {
      bandPassKernel(k, f1, f2, rate);
      for (int i = 0; i < k.length; i++) {
         k[i] = -k[i];
      }
      // The band-pass sums to 0, so this kernel sums to 1 and passes 0 Hz unchanged.
      k[(k.length - 1) / 2] += 1;
   }

   /** A new effect of the given type name, as getTypeName returns it, or null for an unknown one. */
   public static AudioEffect createEffect(String typeName, boolean lockChannels) {
      // The names must match the type names exactly. A null name throws NullPointerException in
      // the switch.
      switch (typeName) {
         case "Delay": return new DelayEffect(lockChannels);
         case "Chorus": return new ChorusEffect(lockChannels);
         case "Echo": return new EchoEffect(lockChannels);
         case "Graphic equalizer": return new GraphicEqualizer(lockChannels);
         case "Notch filter": return new NotchFilter(lockChannels);
         case "Simple compressor": return new CompressorSettings(lockChannels);
         case "Limiter": return new Limiter(lockChannels);
         case "Bouncing echo": return new BouncingEcho(lockChannels);
         case "Bass chorus": return new ChorusSettings(lockChannels);
         case "Simple reverb": return new ReverbEffect(lockChannels);
         case "Room reverb": return new RoomReverb(lockChannels);
         case "Flanger": return new FlangerEffect(lockChannels);
         case "Compressor": return new CompressorModel(lockChannels);
         case "Noise gate": return new NoiseGate(lockChannels);
         case "Side chained compressor": return new SideChainCompressor(lockChannels);
         default: return null;
      }
   }
}
