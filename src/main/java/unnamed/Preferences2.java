package unnamed;

import java.io.IOException;

/**
 * The six buffer settings of playing and recording: the number and size (bytes) of the disk
 * buffers and the size (bytes) of the sound device's buffer. Persistable, so that Undo Buffer
 * Preferences puts back the ones it had.
 */
public final class Preferences2 implements Persistable {

   /**
    * Six ints in this order are the whole saved state.
    */
   public int playBuffers = 8;
   public int playBufferSize = 24576;
   public int recordBuffers = 8;
   public int recordBufferSize = 24576;
   public int playAudioSize = 303104;
   public int recordAudioSize = 303104;

   @Override
   public boolean write(DataStream stream) {
      try {
         // The order must match read; six ints in all.
         stream.writeInt(playBuffers);
         stream.writeInt(playBufferSize);
         stream.writeInt(recordBuffers);
         stream.writeInt(recordBufferSize);
         stream.writeInt(playAudioSize);
         stream.writeInt(recordAudioSize);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public boolean read(DataStream stream) {
      try {
         // Same order as write; a failed read may leave earlier fields already replaced.
         playBuffers = stream.readInt();
         playBufferSize = stream.readInt();
         recordBuffers = stream.readInt();
         recordBufferSize = stream.readInt();
         playAudioSize = stream.readInt();
         recordAudioSize = stream.readInt();
         return true;
      } catch (IOException e) {
         return false;
      }
   }
}
