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
   /**
    * This is made on first use by midiEditor().
    */
   MidiEditor midiEditor;
   /** The multitrack window. */
   Project2 project;
   /** The wave editor: the selected editor document's window, its wave and its display. */
   Project editorFrame;
   LoadedWave input;
   WaveView view;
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
      // This must follow setJMenuBar, because undoItem is created in createMenuBar.
      refreshMenus();
   }

   private JMenuBar createMenuBar() {
      JMenuBar bar = new JMenuBar();
      JMenu file = new JMenu("File");
      file.setMnemonic(KeyEvent.VK_F);
      JMenuItem exit = new JMenuItem("Exit");
      exit.addActionListener(e -> dispose());
      addMidiItems(file);
      addWaveItems(file);
      file.add(exit);
      bar.add(file);
      JMenu edit = new JMenu("Edit");
      edit.setMnemonic(KeyEvent.VK_E);
      undoItem = new JMenuItem("Undo");
      undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
      undoItem.addActionListener(e -> AppContext.undoManager.undo());
      edit.add(undoItem);
      bar.add(edit);
      bar.add(createMidiMenu());
      bar.add(createInsertMenu());
      bar.add(project.createMenu());
      bar.add(new WaveMenu(project));
      bar.add(project.createEffectsMenu());
      bar.add(createEditorMenu());
      return bar;
   }

   /** File ▸ New MIDI, Open MIDI…, Save MIDI…: the document of the MIDI editor. */
   private void addMidiItems(JMenu file) {
      JMenuItem item = new JMenuItem("New MIDI");
      // Every MIDI item goes through midiEditor(), which makes the window if needed and shows it.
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

   /** File ▸ Open wave…, Save as…, Convert…, Export to WAV, Export channels…: the wave editor's document. */
   private void addWaveItems(JMenu file) {
      JMenuItem item = new JMenuItem("Open wave…");
      item.addActionListener(e -> Project.openWave());
      file.add(item);
      item = new JMenuItem("Save as…");
      item.addActionListener(e -> {
         // Without a wave editor document, these items do nothing.
         if (editorFrame != null) {
            editorFrame.saveAs();
         }
      });
      file.add(item);
      item = new JMenuItem("Convert…");
      item.addActionListener(e -> {
         if (editorFrame != null) {
            editorFrame.convert();
         }
      });
      file.add(item);
      item = new JMenuItem("Export to WAV");
      item.addActionListener(e -> {
         if (editorFrame != null) {
            editorFrame.exportToWav();
         }
      });
      file.add(item);
      item = new JMenuItem("Export channels…");
      item.addActionListener(e -> {
         if (editorFrame != null) {
            editorFrame.exportChannels();
         }
      });
      file.add(item);
      file.addSeparator();
   }

   /** Editor ▸ Mixer strip… and Add effect: the wave editor's document. */
   private JMenu createEditorMenu() {
      JMenu wave = new JMenu("Editor");
      JMenuItem item = new JMenuItem("Mixer strip…");
      item.addActionListener(e -> {
         if (editorFrame != null) {
            editorFrame.showStrip();
         }
      });
      wave.add(item);
      JMenu add = new JMenu("Add effect");
      for (String type : Project2.effectTypes) {
         item = new JMenuItem(type);
         // Each item captures its own type name; it is passed as the type name to addEffect.
         item.addActionListener(e -> {
            if (editorFrame != null) {
               editorFrame.addEffect(type);
            }
         });
         add.add(item);
      }
      wave.add(add);
      return wave;
   }

   /** Brings the wave editor's display up to date. */
   void updateDisplay() {
      if (editorFrame != null) {
         editorFrame.updateDisplay();
      }
   }

   /** Insert ▸ each event type the MIDI event dialogs edit, into the MIDI editor. */
   private JMenu createInsertMenu() {
      JMenu insert = new JMenu("Insert");
      insert.setMnemonic(KeyEvent.VK_I);
      for (int i = 0; i < MidiEditor.eventTypes.length; i++) {
         // This is a final copy for the lambda; i itself changes.
         final int type = i;
         JMenuItem item = new JMenuItem(MidiEditor.eventTypes[i] + "…");
         item.addActionListener(e -> midiEditor().insert(type));
         insert.add(item);
      }
      return insert;
   }

   /** MIDI ▸ the MIDI editor's tracks and its transport. */
   private JMenu createMidiMenu() {
      JMenu midi = new JMenu("MIDI");
      midi.setMnemonic(KeyEvent.VK_M);
      String[] labels = {"Add MIDI track…", "Rename track…", "Move track up", "Delete notes", "Play", "Stop",
         "Loop", "Rewind", "Go to position…"};
      // These actions are matched to labels by index, so both arrays must keep the same length and
      // order.
      Runnable[] actions = {() -> midiEditor().player.addTrack(), () -> midiEditor().player.renameTrack(),
         () -> midiEditor().player.moveTrackUp(), () -> midiEditor().player.deleteNotes(),
         () -> midiEditor().player.play(), () -> midiEditor().player.state.stop(),
         () -> midiEditor().player.loop(), () -> midiEditor().player.rewind(),
         () -> midiEditor().player.goToPosition()};
      for (int i = 0; i < labels.length; i++) {
         final Runnable action = actions[i];
         JMenuItem item = new JMenuItem(labels[i]);
         item.addActionListener(e -> action.run());
         midi.add(item);
         // The separator follows the fourth item, between the track items and the transport items.
         if (i == 3) {
            midi.addSeparator();
         }
      }
      return midi;
   }

   /** The MIDI editor window, made with a new document the first time, shown on the desktop. */
   MidiEditor midiEditor() {
      if (midiEditor == null) {
         midiEditor = new MidiEditor();
         desktop.add(midiEditor);
      }
      // This is shown on every call, so a menu action brings back a hidden window.
      midiEditor.setVisible(true);
      return midiEditor;
   }

   /** Marks the window title with a star while there are changes (such as a converted wave). */
   public void setModified(boolean modified) {
      // Any trailing " *" is removed first, so repeated calls never add a second star.
      String title = getTitle().replaceFirst(" \\*$", "");
      setTitle(modified ? title + " *" : title);
   }

   /** Shows the newest undo label on Edit ▸ Undo. */
   void refreshMenus() {
      // A null label means there is nothing to undo, so the item is disabled.
      String label = AppContext.undoManager.getLabel();
      undoItem.setText(label == null ? "Undo" : label);
      undoItem.setEnabled(label != null);
   }

   public static void main(String[] args) throws Exception {
      // The labels draw white text unless DisplayFlags or Settings ask otherwise, so the look is dark.
      UIManager.put("control", new Color(60, 63, 65));
      // These colours must be set before setLookAndFeel, or Nimbus does not pick them up.
      UIManager.put("nimbusBase", new Color(30, 33, 36));
      UIManager.put("nimbusLightBackground", new Color(43, 43, 43));
      UIManager.put("text", new Color(230, 230, 230));
      UIManager.setLookAndFeel(new NimbusLookAndFeel());
      // The frame is created and shown on the event dispatch thread.
      SwingUtilities.invokeLater(() -> {
         AppContext.frame = new MainFrame();
         AppContext.frame.setVisible(true);
      });
   }
}
