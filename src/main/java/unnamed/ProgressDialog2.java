package unnamed;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The modal progress window of a long task: it runs the task on a worker thread once it is shown,
 * shows how far it got, and lets the user cancel it. The task disposes the dialog when it ends.
 */
public class ProgressDialog2 extends JDialog {

   private final JLabel message = new JLabel(" ");
   private final JProgressBar bar = new JProgressBar();
   /**
    * Volatile because the worker thread polls it while the event thread sets it.
    */
   private volatile boolean cancelled;

   public ProgressDialog2(Window owner, Runnable task) {
      super(owner, "Progress", ModalityType.APPLICATION_MODAL);
      JButton cancel = new JButton("Cancel");
      // Cancel only sets the flag; the task must poll isCancelled and stop itself.
      cancel.addActionListener(e -> cancelled = true);
      message.setFont(Fonts.getDefaultFont());
      getContentPane().add(message, BorderLayout.NORTH);
      getContentPane().add(bar, BorderLayout.CENTER);
      getContentPane().add(cancel, BorderLayout.SOUTH);
      ((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      // The close box does nothing, so only the task ends the dialog.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowOpened(WindowEvent e) {
            // Started once the modal dialog is showing, so the task cannot dispose it before it is
            // shown.
            new Thread(task, "task").start();
         }
      });
      setSize(320, 120);
   }

   public boolean isCancelled() {
      return cancelled;
   }

   public void setMessage(String text) {
      // Called from the worker thread, so the label changes on the event thread.
      SwingUtilities.invokeLater(() -> message.setText(text));
   }

   public void setRange(int min, int max) {
      // Called from the worker thread; the bar changes on the event thread.
      SwingUtilities.invokeLater(() -> {
         bar.setMinimum(min);
         bar.setMaximum(max);
      });
   }

   public void setValue(int value) {
      SwingUtilities.invokeLater(() -> bar.setValue(value));
   }
}
