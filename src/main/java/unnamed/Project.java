package unnamed;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A document of the wave editor: one wave (getTrack()) in its own window, drawn by its WaveView and
 * played through a one-track mixer whose strip is its TrackDialog. The selected document is the
 * editor's (MainFrame.editorFrame, input and view), on which the File menu's wave items work.
 */
public class Project extends JInternalFrame {

   /**
    * Counts every window ever opened; it never decreases.
    */
   private static int opened;

   /** The mixer: its one track plays the wave with the effect chain, levels and envelopes. */
   final Timeline2 timeline = new Timeline2(1);
   final WaveView view = new WaveView(this);
   private final LoadedWave wave = new LoadedWave();
   private boolean loaded;
   private TrackDialog strip;
   private Timer meters;

   public Project(String title) {
      super(title, true, true, true, true);
      getContentPane().add(view);
      // Windows cascade by 24 px and wrap after ten: the twelfth gets 60 + 24 * 2 = 108.
      setBounds(60 + 24 * (opened % 10), 60 + 24 * (opened % 10), 640, 220);
      opened++;
      addInternalFrameListener(new InternalFrameAdapter() {
         @Override
         public void internalFrameActivated(InternalFrameEvent e) {
            makeCurrent();
         }

         @Override
         public void internalFrameClosed(InternalFrameEvent e) {
            close();
         }
      });
      setVisible(true);
   }

   public boolean isLoaded() {
      return loaded;
   }

   public void setLoaded(boolean loaded) {
      this.loaded = loaded;
      view.refresh();
   }

   /** The wave, or null before a file was opened in the document. */
   public LoadedWave getTrack() {
      // The LoadedWave always exists; without a document this reports no wave.
      return wave.getDocument() == null ? null : wave;
   }

   public void setReversed(boolean reversed) {
      wave.reversed = reversed;
      view.refresh();
   }

   public void setMuted(boolean muted) {
      wave.muted = muted;
      view.refresh();
   }

   public void setLooped(boolean looped) {
      wave.looped = looped;
      view.refresh();
   }

   /** Stops playing and shows no wave until one is loaded. */
   public void clearTrack() {
      stop();
      setLoaded(false);
   }

   /** Opens a wave file for the document; the caller puts it in the mix. */
   public boolean loadFile(File file) {
      // Failure leaves the title, loaded flag and view as they were.
      if (!wave.open(file, -1.0f, -1)) {
         return false;
      }
      wave.setName(file.getPath());
      setTitle(file.getName());
      setLoaded(true);
      wave.readOverview(view);
      return true;
   }

   /** Opens a wave in the document in place of its own; Edit ▸ Undo opens the earlier one again. */
   boolean open(File file) {
      try {
         // The file is opened and closed only as a check, so a wave that will not open records no
         // undo step.
         new AudioDocument(file.getPath(), "r", false, null).close();
      } catch (IOException e) {
         JOptionPane.showMessageDialog(AppContext.frame, "Cannot open " + file.getName() + " as a wave", "Error", JOptionPane.ERROR_MESSAGE);
         return false;
      }
      TrackSerializer state = new TrackSerializer();
      state.sequencer = this;
      state.trackList = timeline.getTrack(0);
      // Recorded before anything changes, so undo restores the track as it is now.
      AppContext.undoManager.addEdit(new Object[] {state}, "Undo Open Wave");
      stop();
      if (getTrack() != null) {
         // The old document leaves the mix first, so the track never plays both.
         timeline.getTrack(0).remove(wave.getDocument());
      }
      if (!loadFile(file)) {
         return false;
      }
      // loadFile leaves adding to the mix to its caller.
      timeline.getTrack(0).add(wave.getDocument());
      return true;
   }

   /** Makes this the editor's document, in front. */
   void select() {
      AppContext.frame.desktop.moveToFront(this);
      try {
         // The desktop may veto; the document becomes the editor's either way.
         setSelected(true);
      } catch (PropertyVetoException e) {
         // The desktop keeps the window it has.
      }
      makeCurrent();
   }

   private void makeCurrent() {
      AppContext.frame.editorFrame = this;
      AppContext.frame.input = wave;
      AppContext.frame.view = view;
   }

   private void close() {
      stop();
      if (strip != null) {
         strip.dispose();
      }
      // The editor's references are cleared only when they point at this window.
      if (AppContext.frame.editorFrame == this) {
         AppContext.frame.editorFrame = null;
         AppContext.frame.input = null;
         AppContext.frame.view = null;
      }
      try {
         if (wave.getDocument() != null) {
            // Closed last, once playing has stopped.
            wave.getDocument().close();
         }
      } catch (IOException e) {
         // Nothing is left to do with the file.
      }
   }

