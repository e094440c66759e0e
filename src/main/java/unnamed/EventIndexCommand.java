/*
 * Records a track index and an event index and, on read, selects that event on the host project;
 * write and read handle the two ints in the same order.
 */
package unnamed;

import java.io.IOException;

final class EventIndexCommand implements Persistable  {
   
   private int trackIndex;
   private int eventIndex;
   private Project2 host;
   
   public EventIndexCommand(Project2 host, int trackIndex, int eventIndex) {
   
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
      // The selection is made only after both ints have been read.
      host.selectEvent(trackIndex, eventIndex);
      return true;
   }
}
