package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The state of the multitrack project's blocks as an undo step keeps it: each block's file, name,
 * position, rate and volume. The blocks themselves are held here; their values go through the
 * stream. The rows put their blocks back, then the mixer their files.
 */
final class ProjectState implements Persistable {

   /** What a block is put back to, and the file it played until then. */
   private static final class Block {
      String path;
      String name;
      double position;
      double rate;
      double volume;
      AudioDocument replaced;
   }

   /**
    * The value counts read takes come from the blocks recorded here by write, so read works only
    * after write.
    */
   private final Project2 project;
   private final AudioInput[][] blocks = new AudioInput[Limits.trackCount][];
   private final Hashtable saved = new Hashtable();

   ProjectState(Project2 project) {
      this.project = project;
   }

   @Override
   public boolean write(DataStream stream) {
      try {
         for (int t = 0; t < Limits.trackCount; t++) {
            // Recorded so read can pair each block with its values in the same order.
            blocks[t] = new AudioInput[project.tracks[t].getInputCount()];
            for (int i = 0; i < blocks[t].length; i++) {
               AudioInput wave = project.tracks[t].getTrack(i);
               blocks[t][i] = wave;
               stream.writeString(wave.getDocument().getPath());
               stream.writeString(wave.getName());
               stream.writeDouble(wave.getPosition());
               stream.writeDouble(wave.getRate());
               stream.writeDouble(wave.getVolume());
            }
         }
      } catch (IOException e) {
         // Tracks before the failing one already hold their new blocks.
         return false;
      }
      return true;
   }

   @Override
   public boolean read(DataStream stream) {
      try {
         for (int t = 0; t < Limits.trackCount; t++) {
            // Reads exactly as many values per track as write stored for these blocks; a stream
            // written for other blocks shifts every value after it.
            for (AudioInput wave : blocks[t]) {
               Block block = new Block();
               block.path = stream.readString();
               block.name = stream.readString();
               block.position = stream.readDouble();
               block.rate = stream.readDouble();
               block.volume = stream.readDouble();
               // A later read replaces the values kept for the same block.
               saved.put(wave, block);
            }
         }
      } catch (IOException e) {
         return false;
      }
      return true;
   }

   /** Puts a block back on its file, reopened if another one took its place, and its values. */
   void restore(AudioInput wave) {
      Block block = (Block) saved.get(wave);
      if (block == null) {
         return;
      }
      // The file is reopened only when its path changed; the replaced file is kept so the mixer
      // can swap it.
      if (!block.path.equals(wave.getDocument().getPath())) {
         block.replaced = wave.getDocument();
         wave.open(new File(block.path), -1.0f, -1);
      }
      wave.setName(block.name);
      wave.setPosition(block.position, false);
      wave.getDocument().setRate(block.rate);
      wave.setVolume(block.volume);
   }

   /** Puts the files of a track's reopened blocks in the mix, in place of the ones they replaced. */
   void restore(int index, Track2 track) {
      for (AudioInput wave : blocks[index]) {
         Block block = (Block) saved.get(wave);
         if (block != null && block.replaced != null) {
            track.remove(block.replaced);
            track.add(wave.getDocument());
         }
      }
   }
}
