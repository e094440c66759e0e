/*
 * Applies a label and a value to one MIDI track: the caller sets the public fields, write stores
 * nothing, and read ignores the stream.
 */
package unnamed;

import javax.sound.midi.Track;

public final class MidiTrackCommand implements Persistable {
   
   public Track track;
   public String label;
   public double value;
   private Player player;
   
   public MidiTrackCommand(Player player) {
   
      this.player = player;
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      // The label and value are applied only when the sequence has a track list; the timeline is
      // refreshed either way.
      if (player.model.getSequence().getTracks() != null) {
         player.model.getSequence().getTracks().setTrackLabel(label, track);
         player.model.getSequence().getTracks().setTrackValue(value, track);
      }
      player.timeline.refresh();
      return true;
   }
}
