package unnamed;

/**
 * Focus cycle of the channel pressure and pan dialogs: OK, Cancel, track, minutes, seconds,
 * millis, tick, channel, the value spinner, then back to OK.
 */
final class FocusOrderPolicy extends FixedFocusPolicy
{
    /**
     * The argument order is the focus order, and it returns to OK after the pressure spinner.
     */
    FocusOrderPolicy(ChannelPressureEditor dialog)
    {
        super(dialog.okButton, dialog.cancelButton, dialog.trackBox,
              dialog.timeField.getMinutesField(), dialog.timeField.getSecondsField(),
              dialog.timeField.getMillisField(), dialog.tickField, dialog.channelBox,
              dialog.pressureSpinner);
    }

    /**
     * This is the same order as the pressure dialog, ending with the pan spinner.
     */
    FocusOrderPolicy(PanEventDialog dialog)
    {
        super(dialog.okButton, dialog.cancelButton, dialog.trackBox,
              dialog.timeField.getMinutesField(), dialog.timeField.getSecondsField(),
              dialog.timeField.getMillisField(), dialog.tickField, dialog.channelBox,
              dialog.panSpinner);
    }
}
