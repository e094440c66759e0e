/*
 * Refreshes the main frame's display and repaints its editor frame, pausing once for 100 ms first
 * if the input is busy.
 */
package unnamed;

public final class RepaintTask implements Runnable
{
    private MainFrame frame;

    public RepaintTask(MainFrame main)
    {
        frame = main;
    }

    @Override
    public final void run()
    {
        // The wait happens only once, so the display updates even if the input is still busy or
        // the sleep is interrupted.
        if (frame.input != null && frame.input.isBusy())
        {
            try
            {
                Thread.sleep(100);
            }
            catch(InterruptedException ex)
            {
            }
        }
        frame.updateDisplay();
        frame.editorFrame.repaint();
    }
}
