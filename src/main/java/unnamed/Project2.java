package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The multitrack window: Limits.trackCount track rows of wave blocks under the marker ruler, a
 * cursor, and the mixer (one Track2 per row) that plays them. A click on a row selects it and puts
 * the cursor there; a block is selected by a click and dragged along its row or to another.
 */
public class Project2 extends JInternalFrame implements MouseListener, MouseMotionListener {

   WaveEditorPanel[] tracks = new WaveEditorPanel[Limits.trackCount];
   /** The mixer. */
   Timeline2 timeline = new Timeline2(Limits.trackCount);
   Preferences2 preferences = new Preferences2();
   Recorder recorder = new Recorder(this);
   TrackLayeredPane layers;
   /** The selected row. */
   Component activeTrack;
   CursorLine overlay;
   Timeline ruler = new Timeline();
   /** Where Add Wave puts a block and Play starts, in seconds. */
   double cursor;
   AudioInput selected;
   private Point dragStart;
   private double dragFrom;

   /** The cursor drawn across all rows. */
   final class CursorLine extends JComponent implements Refreshable {
      @Override
      public void refresh() {
         setBounds((int) (cursor * LayoutMetrics.pixelScale), 0, 1, Limits.trackCount * LayoutMetrics.trackHeight);
      }

      @Override
      protected void paintComponent(Graphics g) {
         g.setColor(Color.orange);
         g.fillRect(0, 0, 1, getHeight());
      }
   }

   public Project2() {
      super("Tracks", true, false, true, true);
      layers = new TrackLayeredPane(this, this);
      for (int i = 0; i < tracks.length; i++) {
         tracks[i] = new WaveEditorPanel(this, timeline.getTrack(i), i + 1);
         layers.add(tracks[i]);
      }
      activeTrack = tracks[0];
      overlay = new CursorLine();
      layers.add(overlay, JLayeredPane.PALETTE_LAYER);
      final JScrollPane scroll = new JScrollPane(layers);
      scroll.setBorder(null);
      scroll.getViewport().addChangeListener(e -> {
         ruler.scrollX = scroll.getViewport().getViewPosition().x / LayoutMetrics.pixelScale;
         ruler.revalidate();
         ruler.repaint();
      });
      getContentPane().add(ruler, BorderLayout.NORTH);
      getContentPane().add(scroll, BorderLayout.CENTER);
      setBounds(0, 0, 900, 600);
      refresh();
      setVisible(true);
   }

   /** The window's menu: Add Wave, Remove Wave, Play and Stop. */
   JMenu createMenu() {
      JMenu menu = new JMenu("Tracks");
      JMenuItem add = new JMenuItem("Add Wave…");
      add.addActionListener(e -> {
         JFileChooser chooser = new JFileChooser();
         chooser.setFileFilter(new FileNameExtensionFilter("Wave files", "wav"));
         if (chooser.showOpenDialog(AppContext.frame) == JFileChooser.APPROVE_OPTION) {
            insertWave(chooser.getSelectedFile());
         }
      });
      menu.add(add);
      JMenuItem remove = new JMenuItem("Remove Wave");
      remove.addActionListener(e -> removeWave());
      menu.add(remove);
      menu.addSeparator();
      JMenuItem play = new JMenuItem("Play");
      play.addActionListener(e -> {
         try {
            timeline.play(cursor);
         } catch (LineUnavailableException | IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the sound device", "Error", JOptionPane.ERROR_MESSAGE);
         }
      });
      menu.add(play);
      JMenuItem stop = new JMenuItem("Stop");
      stop.addActionListener(e -> timeline.stop());
      stop.addActionListener(e -> recorder.stop());
      menu.add(stop);
      recorder.addItems(menu);
      return menu;
   }

   int indexOf(Component row) {
      for (int i = 0; i < tracks.length; i++) {
         if (tracks[i] == row) {
            return i;
         }
      }
      return -1;
   }

   private void select(AudioInput wave) {
      if (selected != null) {
         selected.selected = false;
      }
      selected = wave;
      if (wave != null) {
         wave.selected = true;
      }
   }

