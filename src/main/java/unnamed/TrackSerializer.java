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
            double start = 0, length = 0, position = 0, volume = 0;
            boolean reversed = false, muted = false, looped = false;
            if (trackAvailable) {
                start = dataStream.readDouble();
                length = dataStream.readDouble();
                position = dataStream.readDouble();
                volume = dataStream.readDouble();
                reversed = dataStream.readBoolean();
                muted = dataStream.readBoolean();
                looped = dataStream.readBoolean();
            }

            // Read the track name
            String trackPath = dataStream.readString();

            // Check if we need to load the track
            if (sequencer.getTrack() != null && !sequencer.getTrack().getName().equals(trackPath)) {
                // Clean up
                trackList.remove(sequencer.getTrack().getDocument());
                sequencer.clearTrack();

                // Load the requested track
                File trackFile = new File(trackPath);
                if (sequencer.loadFile(trackFile) == false) {
                    // Could not load track
                    return false;
                }

                // Set the track
                trackList.add(sequencer.getTrack().getDocument());
            }

            if (trackAvailable && sequencer.getTrack() != null) {
                sequencer.getTrack().setStart(start);
                sequencer.getTrack().setLength(length);
                // The false argument's meaning is defined by setOffset; it is passed here during
                // restore.
                sequencer.getTrack().setPosition(position, false);
                sequencer.getTrack().setVolume(volume);

                // Now set the states that need to broadcast events
                // Only changes are applied, through the sequencer rather than the track, so its
                // events fire only when a state actually differs.
                if (reversed != sequencer.getTrack().isReversed()) {
                    sequencer.setReversed(reversed);
                }

                if (muted != sequencer.getTrack().isMuted()) {
                    sequencer.setMuted(muted);
                }

                if (looped != sequencer.getTrack().isLooped()) {
                    sequencer.setLooped(looped);
                }
            }
            // Done
            return true;

        } catch (IOException exception) {
            return false;
        }
    }
}
