/*
 * Records and restores the file, position, rate and volume of AudioInput blocks for undo. addWave
 * collects each block with its current row. write stores the four values per block in list order,
 * and read takes them back in that same order, so the stream must come from write on the same
 * list.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Undo record of blocks of one mixer track: keeps each block's file, position, rate and volume,
 * and puts them back, with the block's file back in the track and the block back on its row.
 */
public final class MoveWaveEdit implements Persistable {

   public Track2 track;
   private final Vector waves = new Vector();
   private final Vector rows = new Vector();

   public void addWave(AudioInput wave) {
      waves.add(wave);
      // The row is kept now because the block may have been taken off it by the time read runs.
      rows.add(wave.getParent());
   }

   @Override
   public boolean write(DataStream stream) {
      try {
         for (int i = 0; i < waves.size(); i++) {
            AudioInput wave = (AudioInput) waves.get(i);
            stream.writeString(wave.getDocument().getPath());
            stream.writeDouble(wave.getPosition());
            stream.writeDouble(wave.getRate());
            stream.writeDouble(wave.getVolume());
         }
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public boolean read(DataStream stream) {
      try {
         for (int i = 0; i < waves.size(); i++) {
            AudioInput wave = (AudioInput) waves.get(i);
            File file = new File(stream.readString());
            double position = stream.readDouble();
            double rate = stream.readDouble();
            double volume = stream.readDouble();
            // The block's document leaves the track while it is reopened or changed, and is added
            // back after.
            track.remove(wave.getDocument());
            // A different stored path reopens that file; a failed open ends the read with false.
            if (!file.getPath().equals(wave.getDocument().getPath())) {
               if (!wave.open(file, -1.0f, -1)) {
                  return false;
               }
               wave.setName(file.getName());
            }
            wave.setPosition(position, false);
            wave.getDocument().setRate(rate);
            wave.setVolume(volume);
            track.add(wave.getDocument());
            // A null parent means the block left its row; it goes back to the row addWave
            // recorded.
            if (wave.getParent() == null) {
               ((WaveEditorPanel) rows.get(i)).addWave(wave);
            }
            wave.refresh();
         }
         return true;
      } catch (IOException e) {
         return false;
      }
   }
}
