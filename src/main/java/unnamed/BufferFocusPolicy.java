package unnamed;

/**
 * Focus cycle of the buffer preferences dialog: OK, Cancel, then its six controls in the order
 * they are shown, then back to OK. The byte argument is ignored.
 */
final class BufferFocusPolicy extends FixedFocusPolicy
{
    BufferFocusPolicy(BufferPreferencesDialog dialog, byte b)
    {
        // The argument order is the Tab order; moving an argument moves that control in the cycle.
        super(dialog.okButton, dialog.cancelButton, dialog.playBuffersSpinner, dialog.playSizeCombo,
              dialog.recordBuffersSpinner, dialog.recordSizeCombo, dialog.playAudioSizeSpinner,
              dialog.recordAudioSizeSpinner);
    }
}
