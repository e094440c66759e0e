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
   MidiEditor midiEditor;
   /** The multitrack window. */
   Project2 project;
   private JMenuItem undoItem;

   public MainFrame() {
      super("Audio and MIDI editor");
      desktop = new JDesktopPane();
      project = new Project2();
      desktop.add(project);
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
      addMidiItems(file);
      file.add(exit);
      bar.add(file);
      JMenu edit = new JMenu("Edit");
      edit.setMnemonic(KeyEvent.VK_E);
      undoItem = new JMenuItem("Undo");
      undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
      undoItem.addActionListener(e -> AppContext.undoManager.undo());
      edit.add(undoItem);
      bar.add(edit);
      bar.add(createInsertMenu());
      bar.add(project.createMenu());
      bar.add(project.createEffectsMenu());
      return bar;
   }

   /** File ▸ New MIDI, Open MIDI…, Save MIDI…: the document of the MIDI editor. */
   private void addMidiItems(JMenu file) {
      JMenuItem item = new JMenuItem("New MIDI");
      item.addActionListener(e -> midiEditor().setDocument(new MidiDocument(), null));
      file.add(item);
      item = new JMenuItem("Open MIDI…");
      item.addActionListener(e -> midiEditor().open());
      file.add(item);
      item = new JMenuItem("Save MIDI…");
      item.addActionListener(e -> midiEditor().save());
      file.add(item);
      file.addSeparator();
   }

   /** Insert ▸ each event type the MIDI event dialogs edit, into the MIDI editor. */
   private JMenu createInsertMenu() {
      JMenu insert = new JMenu("Insert");
      insert.setMnemonic(KeyEvent.VK_I);
      for (int i = 0; i < MidiEditor.eventTypes.length; i++) {
         final int type = i;
         JMenuItem item = new JMenuItem(MidiEditor.eventTypes[i] + "…");
         item.addActionListener(e -> midiEditor().insert(type));
         insert.add(item);
      }
      return insert;
   }

   /** The MIDI editor window, made with a new document the first time, shown on the desktop. */
   MidiEditor midiEditor() {
      if (midiEditor == null) {
         midiEditor = new MidiEditor();
         desktop.add(midiEditor);
      }
      midiEditor.setVisible(true);
      return midiEditor;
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
