package unnamed;

import java.util.Vector;

import javax.swing.JComboBox;

/*
 * 
 * This class implements a combo box used to select the specific track effect.
 * 
 * 
 */

public final class EffectsComboBox extends JComboBox {
  
  
  private Vector effects;
  
  
  public EffectsComboBox() {
    
    setFont(Fonts.getDefaultFont());
    setToolTipText("Show the effects for this track");
    effects = null;
    // With no effects vector yet set, this fills in the disabled "None" entry.
    refresh();
    
  }
  
  
  /*
   * This method sets up a reference to an external effects vector
   * to be associated to the combo box.
   */
  
  public final void setEffects(Vector effects) {
    
    // The vector is shared rather than copied, so the combo box only changes on the next refresh
    // call.
    this.effects = effects;
    
  }
  
  
  /*
   * This method refreshes the content of the combo box, according to
   * the number of effects from the corresponding vector.
   */
  
  public final void refresh() {
    
    int i;
    int index;
    
    // The selection is read before the items are cleared, because removeAllItems resets it.
    index = this.getSelectedIndex();
    
    removeAllItems();
    
    if (effects == null) {
      
      addItem("None");
      index = 0;
      setEnabled(false);
      
    } else if (effects.size() <= 0) {
      
      addItem("None");
      index = 0;
      setEnabled(false);
      
    } else {
      
      for (i = 0; i < effects.size(); i++) {
        
        String number;
        String name;
        
        // Entries are numbered from 1, so the first effect shows as "1" plus the separator and its
        // name.
        number = Integer.toString(i + 1);
        
        number += new PackedTextDecoder(
                      new long[] {-1077347095117763587L,
                                  -5522988273723277315L}).toString();
        
        number += ((EffectProcessor)effects.get(i)).getName();
        
        name = number;
        
        addItem(name);
      
      }
      
      // A stale index past the new end, for example 4 when only 3 effects remain, falls back to
      // the first entry.
      if (index < effects.size())
        setSelectedIndex(index);
      else {
        
        setSelectedIndex(0);
        index = 0;
        
      }
      
      setEnabled(true);
      
    }
    
    setSelectedIndex(index);
    
  }
  
}
