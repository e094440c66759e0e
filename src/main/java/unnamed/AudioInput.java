package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;

/**
 * A wave block on a track row: it shows its wave's name and lies at its position, where the row's
 * WaveLayout puts it. The multitrack window drags it in time and between rows.
 */
public class AudioInput extends JComponent {

   private AudioDocument document;
   /** Drawn brighter while it is the window's selected block. */
   boolean selected;

   public AudioDocument getDocument() {
      return document;
   }

   /**
    * Opens a wave file for the block in place of its own. rate is the playback rate and length
    * the bytes of sound to play; -1 keeps the file's own. False when the file cannot be read.
    */
   public boolean open(File file, float rate, int length) {
      // The new file is opened before the old one is closed, so a failed open keeps the current
      // file.
      AudioDocument opened;
      try {
         // Opened read-only.
         opened = new AudioDocument(file.getPath(), "r", false, null);
         if (document != null) {
            document.close();
         }
      } catch (IOException e) {
         return false;
      }
      document = opened;
      // A rate of 0 or less keeps the current rate.
      if (rate > 0) {
         document.setRate(rate);
      }
      // A length below 0 keeps the length read from the file.
      if (length >= 0) {
         document.setLength(length);
      }
      return true;
   }

   /** Where the block starts, in seconds of the session. */
   public double getPosition() {
      // Needs a file from open() first; the position lives in the document.
      return document.getStartTime();
   }

   /** Moves the block; with refresh, its row lays it out again at once. */
   public void setPosition(double seconds, boolean refresh) {
      document.setStartTime(seconds);
      if (refresh) {
         refresh();
      }
   }

   /** Closes the block's file; the block keeps it until another is opened. */
   public void clear() {
      try {
         document.close();
      } catch (IOException e) {
         // The block drops the file all the same.
      }
   }

   public double getVolume() {
      return document.getVolume();
   }

   public void setVolume(double volume) {
      document.setVolume(volume);
   }

   public double getRate() {
      return document.getRate();
   }

   /** Seconds the block lasts on its row. */
   public double getLength() {
      // File seconds divided by the rate. Example: 10 s at rate 2 lasts 5 s.
      return document.getDuration() / document.getRate();
   }

   /** Lays the block out again on its row and repaints it. */
   public void refresh() {
      revalidate();
      repaint();
   }

   public void setX(int x) {
      setLocation(x, getY());
   }

   public void setY(int y) {
      setLocation(getX(), y);
   }

   public void setHeight(int height) {
      setSize(getWidth(), height);
   }

   @Override
   protected void paintComponent(Graphics g) {
      g.setColor(selected ? new Color(90, 150, 200) : new Color(50, 100, 140));
      g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
      g.setColor(Color.white);
      g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
      g.setFont(Fonts.getDefaultFont());
      // The component's name can be null, and it is drawn as an empty string.
      g.drawString(getName() == null ? "" : getName(), 5, getHeight() - 8);
   }
}
