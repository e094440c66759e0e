package unnamed;

/**
 * Focus cycle of the note dialog: OK, Cancel, event type, track, channel, minutes, seconds,
 * millis, note, tick, octave, velocity, then back to OK.
 */
final class FocusOrderPolicy2 extends FixedFocusPolicy
{
    /**
     * The argument order is the focus order; the note box comes before the tick field.
     */
    FocusOrderPolicy2(NoteEditDialog dialog)
    {
        super(dialog.okButton, dialog.cancelButton, dialog.eventTypeBox, dialog.trackBox,
              dialog.channelBox, dialog.timeInput.getMinutesField(),
              dialog.timeInput.getSecondsField(), dialog.timeInput.getMillisField(),
              dialog.noteBox, dialog.tickField, dialog.octaveBox, dialog.velocitySpinner);
    }
}
