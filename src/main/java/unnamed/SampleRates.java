package unnamed;

/**
 * The sample rates offered for wave files, in Hz, with their labels.
 */
public final class SampleRates {

   /**
    * labels[i] names rates[i], so the two arrays must keep the same length and order.
    */
   public static final float[] rates = {8000, 11025, 16000, 22050, 32000, 44100, 48000, 88200, 96000};
   public static final String[] labels = {"8000 Hz", "11025 Hz", "16000 Hz", "22050 Hz", "32000 Hz",
      "44100 Hz", "48000 Hz", "88200 Hz", "96000 Hz"};

   private SampleRates() {
   }
}
