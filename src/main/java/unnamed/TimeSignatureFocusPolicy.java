package unnamed;

/**
 * Focus cycle of the time signature dialog: OK, Cancel, track, minutes, seconds, millis, tick,
 * numerator, denominator, clocks per metronome tick, clocks per quarter note, then back to OK.
 */
final class TimeSignatureFocusPolicy extends FixedFocusPolicy
{
    TimeSignatureFocusPolicy(TimeSignatureDialog dialog)
    {
        // The argument order is the cycle order. The dialog's fields and its time input must
        // already exist when this runs.
        super(dialog.okButton, dialog.cancelButton, dialog.trackCombo,
              dialog.timeInput.getMinutesField(), dialog.timeInput.getSecondsField(),
              dialog.timeInput.getMillisField(), dialog.tickField, dialog.numeratorSpinner,
              dialog.denominatorCombo, dialog.clocksPerTickField, dialog.clocksPerQuarterField);
    }
}
