package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Vector;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The multitrack window: Limits.trackCount track rows of wave blocks under the marker ruler, a
 * cursor, and the mixer (one Track2 per row) that plays them. A click on a row selects it and puts
 * the cursor there; a block is selected by a click and dragged along its row or to another.
 */
public class Project2 extends JInternalFrame implements MouseListener, MouseMotionListener {

   /**
    * Row i shows the blocks of mixer track i.
    */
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
   /** The selected row's effect chain. */
   EffectsComboBox effectsBox = new EffectsComboBox();
   /** Where a Shift-click range of rows starts; the selected row is its other end. */
   int anchor;
   private Point dragStart;
   private double dragFrom;

   /** The cursor drawn across all rows. */
   final class CursorLine extends JComponent implements Refreshable {
      @Override
      public void refresh() {
         // The line is 1 px wide at the cursor's pixel x and spans every row.
         setBounds((int) (cursor * LayoutMetrics.pixelScale), 0, 1, Limits.trackCount * LayoutMetrics.trackHeight);
      }

      @Override
      protected void paintComponent(Graphics g) {
         g.setColor(Color.orange);
         g.fillRect(0, 0, 1, getHeight());
      }
   }

   public Project2() {
      // The window cannot be closed.
      super("Tracks", true, false, true, true);
      layers = new TrackLayeredPane(this, this);
      for (int i = 0; i < tracks.length; i++) {
         // Rows are numbered from 1 for display; array indexes start at 0.
         tracks[i] = new WaveEditorPanel(this, timeline.getTrack(i), i + 1);
         layers.add(tracks[i]);
      }
      // The first row starts selected, and the anchor is 0, so the range is that row alone.
      activeTrack = tracks[0];
      overlay = new CursorLine();
      // On the palette layer, so the cursor is drawn over the blocks.
      layers.add(overlay, JLayeredPane.PALETTE_LAYER);
      final JScrollPane scroll = new JScrollPane(layers);
      scroll.setBorder(null);
      scroll.getViewport().addChangeListener(e -> {
         // The ruler keeps its scroll in seconds, so the view's pixels are divided by the scale.
         ruler.scrollX = scroll.getViewport().getViewPosition().x / LayoutMetrics.pixelScale;
         ruler.revalidate();
         ruler.repaint();
      });
      getContentPane().add(ruler, BorderLayout.NORTH);
      getContentPane().add(scroll, BorderLayout.CENTER);
      getContentPane().add(createChainPanel(), BorderLayout.SOUTH);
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
      JMenuItem markers = new JMenuItem("Markers…");
      markers.addActionListener(e -> ruler.editMarkers());
      menu.add(markers);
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
      // Stop ends both playback and recording.
      stop.addActionListener(e -> timeline.stop());
      stop.addActionListener(e -> recorder.stop());
      menu.add(stop);
      recorder.addItems(menu);
      return menu;
   }

   private int indexOf(Component row) {
      for (int i = 0; i < tracks.length; i++) {
         if (tracks[i] == row) {
            return i;
         }
      }
      // -1 for a component that is not a row.
      return -1;
   }

   private void select(AudioInput wave) {
      if (selected != null) {
         // At most one block is selected; the previous one is cleared first.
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
      // The undo step names the row and the index the new block is about to get.
      AppContext.undoManager.addEdit(new Object[] {new RemoveNoteCommand(this, t, tracks[t].getInputCount())}, "Undo Add Wave");
      tracks[t].addWave(wave);
      // The block joins both the row and the mixer track.
      timeline.getTrack(t).add(wave.getDocument());
      refresh();
   }

   /** Takes the selected block off its row and out of the mix. */
   void removeWave() {
      if (selected == null) {
         return;
      }
      AudioInput wave = selected;
      // A block's parent is its row.
      int t = indexOf(wave.getParent());
      TrackEditHandler handler = new TrackEditHandler(this);
      handler.edit.track = timeline.getTrack(t);
      handler.edit.addWave(wave);
      AppContext.undoManager.addEdit(new Object[] {handler}, "Undo Remove Wave");
      // Deselected first, so no row keeps a removed block as selected.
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
         // In the layered pane's coordinates, so the start stays valid when the block changes
         // rows.
         dragStart = SwingUtilities.convertPoint(wave, e.getPoint(), layers);
         dragFrom = wave.getPosition();
      } else {
         int t = e.getY() / LayoutMetrics.trackHeight;
         // Clicks below the last row change nothing.
         if (t < tracks.length) {
            select(null);
            activeTrack = tracks[t];
            // The cursor never goes before 0.
            cursor = Math.max(0, e.getX() / LayoutMetrics.pixelScale);
         }
      }
      // With Shift the anchor stays, so the click extends a range of rows.
      if (!e.isShiftDown()) {
         anchor = indexOf(activeTrack);
      }
      showEffects();
      layers.repaint();
   }

