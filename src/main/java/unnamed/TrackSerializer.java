package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Saves and restores the sequencer's loaded flag, the track settings and the track name. Both
 * fields must be set before either method is called.
 */
public final class TrackSerializer
  implements Persistable {

// package private fields

    Project sequencer;          // contains the sequencer playing

    Track2 trackList;          // contains the track list

    public TrackSerializer() {
        sequencer = null;
        trackList = null;
    }

    //
    // Persistable interface
    //

    //
    // Saves complete state to data stream
    //
    // Arguments:
    //   dataStream: DataStream to write
    //
    // Returns:
    //   TRUE if data was written successfully
    //   FALSE otherwise
    //
    @Override
    public final boolean write(DataStream dataStream) {

        try {
            // Write the state
            dataStream.writeBoolean(sequencer.isLoaded());
            // Write the track
            if (sequencer.getTrack() == null) {
                dataStream.writeBoolean(false);
            } else {
                dataStream.writeBoolean(true);
                dataStream.writeDouble(sequencer.getTrack().getStart());
                dataStream.writeDouble(sequencer.getTrack().getLength());
                dataStream.writeDouble(sequencer.getTrack().getPosition());
                dataStream.writeDouble(sequencer.getTrack().getVolume());
                dataStream.writeBoolean(sequencer.getTrack().isReversed());
                dataStream.writeBoolean(sequencer.getTrack().isMuted());
                dataStream.writeBoolean(sequencer.getTrack().isLooped());
            }
            // Write the track name
            dataStream.writeString(sequencer.getTrack() == null ? "" : sequencer.getTrack().getName());

            // State written
            return true;

        } catch (IOException exception) {
            return false;
        }
    }

    //
    // Restores complete state from data stream
    //
    // Arguments:
    //   dataStream: DataStream to read
    //
    // Returns:
    //   TRUE if data was read successfully
    //   FALSE otherwise
    //
    @Override
    public final boolean read(DataStream dataStream) {

        try {
            // Read the state
            sequencer.setLoaded(dataStream.readBoolean());
            // Read the track
            boolean trackAvailable = dataStream.readBoolean();
            if (trackAvailable) {
                sequencer.getTrack().setStart(dataStream.readDouble());
                sequencer.getTrack().setLength(dataStream.readDouble());
                // The false argument's meaning is defined by setOffset; it is passed here during
                // restore.
                sequencer.getTrack().setPosition(dataStream.readDouble(), false);
                sequencer.getTrack().setVolume(dataStream.readDouble());

                // Now set the states that need to broadcast events
                boolean reversed = dataStream.readBoolean();
                // Only changes are applied, through the sequencer rather than the track, so its
                // events fire only when a state actually differs.
                if (reversed != sequencer.getTrack().isReversed()) {
                    sequencer.setReversed(reversed);
                }

                boolean muted = dataStream.readBoolean();
                if (muted != sequencer.getTrack().isMuted()) {
                    sequencer.setMuted(muted);
                }

                boolean looped = dataStream.readBoolean();
                if (looped != sequencer.getTrack().isLooped()) {
                    sequencer.setLooped(looped);
                }
            }

            // Read the track name
            String trackPath = dataStream.readString();

            // Check if we need to load the track
            if (sequencer.getTrack() == null || sequencer.getTrack().getName().equals(trackPath)) {
                // The track has been loaded
                return true;
            }

            // Clean up
            sequencer.clearTrack();
            trackList.remove(sequencer.getTrack().getDocument());

            // Load the requested track
            File trackFile = new File(trackPath);
            if (sequencer.loadFile(trackFile) == false) {
                // Could not load track
                return false;
            }

            // Set the track
            trackList.add(sequencer.getTrack().getDocument());
            // Done
            return true;

        } catch (IOException exception) {
            return false;
        }
    }
}
