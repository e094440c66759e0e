/*
 * Stores a start index and an end index; read takes both back in write order and applies them to
 * the host through setSelection.
 */
package unnamed;

import java.io.IOException;

final class IntPairCommand implements Persistable {
   
   private int startIndex;
   private int endIndex;
   private Project2 host;
   
   public IntPairCommand(Project2 host, int startIndex, int endIndex)  {
      
      this.host = host;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
   }
   
   @Override
   public final boolean write(DataStream stream) {
   
      try {
         stream.writeInt(startIndex);
         stream.writeInt(endIndex);
      } catch (IOException e) {
         return false;
      }
      return true;
   }
   
   @Override
   public final boolean read(DataStream stream) {
   
      try {
         startIndex = stream.readInt();
         endIndex = stream.readInt();
      } catch (IOException e) {
         return false;
      }
      // setSelection runs only after both ints have been read, so a short stream leaves the
      // selection as it was.
      host.setSelection(startIndex, endIndex);
      return true;
   }
}