   private double dragTo(MouseEvent e) {
      Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), layers);
      // A drag never puts a block before 0 s.
      return Math.max(0, dragFrom + (p.x - dragStart.x) / LayoutMetrics.pixelScale);
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      AudioInput wave = (AudioInput) e.getSource();
      // Dragging only moves the block on screen; its position and the undo step are set on
      // release.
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
      // Drops above or below the rows land on the first or last row.
      int row = Math.max(0, Math.min(tracks.length - 1, p.y / LayoutMetrics.trackHeight));
      // A release without movement on the same row records nothing.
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
         // The record describes the move undo makes: from the drop row back to the original.
         record.fromTrack = row;
         record.toTrack = from;
         AppContext.undoManager.addEdit(new Object[] {record}, "Undo Move Wave");
         tracks[from].remove(wave);
         tracks[row].addWave(wave);
         timeline.getTrack(from).remove(wave.getDocument());
         timeline.getTrack(row).add(wave.getDocument());
         activeTrack = tracks[row];
         anchor = row;
         showEffects();
      }
      // Both branches end with the block at the dropped time.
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

   /** The effect types of Effects ▸ Add, in the order of their type ids, as MathUtil.createEffect names them. */
   static final String[] effectTypes = {"Delay", "Chorus", "Bass chorus", "Echo", "Simple reverb", "Room reverb", "Graphic equalizer", "Flanger",
         "Notch filter", "Simple compressor", "Compressor", "Limiter", "Noise gate", "Bouncing echo", "Side chained compressor"};

   /** The selected row's effect chain, shown under the rows. */
   private JPanel createChainPanel() {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JLabel label = new JLabel("Effects:");
      label.setFont(Fonts.getDefaultFont());
      panel.add(label);
      panel.add(effectsBox);
      return panel;
   }

   /**
    * The Effects menu: add an effect of each type to the selected track, edit or remove the one
    * selected in its chain, set an effect's time span, the dry mix of the effects and the pan of the
    * selected rows, and render the track's effects into its wave files.
    */
   JMenu createEffectsMenu() {
      JMenu menu = new JMenu("Effects");
      JMenu add = new JMenu("Add");
      for (String type : effectTypes) {
         JMenuItem item = new JMenuItem(type);
         item.addActionListener(e -> addEffect(MathUtil.createEffect(type, true)));
         add.add(item);
      }
      menu.add(add);
      menu.add(item("Edit…", () -> editEffect(selectedEffect(), false)));
      menu.add(item("Remove", () -> removeEffect(getSelectedTrack(), effectsBox.getSelectedIndex(), true)));
      menu.addSeparator();
      menu.add(item("Effect times…", this::editEffectTimes));
      menu.add(item("Dry mix…", this::editDryMix));
      menu.add(item("Pan…", this::editPan));
      menu.addSeparator();
      menu.add(item("Apply effects", this::applyEffects));
      return menu;
   }

   private static JMenuItem item(String label, Runnable job) {
      JMenuItem item = new JMenuItem(label);
      item.addActionListener(e -> job.run());
      return item;
   }

   int getSelectedTrack() {
      return indexOf(activeTrack);
   }

   /** The rows from the anchor to the selected row. */
   private int[] selectedRows() {
      // With the anchor at 4 and row 2 selected, the rows are {2, 3, 4}.
      int from = Math.min(anchor, getSelectedTrack());
      int[] rows = new int[Math.abs(anchor - getSelectedTrack()) + 1];
      for (int i = 0; i < rows.length; i++) {
         rows[i] = from + i;
      }
      return rows;
   }

   boolean isSelected(Component row) {
      int i = indexOf(row);
      return i >= Math.min(anchor, getSelectedTrack()) && i <= Math.max(anchor, getSelectedTrack());
   }

   /** Shows the selected row's effect chain. */
   void showEffects() {
      effectsBox.setEffects(timeline.getTrack(getSelectedTrack()).effects);
      effectsBox.refresh();
   }

   private AudioEffect selectedEffect() {
      Vector effects = timeline.getTrack(getSelectedTrack()).effects;
      int k = effectsBox.getSelectedIndex();
      // null when no entry is selected (-1) or the index is beyond the chain.
      return k >= 0 && k < effects.size() ? (AudioEffect) effects.get(k) : null;
   }

   /** Selects a row and an entry of its effect chain. */
   void selectEvent(int track, int index) {
      activeTrack = tracks[track];
      anchor = track;
      showEffects();
      // An index the box does not hold leaves its selection as it is.
      if (index >= 0 && index < effectsBox.getItemCount()) {
         effectsBox.setSelectedIndex(index);
      }
      layers.repaint();
   }

   /** Selects the rows from start to end; end is the selected row. */
   void setSelection(int start, int end) {
      anchor = start;
      activeTrack = tracks[end];
      showEffects();
      layers.repaint();
   }

   WaveEditorPanel getEditor(int index) {
      return tracks[index];
   }

   /** Empties a row: its blocks leave it and the mix. */
   void removeTrack(int index) {
      // Takes the first block until the row is empty; this records no undo step.
      while (tracks[index].getInputCount() > 0) {
         AudioInput wave = tracks[index].getTrack(0);
         tracks[index].remove(wave);
         timeline.getTrack(index).remove(wave.getDocument());
      }
      refresh();
   }

   /** Puts an effect at the end of the selected track's chain and opens its dialog. */
   void addEffect(AudioEffect effect) {
      int t = getSelectedTrack();
      Track2 track = timeline.getTrack(t);
      // Copies of both envelopes and the index the new effect will get are kept for undo.
      RemoveEventCommand command = new RemoveEventCommand(this, (byte) 0);
      command.trackIndex = t;
      command.eventIndex = track.effects.size();
      command.before = new Envelope();
      command.before.copyFrom(track.leftEnvelope);
      command.after = new Envelope();
      command.after.copyFrom(track.rightEnvelope);
      // One undo step restores the chain's selected entry and takes the effect off again.
      AppContext.undoManager.addEdit(new Object[] {new EventIndexCommand(this, t, effectsBox.getSelectedIndex()), command}, "Undo Add Effect");
      track.effects.add(effect);
      selectEvent(t, command.eventIndex);
      // true applies the first preset, as for a new effect.
      editEffect(effect, true);
   }

   /** Takes effect k off track t's chain; with undo, Edit ▸ Undo puts it back. */
   void removeEffect(int t, int k, boolean undo) {
      Vector effects = timeline.getTrack(t).effects;
      // An index outside the chain is ignored.
      if (k < 0 || k >= effects.size()) {
         return;
      }
      // Without undo the removal records nothing, so undo itself can call this.
      if (undo) {
         AppContext.undoManager.addEdit(new Object[] {new AddEventCommand(this, t, k, (EffectProcessor) effects.get(k)), new EventPairCommand(this, t, k)}, "Undo Remove Effect");
      }
      effects.remove(k);
      showEffects();
   }

   /** Opens the dialog of an effect of the selected track's chain; load applies its first preset. */
   private void editEffect(AudioEffect effect, boolean load) {
      WaveEditorPanel row = tracks[getSelectedTrack()];
      // The name of the row's first block, or "" for an empty row.
      openDialog(effect, row.getInputCount() > 0 ? row.getTrack(0).getName() : "", this::showEffects, this::showEffects, load);
   }

   /**
    * The one place that opens an effect's dialog, where its type has one: with the name of the
    * file on the effect's track and what refreshes the list that shows the effect when its title
    * changes; load applies the first preset, as for a new effect. The dialog joins
    * MainFrame.openDialogs and shows the effect again after an undo.
    */
   static void openDialog(AudioEffect effect, String file, ChangeCallback change, CloseCallback close, boolean load) {
      if (effect == null) {
         return;
      }
      BaseDialog dialog = null;
      switch (effect.getTypeId()) {
      case 0: dialog = new DelayDialog((DelayEffect) effect, file, change, close, load); break;
      case 2: dialog = new BassChorusDialog((ChorusSettings) effect, file, change, close, load); break;
      case 3: dialog = new EchoDialog((EchoEffect) effect, file, change, close, load); break;
      case 4: dialog = new ReverbDialog((ReverbEffect) effect, file, change, close, load); break;
      case 5: dialog = new ReverbSettings((RoomReverb) effect, file, change, close, load); break;
      case 6: dialog = new GraphicsEqualizer((GraphicEqualizer) effect, file, change, close, load); break;
      case 9: dialog = new CompressorDialog2((CompressorSettings) effect, file, change, close, load); break;
      case 10: dialog = new CompressorDialog((CompressorModel) effect, file, change, close, load); break;
      case 11: dialog = new LimiterDialog((Limiter) effect, file, change, close, load); break;
      case 12: dialog = new NoiseGateDialog((NoiseGate) effect, file, change, close, load); break;
      case 13: dialog = new BouncingEchoDialog((BouncingEcho) effect, file, change, close, load); break;
      case 14: dialog = new CompressorFrame((SideChainCompressor) effect, file, change, close, trackNames(), load); break;
      default:
         break;
      }
      if (dialog == null) {
         return;
      }
      MainFrame.openDialogs.add(dialog);
      // Every dialog made here is taken to be Refreshable.
      effect.setRefreshable((Refreshable) dialog);
      dialog.setVisible(true);
   }

   /** The names of the track rows, for the side-chain compressor's control track. */
   static String[] trackNames() {
      String[] names = new String[Limits.trackCount];
      for (int i = 0; i < names.length; i++) {
         names[i] = "Track " + (i + 1);
      }
      return names;
   }

   /** Effect times…: the span of the session the selected effect works on. */
   void editEffectTimes() {
      AudioEffect effect = selectedEffect();
      if (effect == null) {
         return;
      }
      double end = 0;
      // The span may reach the end of the longest row.
      for (WaveEditorPanel row : tracks) {
         end = Math.max(end, row.getTime());
      }
      new EffectTimesDialog(effect, end).setVisible(true);
   }

   /** Dry mix…: one dry level for every effect of the selected rows. */
   void editDryMix() {
      Vector effects = new Vector();
      // Entry 0 restores the row selection; the effects follow as their own undo entries.
      effects.add(new IntPairCommand(this, anchor, getSelectedTrack()));
      for (int t : selectedRows()) {
         effects.addAll(timeline.getTrack(t).effects);
      }
      // Only the selection entry means there are no effects, so nothing is recorded.
      if (effects.size() == 1) {
         return;
      }
      AppContext.undoManager.addEdit(effects.toArray(), "Undo Dry Mix");
      // Taken out because the selection entry is not a DryMixTarget.
      effects.remove(0);
      DryWetDialog dialog = new DryWetDialog((DryMixTarget[]) effects.toArray(new DryMixTarget[0]));
      // The dialog starts at the first effect's dry level.
      dialog.setDryMix(((AudioEffect) effects.get(0)).getDryMix());
      dialog.setVisible(true);
   }

   /** Pan…: one pan for every selected row. */
   void editPan() {
      int[] rows = selectedRows();
      Track2[] targets = new Track2[rows.length];
      // One slot for the row selection, then one per selected track.
      Object[] undo = new Object[rows.length + 1];
      undo[0] = new IntPairCommand(this, anchor, getSelectedTrack());
      for (int i = 0; i < rows.length; i++) {
         targets[i] = timeline.getTrack(rows[i]);
         undo[i + 1] = targets[i];
      }
      AppContext.undoManager.addEdit(undo, "Undo Pan");
      PanDialog dialog = new PanDialog(targets);
      // The dialog starts at the first selected row's pan.
      dialog.setPan(targets[0].pan);
      dialog.setVisible(true);
   }

   /**
    * Apply effects: renders the selected track's blocks through its effect chain into new wave
    * files, which the blocks then play, and takes the effects off the chain. Undo puts the blocks
    * back on their files and the effects back in the chain.
    */
   void applyEffects() {
      int t = getSelectedTrack();
      Vector effects = timeline.getTrack(t).effects;
      // Nothing is recorded without both effects and blocks.
      if (effects.isEmpty() || tracks[t].getInputCount() == 0) {
         return;
      }
      // Playback stops before the blocks are rendered.
      timeline.stop();
      // The snapshot comes first, then one entry per effect at its index, so undo restores files
      // and chain.
      Object[] undo = new Object[effects.size() + 1];
      undo[0] = new ProjectSnapshotCommand(this);
      for (int k = 0; k < effects.size(); k++) {
         undo[k + 1] = new InsertEventCommand(this, t, k, (EffectProcessor) effects.get(k));
      }
      AppContext.undoManager.addEdit(undo, "Undo Apply Effects");
      ExportTask task = new ExportTask(this);
      task.items = effects;
      task.startIndex = 0;
      // The end index is inclusive: three effects give 0..2.
      task.endIndex = effects.size() - 1;
      task.trackIndex = t;
      task.progressDialog = new ProgressDialog2(AppContext.frame, task);
      task.progressDialog.setVisible(true);
   }
}
