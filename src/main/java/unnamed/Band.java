package unnamed;

/**
 * One band of the graphic equalizer: its edges in Hz and the filter kernel that passes it.
 */
final class Band {

   final GraphicEqualizer equalizer;
   float lowerEdge;
   float upperEdge;
   /**
    * Null until assigned; the constructor sets only the edges.
    */
   float[] kernel;

   Band(GraphicEqualizer equalizer, float lowerEdge, float upperEdge) {
      this.equalizer = equalizer;
      this.lowerEdge = lowerEdge;
      this.upperEdge = upperEdge;
   }
}
