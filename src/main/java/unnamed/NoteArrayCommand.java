/*
 * Adds a batch of notes described by five parallel arrays that the caller fills; write stores
 * nothing.
 */
package unnamed;

public final class NoteArrayCommand implements Persistable {
   
   public String[] names;
   public int[] starts;
   public int[] ends;
   public int[] channels;
   public int[] velocities;
   private Player player;
   
   public NoteArrayCommand(Player player) {
   
      this.player = player;
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      // names.length sets the count, so the other arrays must be at least as long; the first
      // failed add stops the loop, keeps the notes already added and skips the refresh.
      for (int i = 0; i < names.length; i++) {
         if (player.model.addNote(names[i], starts[i], ends[i], channels[i], velocities[i]) == false)
            return false;
      }
      player.timeline.refresh();
      return true;
   }
}
