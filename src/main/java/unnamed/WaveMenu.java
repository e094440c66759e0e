package unnamed;


import javax.sound.sampled.AudioFormat;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Wave menu of the multitrack window: the tasks on its selected block (convert, reverse,
 * split stereo, save a copy, position and spectrum), each run by its task or dialog. The ones that
 * read the block's file stop playback first, because the mixer reads the same file.
 */
final class WaveMenu extends JMenu implements MenuListener {

   private final Project2 project;
   private final JMenuItem split;

   WaveMenu(Project2 project) {
      super("Wave");
      this.project = project;
      add("Convert…").addActionListener(e -> convert());
      add("Reverse").addActionListener(e -> reverse());
      split = add("Split Stereo");
      split.addActionListener(e -> splitStereo());
      add("Save Copy").addActionListener(e -> saveCopy());
      add("Position…").addActionListener(e -> position());
      add("Spectrum…").addActionListener(e -> spectrum());
      addMenuListener(this);
   }

   /** The items work on the selected block; Split Stereo only on a stereo one. */
   @Override
   public void menuSelected(MenuEvent e) {
      for (int i = 0; i < getItemCount(); i++) {
         getItem(i).setEnabled(project.selected != null);
      }
      split.setEnabled(project.selected != null && project.selected.getDocument().getFormat().getChannels() == 2);
   }

   @Override
   public void menuDeselected(MenuEvent e) {
   }

   @Override
   public void menuCanceled(MenuEvent e) {
   }

   /** The mixer track of the selected block's row. */
   private Track2 trackOf(AudioInput wave) {
      int t = 0;
      while (project.tracks[t] != wave.getParent()) {
         t++;
      }
      return project.timeline.getTrack(t);
   }

   /** Shows a task's progress dialog, which runs the task and is closed by it. */
   private static ProgressDialog2 progress(Runnable task) {
      ProgressDialog2 progress = new ProgressDialog2(AppContext.frame, task);
      progress.setLocationRelativeTo(AppContext.frame);
      return progress;
   }

   /** Asks for a format and converts the block's file into a new one in it, with WaveConvertTask. */
   private void convert() {
      AudioInput wave = project.selected;
      AudioFormatDialog dialog = new AudioFormatDialog(wave.getDocument().getFormat(), true);
      dialog.setModal(true);
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
      if (!dialog.isConfirmed()) {
         return;
      }
      project.timeline.stop();
      AudioConverter2 session = AudioConverter2.create(wave.getDocument(), dialog);
      if (session == null) {
         return;
      }
      WaveConvertTask task = new WaveConvertTask(project);
      task.session = session;
      task.track = wave;
      task.trackModel = trackOf(wave);
      // Set before either thread starts, so the waiting task sees the session running.
      session.running = true;
      new Thread(task, "convert").start();
      session.progressDialog.setVisible(true);
   }

   private void reverse() {
      project.timeline.stop();
      WaveReverseTask task = new WaveReverseTask(project);
      task.track = project.selected;
      task.progressDialog = progress(task);
      task.progressDialog.setVisible(true);
   }

   /** Splits the block's stereo file into two mono files beside it. */
   private void splitStereo() {
      project.timeline.stop();
      StereoSplitTask task = new StereoSplitTask(project);
      task.wave = project.selected;
      AudioFormat f = task.wave.getDocument().getFormat();
      task.format = new AudioFormat(f.getEncoding(), f.getSampleRate(), f.getSampleSizeInBits(), 1, f.getFrameSize() / 2,
            f.getSampleRate(), false);
      task.leftPath = FirDesign.tempName(task.wave.getDocument().getPath());
      task.rightPath = FirDesign.tempName(task.leftPath);
      task.progressDialog = progress(task);
      task.progressDialog.setVisible(true);
   }

   /** Writes the block's file into a new copy beside it and plays that, with SaveConvertTask. */
   private void saveCopy() {
      project.timeline.stop();
      SaveConvertTask task = new SaveConvertTask(project);
      task.track = project.selected;
      task.exporter = new AudioConverter2();
      task.progressDialog = progress(task);
      task.progressDialog.setVisible(true);
   }

   private void position() {
      AudioInput wave = project.selected;
      WaveMoveDialog dialog = new WaveMoveDialog(wave, wave.getDocument(), trackOf(wave));
      dialog.setModal(true);
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
      project.refresh();
   }

   private void spectrum() {
      project.timeline.stop();
      SpectrumDialog dialog = new SpectrumDialog(project.selected.getDocument());
      dialog.setLocationRelativeTo(AppContext.frame);
      dialog.setVisible(true);
   }
}
