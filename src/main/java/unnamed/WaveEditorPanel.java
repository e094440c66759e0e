package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A track row of the multitrack window: its wave blocks (AudioInput), its number and the strips of
 * its mixer track's envelopes, laid out by WaveLayout.
 */
public class WaveEditorPanel extends JPanel {

   /** The seconds every row shows at least. */
   static double zoom;

   /** The blocks, in the order they were added. */
   Vector waves = new Vector();
   TrackComponent volumeEnvelope;
   TrackComponent panEnvelope;
   TrackComponent leftCurve;
   TrackComponent rightCurve;

   private final Project2 project;
   private final Track2 track;

   /**
    * Label first, then the four strips. Blocks are added after these.
    */
   public WaveEditorPanel(Project2 project, Track2 track, int number) {
      this.project = project;
      this.track = track;
      setLayout(new WaveLayout(this));
      add(new JLabel(String.valueOf(number)));
      volumeEnvelope = new TrackComponent(track.volumeEnvelope);
      panEnvelope = new TrackComponent(track.panEnvelope);
      leftCurve = new TrackComponent(track.leftEnvelope);
      rightCurve = new TrackComponent(track.rightEnvelope);
      add(volumeEnvelope);
      add(panEnvelope);
      add(leftCurve);
      add(rightCurve);
   }

   static void resetZoom(double seconds) {
      // Shared by every row. Set directly here; updateTrackLayout only ever grows it.
      zoom = seconds;
   }

   public int getInputCount() {
      return waves.size();
   }

   public AudioInput getTrack(int index) {
      return (AudioInput) waves.get(index);
   }

   /** Puts a block on the row; its file joins the mixer track apart from this. */
   public void addWave(AudioInput wave) {
      // A block goes into both waves and the row's children. remove takes it out of both.
      waves.add(wave);
      add(wave);
   }

   /** Takes a block (or another component) off the row. */
   @Override
   public void remove(Component component) {
      super.remove(component);
      // For a component that is not a block, waves is left as it was.
      waves.remove(component);
   }

   /** Puts each block back as the project state holds it (the undo of Apply effects). */
   public void restore(ProjectState state) {
      for (int i = 0; i < waves.size(); i++) {
         // Blocks are restored in the order they were added.
         state.restore(getTrack(i));
      }
   }

   /** The row's mixer track. */
   public Track2 getClipList() {
      return track;
   }

   /** Seconds from the session start to the end of the row's last block. */
   public double getTime() {
      // An empty row gives 0. A block at 2.0 s and 3.5 s long ends at 5.5.
      double end = 0;
      for (int i = 0; i < waves.size(); i++) {
         end = Math.max(end, getTrack(i).getPosition() + getTrack(i).getLength());
      }
      return end;
   }

   /** Stretches the envelope strips over the blocks and widens every row to show them. */
   public void updateTrackLayout() {
      double time = getTime();
      volumeEnvelope.update(time);
      panEnvelope.update(time);
      leftCurve.update(time);
      rightCurve.update(time);
      // Zoom only grows here, so a row that got shorter leaves every row as wide as before.
      resetZoom(Math.max(zoom, time));
   }

   @Override
   protected void paintComponent(Graphics g) {
      // The selected row is drawn lighter than the others.
      g.setColor(project.isSelected(this) ? new Color(75, 78, 88) : new Color(50, 52, 56));
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(Color.black);
      // A black line at the bottom separates each row from the next.
      g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
   }
}
