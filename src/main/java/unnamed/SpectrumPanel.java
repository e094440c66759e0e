package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The picture of the spectrum dialog: an image as big as the panel that the dialog's worker
 * draws the level bars into, shown once the dialog marks it ready.
 */
final class SpectrumPanel extends JPanel {

   private final SpectrumDialog dialog;
   private BufferedImage canvas;
   private Graphics canvasGraphics;
   /**
    * Volatile because the dialog's worker sets it while paint reads it on another thread.
    */
   private volatile boolean canvasReady;

   SpectrumPanel(SpectrumDialog dialog) {
      this.dialog = dialog;
      setBackground(Color.black);
   }

   /** Makes a new, black canvas of the panel's size (none while the panel has no size). */
   void initCanvas() {
      // Disposes the old Graphics first, and leaves the canvas not ready until the dialog marks
      // it.
      releaseCanvas();
      if (getWidth() > 0 && getHeight() > 0) {
         // A new TYPE_INT_RGB image starts as all-zero pixels, which is black.
         canvas = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
         canvasGraphics = canvas.getGraphics();
         canvasGraphics.setColor(Color.green);
      }
   }

   /** The canvas, or null when none could be made. */
   Image getCanvas() {
      return canvas;
   }

   /** Draws on the canvas, in the bars' colour. */
   Graphics getCanvasGraphics() {
      return canvasGraphics;
   }

   void setCanvasReady(boolean ready) {
      canvasReady = ready;
   }

   void releaseCanvas() {
      canvasReady = false;
      if (canvasGraphics != null) {
         canvasGraphics.dispose();
      }
      canvas = null;
      canvasGraphics = null;
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Read once into a local, so a concurrent releaseCanvas cannot null it between the check and
      // drawImage.
      Image image = canvas;
      if (canvasReady && image != null) {
         g.drawImage(image, 0, 0, dialog);
      }
   }
}