   /** Adds a wave file as a block on the selected row at the cursor. */
   void insertWave(File file) {
      AudioInput wave = new AudioInput();
      if (!wave.open(file, -1.0f, -1)) {
         JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the file", "Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      int t = indexOf(activeTrack);
      wave.setName(file.getName());
      wave.setPosition(cursor, false);
      wave.addMouseListener(this);
      wave.addMouseMotionListener(this);
      AppContext.undoManager.addEdit(new Object[] {new RemoveNoteCommand(this, t, tracks[t].getInputCount())}, "Undo Add Wave");
      tracks[t].addWave(wave);
      timeline.getTrack(t).add(wave.getDocument());
      refresh();
   }

   /** Takes the selected block off its row and out of the mix. */
   void removeWave() {
      if (selected == null) {
         return;
      }
      AudioInput wave = selected;
      int t = indexOf(wave.getParent());
      TrackEditHandler handler = new TrackEditHandler(this);
      handler.edit.track = timeline.getTrack(t);
      handler.edit.addWave(wave);
      AppContext.undoManager.addEdit(new Object[] {handler}, "Undo Remove Wave");
      select(null);
      timeline.getTrack(t).remove(wave.getDocument());
      tracks[t].remove(wave);
      refresh();
   }

   /** Lays out the rows again for their blocks and repaints them. */
   public void refresh() {
      for (WaveEditorPanel row : tracks) {
         row.updateTrackLayout();
         row.revalidate();
         row.repaint();
      }
      layers.revalidate();
      layers.repaint();
   }

   @Override
   public void mousePressed(MouseEvent e) {
      if (e.getSource() instanceof AudioInput) {
         AudioInput wave = (AudioInput) e.getSource();
         select(wave);
         activeTrack = wave.getParent();
         dragStart = SwingUtilities.convertPoint(wave, e.getPoint(), layers);
         dragFrom = wave.getPosition();
      } else {
         int t = e.getY() / LayoutMetrics.trackHeight;
         if (t < tracks.length) {
            select(null);
            activeTrack = tracks[t];
            cursor = Math.max(0, e.getX() / LayoutMetrics.pixelScale);
         }
      }
      layers.repaint();
   }

   private double dragTo(MouseEvent e) {
      Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), layers);
      return Math.max(0, dragFrom + (p.x - dragStart.x) / LayoutMetrics.pixelScale);
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      AudioInput wave = (AudioInput) e.getSource();
      wave.setX((int) (dragTo(e) * LayoutMetrics.pixelScale));
   }

   /** Ends a drag: the block moves along its row, or to the row it is dropped on. */
   @Override
   public void mouseReleased(MouseEvent e) {
      if (!(e.getSource() instanceof AudioInput)) {
         return;
      }
      AudioInput wave = (AudioInput) e.getSource();
      double to = dragTo(e);
      int from = indexOf(wave.getParent());
      Point p = SwingUtilities.convertPoint(wave, e.getPoint(), layers);
      int row = Math.max(0, Math.min(tracks.length - 1, p.y / LayoutMetrics.trackHeight));
      if (row == from && to != dragFrom) {
         WaveRemoveEdit edit = new WaveRemoveEdit(tracks[from]);
         edit.wave = wave;
         edit.savedOffset = dragFrom;
         edit.savedRate = wave.getRate();
         AppContext.undoManager.addEdit(new Object[] {edit}, "Undo Move Wave");
      } else if (row != from) {
         ClipMoveRecord record = new ClipMoveRecord(this);
         record.clip = wave;
         record.position = dragFrom;
         record.fromTrack = row;
         record.toTrack = from;
         AppContext.undoManager.addEdit(new Object[] {record}, "Undo Move Wave");
         tracks[from].remove(wave);
         tracks[row].addWave(wave);
         timeline.getTrack(from).remove(wave.getDocument());
         timeline.getTrack(row).add(wave.getDocument());
         activeTrack = tracks[row];
      }
      wave.setPosition(to, false);
      refresh();
   }

   @Override
   public void mouseClicked(MouseEvent e) {
   }

   @Override
   public void mouseEntered(MouseEvent e) {
   }

   @Override
   public void mouseExited(MouseEvent e) {
   }

   @Override
   public void mouseMoved(MouseEvent e) {
   }
}
