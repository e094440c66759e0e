package unnamed;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * The main window and the start of the program: a desktop of internal windows under the menu bar
 * from which every job is reached.
 */
public class MainFrame extends JFrame {

   /** The open effect dialogs; whoever opens one adds it here, and it removes itself on close. */
   static Vector openDialogs = new Vector();

   JDesktopPane desktop;
   private JMenuItem undoItem;

   public MainFrame() {
      super("Audio and MIDI editor");
      desktop = new JDesktopPane();
      setContentPane(desktop);
      setJMenuBar(createMenuBar());
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      setSize(1024, 720);
      refreshMenus();
   }

   private JMenuBar createMenuBar() {
      JMenuBar bar = new JMenuBar();
      JMenu file = new JMenu("File");
      file.setMnemonic(KeyEvent.VK_F);
      JMenuItem exit = new JMenuItem("Exit");
      exit.addActionListener(e -> dispose());
      file.add(exit);
      bar.add(file);
      JMenu edit = new JMenu("Edit");
      edit.setMnemonic(KeyEvent.VK_E);
      undoItem = new JMenuItem("Undo");
      undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
      undoItem.addActionListener(e -> AppContext.undoManager.undo());
      edit.add(undoItem);
      bar.add(edit);
      return bar;
   }

   /** Shows the newest undo label on Edit ▸ Undo. */
   void refreshMenus() {
      String label = AppContext.undoManager.getLabel();
      undoItem.setText(label == null ? "Undo" : label);
      undoItem.setEnabled(label != null);
   }

   public static void main(String[] args) throws Exception {
      // The labels draw white text unless DisplayFlags or Settings ask otherwise, so the look is dark.
      UIManager.put("control", new Color(60, 63, 65));
      UIManager.put("nimbusBase", new Color(30, 33, 36));
      UIManager.put("nimbusLightBackground", new Color(43, 43, 43));
      UIManager.put("text", new Color(230, 230, 230));
      UIManager.setLookAndFeel(new NimbusLookAndFeel());
      SwingUtilities.invokeLater(() -> {
         AppContext.frame = new MainFrame();
         AppContext.frame.setVisible(true);
      });
   }
}
