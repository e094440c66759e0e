/*
 * Removes one effect from a track by index and then copies the before and after envelopes, which
 * the caller sets, into the left and right envelopes.
 */
package unnamed;

import java.io.IOException;

final class RemoveEventCommand implements Persistable {
   
   int trackIndex;
   int eventIndex;
   Envelope before;
   Envelope after;
   private Project2 host;
   
   private RemoveEventCommand(Project2 host) {
   
      this.host = host;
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
      // The menus are refreshed before the effect is removed.
      AppContext.refreshMenus();
      host.timeline.getTrack(trackIndex).effects.remove(eventIndex);
      host.showEffects();
      // The envelopes go to the track that getSelectedTrack returns, which need not be trackIndex.
      host.timeline.getTrack(host.getSelectedTrack()).leftEnvelope.copyFrom(before);
      host.timeline.getTrack(host.getSelectedTrack()).rightEnvelope.copyFrom(after);
      return true;
   }
   
   /**
    * The byte argument is ignored; it only makes this constructor visible within the package while
    * the one-argument constructor stays private.
    */
   RemoveEventCommand(Project2 host, byte marker) {
      this(host);
   }
}
