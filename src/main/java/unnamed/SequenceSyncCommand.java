package unnamed;

/**
 * Applies the ids array that the caller sets to the sequence's tracks, then updates the sequence,
 * commits playback and refreshes the timeline in that order; write stores nothing.
 */
public final class SequenceSyncCommand implements Persistable {
   
   public int[] ids;
   private Player player;
   
   public SequenceSyncCommand(Player player) {
   
      this.player = player;
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      player.model.getSequence().getTracks().setIds(ids);
      player.model.getSequence().update();
      player.model.getPlayback().commit();
      player.timeline.refresh();
      return true;
   }
}
