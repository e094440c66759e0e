package unnamed;

/**
 * Something whose dry level the Dry mix dialog sets, from 0 to 1.
 */
public interface DryMixTarget {
   void setDryMix(float mix);
}
