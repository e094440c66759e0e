/*
 * Holds a track and event index pair for the host project; write emits both ints, and read takes
 * them back in the same order before calling selectEvent.
 */
package unnamed;

import java.io.IOException;

final class EventPairCommand implements Persistable {
   
   private int trackIndex;
   private int eventIndex;
   private Project2 host;
   
   public EventPairCommand(Project2 host, int trackIndex, int eventIndex) {
   
      this.host = host;
      this.trackIndex = trackIndex;
      this.eventIndex = eventIndex;
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      try {
         stream.writeInt(trackIndex);
         stream.writeInt(eventIndex);
      } catch (IOException e) {
         return false;
      }
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      try {
         trackIndex = stream.readInt();
         eventIndex = stream.readInt();
      } catch (IOException e) {
         return false;
      }
      // If either read throws, no selection is made.
      host.selectEvent(trackIndex, eventIndex);
      return true;
   }
}
