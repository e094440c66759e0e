package unnamed;

/**
 * Holds a whole project state. Replaying it restores every track editor and the playback, then
 * refreshes the views.
 */
final class ProjectSnapshotCommand implements Persistable {
   
   public MathUtil state;
   private Sequencer sequencer;
   
   public ProjectSnapshotCommand(Sequencer sequencer) {
   
      this.sequencer = sequencer;
      state = new MathUtil();
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      // Any failure inside the state is not reported; write always returns true.
      state.write(stream);
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      state.read(stream);
      // Goes through all Limits.trackCount editors, whatever the number of tracks in use.
      for (int i = 0; i < Limits.trackCount; i++) {
         sequencer.getEditor(i).restore(state);
         sequencer.getEditor(i).revalidate();
         sequencer.getEditor(i).repaint();
      }
      sequencer.model.getSession().getPlayback().restore(state);
      sequencer.refreshTracks();
      sequencer.refreshTimeline();
      sequencer.refreshControls();
      return true;
   }
}
