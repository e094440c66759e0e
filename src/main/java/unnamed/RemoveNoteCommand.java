/*
 * Stores a track index and a note index; read takes them back in write order and removes that note
 * from the project's track and its document from the timeline track.
 */
package unnamed;

import java.io.IOException;

final class RemoveNoteCommand implements Persistable {
    
    private int trackIndex;
    private int noteIndex;
    private Project2 host;
    
    public RemoveNoteCommand(Project2 host, int trackIndex, int noteIndex) {
    
        this.host = host;
        this.trackIndex = trackIndex;
        this.noteIndex = noteIndex;
    }
    
    @Override
    public final boolean write(DataStream stream) {
    
        try {
            stream.writeInt(trackIndex);
            stream.writeInt(noteIndex);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    @Override
    public final boolean read(DataStream stream) {
    
        AudioInput note;
        
        try {
            trackIndex = stream.readInt();
            noteIndex = stream.readInt();
        } catch (IOException e) {
            return false;
        }
        // The note is fetched before either removal, so the same object is removed from both
        // places and its document is still reachable.
        note = host.tracks[trackIndex].getTrack(noteIndex);
        host.tracks[trackIndex].remove(note);
        host.timeline.getTrack(trackIndex).remove(note.getDocument());
        host.refresh();
        return true;
    }
}
