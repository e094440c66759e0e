/*
 * Keeps a ProjectState built from the sequencer at construction; write and read pass the stream to
 * it, and read then pushes the state into every editor and the timeline and redraws.
 */
package unnamed;

final class ProjectSnapshotCommand implements Persistable {
   
   public ProjectState state;
   private Project2 sequencer;
   
   public ProjectSnapshotCommand(Project2 sequencer) {
   
      this.sequencer = sequencer;
      state = new ProjectState(sequencer);
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      state.write(stream);
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      state.read(stream);
      // Each editor from 0 to Limits.trackCount minus 1 is restored, revalidated and repainted
      // before the timeline is restored.
      for (int i = 0; i < Limits.trackCount; i++) {
         sequencer.getEditor(i).restore(state);
         sequencer.getEditor(i).revalidate();
         sequencer.getEditor(i).repaint();
      }
      sequencer.timeline.restore(state);
      sequencer.refresh();
      sequencer.ruler.repaint();
      sequencer.showEffects();
      return true;
   }
}
