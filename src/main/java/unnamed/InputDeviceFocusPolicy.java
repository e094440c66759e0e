package unnamed;

/**
 * Focus cycle of the input device dialog: OK, Cancel, Stereo, Left, Right, All tracks, the device
 * list, then back to OK. The byte argument is ignored.
 */
final class InputDeviceFocusPolicy extends FixedFocusPolicy
{
    /**
     * The argument order is the cycle order; b is not used.
     */
    InputDeviceFocusPolicy(InputDeviceDialog dialog, byte b)
    {
        super(dialog.okButton, dialog.cancelButton, dialog.stereoButton, dialog.leftButton,
              dialog.rightButton, dialog.allTracksBox, dialog.deviceList);
    }
}
