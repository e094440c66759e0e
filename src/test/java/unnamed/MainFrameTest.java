/*
 * Checks the main frame through its menu bar on the Swing event thread. File > Exit takes the
 * frame off screen. Edit > Undo restores the state the undo manager recorded before a change,
 * carries the edit's name as its label and disables itself afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainFrameTest {

   /**
    * Matches by prefix, so Undo also finds a label such as Undo Count; null entries, which JMenu
    * returns for separators, are skipped, and a miss fails the test.
    */
   static JMenuItem item(MainFrame frame, String menu, String label) {
      for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
         JMenu jm = frame.getJMenuBar().getMenu(m);
         if (jm.getText().equals(menu)) {
            for (int i = 0; i < jm.getItemCount(); i++) {
               if (jm.getItem(i) != null && jm.getItem(i).getText().startsWith(label)) {
                  return jm.getItem(i);
               }
            }
         }
      }
      throw new AssertionError(menu + " > " + label + " not found");
   }

   @Test
   public void startsWithMenusAndExitClosesIt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         MainFrame frame = new MainFrame();
         assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
         // Switched after the check so that closing the window disposes the frame instead of
         // exiting the JVM that runs the tests.
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.setVisible(true);
         assertTrue(frame.isDisplayable());
         item(frame, "File", "Exit").doClick();
         assertFalse(frame.isDisplayable());
      });
   }

   /**
    * Persistable holding one int, so the test can see whether undo read back the saved value; IO
    * errors are reported as false.
    */
   static final class Counter implements Persistable {
      int value;

      public boolean write(DataStream stream) {
         try {
            stream.writeInt(value);
            return true;
         } catch (IOException e) {
            return false;
         }
      }

      public boolean read(DataStream stream) {
         try {
            value = stream.readInt();
            return true;
         } catch (IOException e) {
            return false;
         }
      }
   }

   @Test
   public void undoRestoresTheStateSavedBeforeTheChange() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         AppContext.frame = new MainFrame();
         Counter counter = new Counter();
         counter.value = 3;
         // The edit is recorded while counter still holds 3; changing it to 9 afterwards is what
         // Undo must reverse.
         AppContext.undoManager.addEdit(new Object[] {counter}, "Undo Count");
         counter.value = 9;
         JMenuItem undo = item(AppContext.frame, "Edit", "Undo");
         assertEquals("Undo Count", undo.getText());
         assertTrue(undo.isEnabled());
         undo.doClick();
         assertEquals(3, counter.value);
         assertFalse(undo.isEnabled());
         AppContext.frame.dispose();
         // Cleared so the shared AppContext holds no frame for the next test.
         AppContext.frame = null;
      });
   }
}
