package unnamed;

/**
 * The MIDI editor as the note dialog and its undo record see it: the document edited, and a
 * refresh of the view after a change.
 */
public interface EditorContext
{
    MidiDocument getDocument();

    void refresh();
}