   /** Plays the wave from its start; the strip's meters follow until it ends or stops. */
   void play() {
      if (!loaded) {
         return;
      }
      try {
         timeline.play(wave.getStart());
      } catch (LineUnavailableException | IllegalArgumentException e) {
         JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the sound device", "Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      // Any earlier meter timer is cancelled, so only one repaints.
      if (meters != null) {
         meters.cancel();
      }
      meters = new Timer(true);
      final RepaintTask repaint = new RepaintTask(AppContext.frame);
      meters.schedule(new TimerTask() {
         @Override
         public void run() {
            boolean playing = timeline.isPlaying();
            if (AppContext.frame.editorFrame != null) {
               repaint.run();
            }
            // The last repaint runs before cancelling, so the stopped state is drawn.
            if (!playing) {
               cancel();
            }
         }
      }, 0, 40);
   }

   void stop() {
      timeline.stop();
   }

   /** Brings the display and, while playing, the strip's meters up to where the wave plays. */
   void updateDisplay() {
      if (strip != null) {
         // Meters follow the play time; when stopped the strip shows the effects instead.
         if (timeline.isPlaying()) {
            strip.applyValue(timeline.getTime(), timeline);
         } else {
            strip.showEffects();
         }
      }
      view.refresh();
   }

   /** Shows the mixer strip of the document. */
   void showStrip() {
      if (strip == null) {
         // The strip is made once and reused; it is placed 16 px in from the frame's right edge,
         // 60 px down.
         strip = new TrackDialog(this, timeline);
         strip.setTitle("Mixer - " + getTitle());
         strip.pack();
         strip.setLocation(AppContext.frame.getX() + AppContext.frame.getWidth() - strip.getWidth() - 16, AppContext.frame.getY() + 60);
      }
      strip.refreshControls();
      strip.setVisible(true);
   }

   /** Adds an effect of the given type at the end of the track's chain. */
   void addEffect(String typeName) {
      timeline.getTrack(0).effects.add(MathUtil.createEffect(typeName, true));
      if (strip != null) {
         strip.refreshControls();
      }
   }

   static JFileChooser chooser() {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileFilter(new FileNameExtensionFilter("Wave files", "wav"));
      return chooser;
   }

   /** File ▸ Open wave…: into the editor's document, or a new one when there is none. */
   static void openWave() {
      JFileChooser chooser = chooser();
      if (chooser.showOpenDialog(AppContext.frame) != JFileChooser.APPROVE_OPTION) {
         return;
      }
      Project document = AppContext.frame.editorFrame;
      if (document == null) {
         document = new Project(chooser.getSelectedFile().getName());
         AppContext.frame.desktop.add(document);
      }
      document.select();
      document.open(chooser.getSelectedFile());
   }

   /** File ▸ Save as…: a copy of the wave, opened as a new document. */
   void saveAs() {
      JFileChooser chooser = chooser();
      // Without a wave no dialog is shown.
      if (getTrack() == null || chooser.showSaveDialog(AppContext.frame) != JFileChooser.APPROVE_OPTION) {
         return;
      }
      stop();
      SaveTask task = new SaveTask(AppContext.frame);
      task.fileName = chooser.getSelectedFile().getPath();
      task.timeline = timeline;
      task.dialog = new ProgressDialog2(AppContext.frame, task);
      // The dialog is modal and starts the task when shown, so this returns once the task disposes
      // it.
      task.dialog.setVisible(true);
   }

   /**
    * File ▸ Convert…: the wave converted by a conversion session into a new file of the format
    * chosen, which ExportTask2 opens as a new document when the session is done.
    */
   void convert() {
      if (getTrack() == null) {
         return;
      }
      AudioFormatDialog dialog = new AudioFormatDialog(wave.getDocument().getFormat(), true);
      dialog.setModal(true);
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
      if (!dialog.isConfirmed()) {
         return;
      }
      stop();
      AudioConverter2 session = AudioConverter2.create(wave.getDocument(), dialog);
      if (session == null) {
         return;
      }
      ExportTask2 task = new ExportTask2(AppContext.frame);
      task.session = session;
      task.timeline = timeline;
      // Set before the thread starts, so the task sees the session running.
      session.running = true;
      new Thread(task, "convert").start();
      session.progressDialog.setVisible(true);
   }

   /**
    * File ▸ Export to WAV: the wave through the converter into a new wave file beside it, which
    * takes the document's place.
    */
   void exportToWav() {
      if (getTrack() == null) {
         return;
      }
      stop();
      ImportTask task = new ImportTask(AppContext.frame);
      task.input = wave;
      task.timeline = timeline;
      task.converter = new AudioConverter2();
      task.dialog = new ProgressDialog2(AppContext.frame, task);
      task.dialog.setVisible(true);
      // After the modal dialog returns, this window closes unless it is still the editor's
      // document.
      if (AppContext.frame.editorFrame != this) {
         dispose();
      }
   }

   /** File ▸ Export channels…: name-left.wav and name-right.wav, mono, both opened. */
   void exportChannels() {
      if (getTrack() == null) {
         return;
      }
      AudioFormat format = wave.getDocument().getFormat();
      if (format.getChannels() != 2) {
         JOptionPane.showMessageDialog(AppContext.frame, "The wave is not stereo", "Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      JFileChooser chooser = chooser();
      if (chooser.showSaveDialog(AppContext.frame) != JFileChooser.APPROVE_OPTION) {
         return;
      }
      stop();
      // Only a trailing ".wav" of any case is removed: "Mix.WAV" gives "Mix-left.wav".
      String name = chooser.getSelectedFile().getPath().replaceFirst("(?i)\\.wav$", "");
      PairExportTask task = new PairExportTask(AppContext.frame);
      task.leftFileName = name + "-left.wav";
      task.rightFileName = name + "-right.wav";
      // One channel of two halves the frame: a 4-byte 16-bit stereo frame becomes 2 bytes.
      task.format = new AudioFormat(format.getEncoding(), format.getSampleRate(), format.getSampleSizeInBits(), 1,
            format.getFrameSize() / 2, format.getFrameRate(), format.isBigEndian());
      task.timeline = timeline;
      task.dialog = new ProgressDialog2(AppContext.frame, task);
      task.dialog.setVisible(true);
   }
}
