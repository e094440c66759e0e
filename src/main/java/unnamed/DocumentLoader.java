package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The opener of wave editor documents (MathUtil.loader): it opens a wave file as a new document in
 * its own editor window, whose track takes the given effect chain, levels and envelopes.
 */
public final class DocumentLoader {

   /**
    * Opens a file as a new editor document titled title, on the desktop. Its track takes the
    * effects (null for none), the left and right levels in dB and copies of the envelopes (null for
    * flat ones). With select it becomes the editor's document, in front; otherwise it opens behind
    * the other windows. modified, the second flag and kind are taken as the callers pass them;
    * the editor keeps no state for them. False when the file cannot be opened as a wave.
    */
   public boolean open(File file, Vector effects, float leftLevel, float rightLevel, Envelope leftEnvelope, Envelope rightEnvelope,
         boolean modified, String title, boolean select, boolean flag, byte kind) {
      // The tasks call this from their worker thread, while their progress dialog is shown.
      final boolean[] opened = new boolean[1];
      onEventThread(() -> {
         Project document = new Project(title);
         if (!document.loadFile(file)) {
            return;
         }
         document.setTitle(title);
         Track2 track = document.timeline.getTrack(0);
         track.add(document.getTrack().getDocument());
         if (effects != null) {
            track.effects.addAll(effects);
         }
         track.leftLevel = leftLevel;
         track.rightLevel = rightLevel;
         if (leftEnvelope != null) {
            track.leftEnvelope.copyFrom(leftEnvelope);
         }
         if (rightEnvelope != null) {
            track.rightEnvelope.copyFrom(rightEnvelope);
         }
         AppContext.frame.desktop.add(document);
         if (select) {
            document.select();
         } else {
            AppContext.frame.desktop.moveToBack(document);
         }
         opened[0] = true;
      });
      return opened[0];
   }

   /** The file is complete: the editor windows of its documents draw it anew. */
   public void finish(File file) {
      onEventThread(() -> {
         for (javax.swing.JInternalFrame window : AppContext.frame.desktop.getAllFrames()) {
            if (window instanceof Project && ((Project) window).getTrack() != null
                  && new File(((Project) window).getTrack().getDocument().getPath()).equals(file)) {
               ((Project) window).getTrack().readOverview(((Project) window).view);
            }
         }
      });
   }

   private static void onEventThread(Runnable work) {
      if (SwingUtilities.isEventDispatchThread()) {
         work.run();
         return;
      }
      try {
         SwingUtilities.invokeAndWait(work);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
         throw new RuntimeException(e.getCause());
      }
   }
}
