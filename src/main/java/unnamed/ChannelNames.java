package unnamed;

/**
 * Names of MIDI channel messages, by the high nybble of their status byte, and of the 16 channels.
 */
public final class ChannelNames {

   /** The channel messages, as listed in the event dialogs. */
   public static final int[] statusCodes = {0x80, 0x90, 0xA0, 0xB0, 0xC0, 0xD0, 0xE0};
   /**
    * Same index as statusCodes; the two arrays must stay the same length and order.
    */
   public static final String[] statusNames = {"Note off", "Note on", "Key pressure", "Control change",
      "Program change", "Channel pressure", "Pitch bend"};
   /** Further messages, only looked up. */
   public static final int[] otherStatusCodes = {0xF0};
   /**
    * Paired by index with otherStatusCodes.
    */
   public static final String[] otherStatusNames = {"System message"};
   /** The channel names, indexed by channel 0..15. */
   public static final String[] channels = new String[16];

   static {
      for (int i = 0; i < channels.length; i++) {
         // Shown numbers run 1 to 16: channels[0] is "Channel 1".
         channels[i] = "Channel " + (i + 1);
      }
   }

   private ChannelNames() {
   }
}
