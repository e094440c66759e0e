package unnamed;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/*
 * 
 * This class implements a list where effects are enlisted.
 * 
 * 
 */

public final class EffectsList extends JList {
  
  
  private Vector effects;
  
  
  public EffectsList() {
    
    effects = null;
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setBorder(BorderFactory.createLoweredBevelBorder());
    setFont(Fonts.tickFont());
    setSelectedIndex(0);
    setEnabled(false);
    setToolTipText("Show the effects added to this wave");
    refresh();
    
  }
  
  
  /*
   * This method sets up a reference to an external effects vector
   * to be associated to the list.
   */
  
  public final void setEffects(Vector effects) {
    
    // The vector is shared, not copied; the list only reflects changes after refresh.
    this.effects = effects;
    
  }
  
  
  /*
   * This method refreshes the content of the list, according to the
   * number of effects in the corresponding vector.
   */
  
  public final void refresh() {
    
    String list[];
    
    // A null or empty vector both show a single disabled "None" entry.
    if (effects == null) {
      
      list = new String[1];
      list[0] = "None";
      setEnabled(false);
      setListData(list);
      
    } else if (effects.size() <= 0) {
      
      list = new String[1];
      list[0] = "None";
      setEnabled(false);
      setListData(list);
      
    } else {
      
      int i;
      int index;
      
      // The old selection is read before setListData replaces the contents.
      index = getSelectedIndex();
      
      list = new String[effects.size()];
      
      for (i = 0; i < effects.size(); i++)
        list[i] = ((EffectProcessor)effects.get(i)).getName();
      
      setListData(list);
      setEnabled(true);
      
      // When the previous index still fits, it is kept and the method returns early; otherwise the
      // first entry is selected.
      if (index < effects.size()) {
        
        setSelectedIndex(index);
        return;
        
      }
      
    }
    
    // Reached for the "None" cases and for a selection past the end.
    setSelectedIndex(0);
    
  }
  
}
