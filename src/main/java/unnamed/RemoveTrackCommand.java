/*
 * Stores one track index; read takes it back and removes that track from the host.
 */
package unnamed;

import java.io.IOException;

final class RemoveTrackCommand implements Persistable {
    
    private int index;
    private Project2 host;
    
    public RemoveTrackCommand(Project2 host, int index) {
    
        this.host = host;
        this.index = index;
    }
    
    @Override
    public final boolean write(DataStream stream) {
    
        try {
            stream.writeInt(index);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    @Override
    public final boolean read(DataStream stream) {
    
        try {
            index = stream.readInt();
        } catch (IOException e) {
            return false;
        }
        // The track is removed only when the int has been read; on IOException read returns false
        // and nothing changes.
        host.removeTrack(index);
        return true;
    }
}
