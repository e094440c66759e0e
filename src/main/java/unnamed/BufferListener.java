package unnamed;

/**
 * What takes the buffer settings of BufferPreferencesDialog: the player and the recorder. It is
 * Persistable, so that Undo Buffer Preferences gives it back the settings it had.
 */
public interface BufferListener extends Persistable {

   /**
    * The arguments follow the dialog's rows, play before record, and all six always come together.
    */
   void applyBuffers(int playBuffers, int playBufferSize, int recordBuffers, int recordBufferSize, int playAudioSize,
         int recordAudioSize);
}
