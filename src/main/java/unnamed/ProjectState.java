package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The whole multitrack project as an undo step keeps it: each block's file, name, position, rate
 * and volume, and each track's effect chain with the effects' settings. The blocks and effects
 * themselves are held here; their values go through the stream.
 */
final class ProjectState implements Persistable {

   /** What a block is put back to. */
   private static final class Block {
      String path;
      String name;
      double position;
      double rate;
      double volume;
   }

   private final Project2 project;
   private final AudioInput[][] blocks = new AudioInput[Limits.trackCount][];
   private final Object[][] chains = new Object[Limits.trackCount][];
   private final Hashtable saved = new Hashtable();

   ProjectState(Project2 project) {
      this.project = project;
   }

   @Override
   public boolean write(DataStream stream) {
      try {
         for (int t = 0; t < Limits.trackCount; t++) {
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
            chains[t] = project.timeline.getTrack(t).effects.toArray();
            for (Object effect : chains[t]) {
               if (!((EffectProcessor) effect).write(stream)) {
                  return false;
               }
            }
         }
      } catch (IOException e) {
         return false;
      }
      return true;
   }

   @Override
   public boolean read(DataStream stream) {
      try {
         for (int t = 0; t < Limits.trackCount; t++) {
            for (AudioInput wave : blocks[t]) {
               Block block = new Block();
               block.path = stream.readString();
               block.name = stream.readString();
               block.position = stream.readDouble();
               block.rate = stream.readDouble();
               block.volume = stream.readDouble();
               saved.put(wave, block);
            }
            for (Object effect : chains[t]) {
               if (!((EffectProcessor) effect).read(stream)) {
                  return false;
               }
            }
         }
      } catch (IOException e) {
         return false;
      }
      return true;
   }

   /** Puts a block back on its file, reopened if another one took its place, and its values. */
   void restore(AudioInput wave, Track2 track) {
      Block block = (Block) saved.get(wave);
      if (block == null) {
         return;
      }
      if (!block.path.equals(wave.getDocument().getPath())) {
         track.remove(wave.getDocument());
         wave.open(new File(block.path), -1.0f, -1);
         track.add(wave.getDocument());
      }
      wave.setName(block.name);
      wave.setPosition(block.position, false);
      wave.getDocument().setRate(block.rate);
      wave.setVolume(block.volume);
   }

   /** Puts a track's effect chain back as it was. */
   void restore(int index, Track2 track) {
      track.effects.clear();
      for (Object effect : chains[index]) {
         track.effects.add((AudioEffect) effect);
      }
   }
}
