/*
 * Drives markers on the multitrack window's ruler: a fresh MainFrame is built for each test, with
 * a new UndoManager, and the Markers dialog is opened from its Tracks menu. Actions that open a
 * modal window are posted with invokeLater, and showing then polls from the test thread until that
 * window appears. Results are checked in two places: in the ruler's markers vector and in its
 * child components, including each marker's laid-out x and width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Markers on the multitrack window's ruler, through Tracks > Markers…, the ruler's mouse and the two marker dialogs. */
public class MarkersTest {

   MainFrame frame;
   Timeline ruler;

   @Before
   public void openTheProgram() throws Exception {
      // The shared AppContext values are set on the event thread before the frame is built, and
      // the ruler is taken from the new frame.
      SwingUtilities.invokeAndWait(() -> {
         AppContext.undoManager = new UndoManager();
         AppContext.frame = frame = new MainFrame();
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.setVisible(true);
         ruler = frame.project.ruler;
      });
   }

   @After
   public void closeIt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // AppContext.frame is cleared so the next test does not reach a disposed frame.
         frame.dispose();
         AppContext.frame = null;
      });
   }

   static <T extends Window> T showing(Class<T> type) throws Exception {
      return showing(type, Component.class);
   }

   /** The showing window of the type that holds a component of the other type. */
   static <T extends Window> T showing(Class<T> type, Class<? extends Component> holding) throws Exception {
      for (int tries = 0; tries < 200; tries++) {
         // Each try first runs an empty task on the event thread, so that windows opened by posted
         // actions have appeared, then sleeps 50 ms between tries.
         SwingUtilities.invokeAndWait(() -> { });
         for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing() && find(w, holding, null) != null) {
               return type.cast(w);
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError(type.getSimpleName() + " did not open");
   }

   static <T extends Component> T find(Container in, Class<T> type, String text) {
      for (Component c : in.getComponents()) {
         // Text is compared only when it is given, through AbstractButton, so a search by text is
         // for buttons only.
         if (type.isInstance(c) && (text == null || ((AbstractButton) c).getText().equals(text))) {
            return type.cast(c);
         }
         if (c instanceof Container && find((Container) c, type, text) != null) {
            // A match inside a child container is found once to test it and found again to return
            // it.
            return find((Container) c, type, text);
         }
      }
      return null;
   }

   /** Fills in the open Marker Properties dialog and presses OK. */
   static void answer(String minutes, String seconds, String millis, String comment) throws Exception {
      MarkerPropertiesDialog p = showing(MarkerPropertiesDialog.class);
      SwingUtilities.invokeAndWait(() -> {
         p.timeInput.getMinutesField().setText(minutes);
         p.timeInput.getSecondsField().setText(seconds);
         p.timeInput.getMillisField().setText(millis);
         p.commentArea.setText(comment);
         p.okButton.doClick();
      });
      // An empty task waits for the work queued by OK, such as the Markers list being updated.
      SwingUtilities.invokeAndWait(() -> { });
   }

   MarkersDialog openMarkers() throws Exception {
      // Posted, because the menu item opens a modal dialog that would block this thread.
      SwingUtilities.invokeLater(() -> MainFrameTest.item(frame, "Tracks", "Markers").doClick());
      return showing(MarkersDialog.class);
   }

   void press(MarkersDialog d, String button) {
      SwingUtilities.invokeLater(() -> find(d, AbstractButton.class, button).doClick());
   }

   void closeMarkers(MarkersDialog d, int count) throws Exception {
      press(d, "OK");
      // editMarkers rebuilds the ruler's children only after the modal dialog returns, so the test
      // waits up to 100 tries of 50 ms for the expected count, then validates the frame so the
      // markers get laid out.
      for (int tries = 0; ruler.getComponentCount() != count && tries < 100; tries++) {
         Thread.sleep(50);
      }
      SwingUtilities.invokeAndWait(() -> frame.validate());
   }

   void assertOnRuler(int i, double time, String comment) {
      Marker m = (Marker) ruler.markers.get(i);
      assertEquals(m, ruler.getComponent(i));
      assertEquals(time, m.getTime(), 1e-6);
      assertEquals(comment, m.getComment());
      // The expected bounds put the 12-pixel marker centred on its time: it starts 6 pixels before
      // time × pixelScale.
      assertEquals((int) (time * LayoutMetrics.pixelScale) - 6, m.getX());
      assertEquals(12, m.getWidth());
   }

   @Test
   public void addThreeCommentOneRemoveOneAndTheRulerShowsTheTwoLeftInOrder() throws Exception {
      MarkersDialog d = openMarkers();
      press(d, "Add");
      answer("0", "30", "0", "");
      press(d, "Add");
      answer("0", "10", "0", "");
      press(d, "Add");
      // 1:05.500 is 65.5 s; the list is kept in time order, so 0:10 comes first although it was
      // added second.
      answer("1", "5", "500", "");
      JList list = find(d, JList.class, null);
      assertEquals("Marker at 0:10.000", list.getModel().getElementAt(0));
      // The marker at 0:10 moves to 1:10 and gets a comment; the list follows it in order.
      SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
      press(d, "Properties");
      // Moving the first marker from 10 s to 70 s sends it to the end of the list, at index 2.
      answer("1", "10", "0", "chorus");
      assertEquals("Marker at 1:10.000", list.getModel().getElementAt(2));
      SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
      // Index 0 is now the 0:30 marker, so removing it leaves 65.5 s and 70 s.
      press(d, "Remove");
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(2, list.getModel().getSize());
      assertEquals("Marker at 1:05.500", list.getModel().getElementAt(0));
      closeMarkers(d, 2);
      assertEquals(2, ruler.getComponentCount());
      assertOnRuler(0, 65.5, "");
      assertOnRuler(1, 70, "chorus");
   }

   @Test
   public void cancelKeepsTheMarkersAsTheyWereBeforeTheDialogOpened() throws Exception {
      MarkersDialog d = openMarkers();
      press(d, "Add");
      answer("0", "10", "0", "intro");
      closeMarkers(d, 1);
      d = openMarkers();
      press(d, "Add");
      answer("0", "30", "0", "");
      JList list = find(d, JList.class, null);
      SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
      press(d, "Properties");
      answer("0", "20", "0", "verse");
      // editMarkers still rebuilds the ruler after a Cancel, from the markers it kept, so the
      // ruler must show only the intro marker.
      press(d, "Cancel");
      for (int tries = 0; d.isShowing() && tries < 100; tries++) {
         Thread.sleep(50);
      }
      SwingUtilities.invokeAndWait(() -> frame.validate());
      assertEquals(1, ruler.markers.size());
      assertEquals(1, ruler.getComponentCount());
      assertOnRuler(0, 10, "intro");
   }

   @Test
   public void aMarkersPropertiesEditItsTimeAndCommentAndSeventyFiveSecondsIsRefused() throws Exception {
      MarkersDialog d = openMarkers();
      press(d, "Add");
      answer("0", "5", "0", "");
      closeMarkers(d, 1);
      Marker m = (Marker) ruler.getComponent(0);

      // A click count of 2 at (6, 6) inside the marker reaches the ruler's marker listener, which
      // opens Marker Properties as a modal dialog; the click is posted so this thread is not
      // blocked.
      SwingUtilities.invokeLater(() -> m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_CLICKED, 0, 0, 6, 6, 2, false)));
      MarkerPropertiesDialog p = showing(MarkerPropertiesDialog.class);
      JTextField seconds = p.timeInput.getSecondsField();
      assertEquals("5", seconds.getText());
      SwingUtilities.invokeLater(() -> {
         seconds.setText("75");
         for (FocusListener l : seconds.getFocusListeners()) {
            l.focusLost(new FocusEvent(seconds, FocusEvent.FOCUS_LOST));
         }
      });
      // The message is found as a showing JDialog that holds a JOptionPane, and setting its value
      // to OK closes it.
      JDialog message = showing(JDialog.class, JOptionPane.class);
      JOptionPane pane = find(message, JOptionPane.class, null);
      assertEquals("Please enter a number between 0 and 59", pane.getMessage());
      SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals("5", seconds.getText());

      // Escape closes it as Cancel does: the marker keeps its time.
      SwingUtilities.invokeAndWait(() -> {
         seconds.setText("20");
         // The cancel button's action bound to "pressed ESCAPE" is run directly, as the Escape key
         // would run it.
         p.cancelButton.getActionMap().get("pressed ESCAPE").actionPerformed(null);
      });
      assertFalse(p.isConfirmed());
      assertFalse(p.isDisplayable());
      assertEquals(5, m.getTime(), 1e-9);

      SwingUtilities.invokeLater(() -> m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_CLICKED, 0, 0, 6, 6, 2, false)));
      // 1:15.250 is 60 + 15 + 0.25 = 75.25 s, which the ruler must show with the comment.
      answer("1", "15", "250", "verse");
      SwingUtilities.invokeAndWait(() -> frame.validate());
      assertOnRuler(0, 75.25, "verse");
   }

   @Test
   public void aDraggedMarkerFollowsTheMouseAndStopsAtZero() throws Exception {
      MarkersDialog d = openMarkers();
      press(d, "Add");
      answer("0", "5", "0", "");
      closeMarkers(d, 1);
      Marker m = (Marker) ruler.getComponent(0);

      SwingUtilities.invokeAndWait(() -> {
         // The press stores the marker's x plus the mouse x, so the drag is measured in ruler
         // coordinates; a move of 40 pixels is asserted to take the marker from 5 s to 7 s.
         m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_PRESSED, 0, 0, 6, 6, 1, false));
         m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_DRAGGED, 0, 0, 46, 6, 1, false));
      });
      SwingUtilities.invokeAndWait(() -> frame.validate());
      assertOnRuler(0, 7, "");
      // The marker has moved since the press, so a mouse x of -34 relative to it is the ruler
      // point of the original press, and the time returns to 5 s.
      SwingUtilities.invokeAndWait(() -> m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_DRAGGED, 0, 0, -34, 6, 1, false)));
      SwingUtilities.invokeAndWait(() -> frame.validate());
      assertOnRuler(0, 5, "");
      // A drag far to the left would give a negative time; mouseDragged clamps it to 0, so the
      // time is read directly, without laying out again.
      SwingUtilities.invokeAndWait(() -> m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_DRAGGED, 0, 0, -500, 6, 1, false)));
      assertEquals(0, m.getTime(), 1e-9);
   }
}
