/*
 * Sets a fixed keyboard focus order for the delay dialog, using its preset, channel, close button
 * and link toggle panels. Going forward, focus visits the first, fifth, second and third presets,
 * then the first through fifth left channel controls and the first through fifth right channel
 * controls. It then visits the close button and the first and second link toggles, and wraps to
 * the first preset. Going backward, it walks the same ring in reverse. Every method dereferences
 * the dialog's panels, so they must exist before traversal begins.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/*
 * 
 * This class handles the focus traversal order of the delay dialog.
 * 
 * 
 */

final class PanelFocusPolicy extends ContainerOrderFocusTraversalPolicy {
  
  
  /**
   * Dialog whose panel fields supply every component returned here; the policy keeps no other
   * state.
   */
  private DelayDialog dialog;
  
  private PanelFocusPolicy(DelayDialog dialog) {
    
    this.dialog = dialog;
    
  }
  
  
  /**
   * The byte argument is not read; this package-visible constructor only delegates to the private
   * one.
   */
  PanelFocusPolicy(DelayDialog dialog, byte b) {
    
    this(dialog);
    
  }
  
  
  /**
   * Initial focus goes to the first preset control, which is also where the forward ring starts.
   */
  @Override
  public final Component getDefaultComponent(Container container) {
    
      return dialog.presetPanel.getFirst();
      
  }
  
  
  /**
   * Reports the first link toggle as the last component.
   */
  @Override
  public final Component getLastComponent(Container container) {
    
      return dialog.linkToggles.getFirst();
      
  }
  
  
  @Override
  public final Component getFirstComponent(Container container) {
    
      return dialog.presetPanel.getFirst();
      
  }
  
  
  /**
   * Each branch returns the component whose successor in getComponentAfter is the given one, so
   * both methods must be changed together. Any component not in the ring yields the first preset
   * control.
   */
  @Override
  public final Component getComponentBefore(Container container,
                                            Component component) {
    
    if (component == dialog.presetPanel.getFirst())
      return dialog.linkToggles.getSecond();
    else if (component == dialog.linkToggles.getSecond())
      return dialog.linkToggles.getFirst();
    else if (component == dialog.linkToggles.getFirst())
      return dialog.closeButton.getCloseButton();
    else if (component == dialog.closeButton.getCloseButton())
      return dialog.rightChannel.getFifth();
    else if (component == dialog.rightChannel.getFifth())
      return dialog.rightChannel.getFourth();
    else if (component == dialog.rightChannel.getFourth())
      return dialog.rightChannel.getThird();
    else if (component == dialog.rightChannel.getThird())
      return dialog.rightChannel.getSecond();
    else if (component == dialog.rightChannel.getSecond())
      return dialog.rightChannel.getFirst();
    else if (component == dialog.rightChannel.getFirst())
      return dialog.leftChannel.getFifth();
    else if (component == dialog.leftChannel.getFifth())
      return dialog.leftChannel.getFourth();
    else if (component == dialog.leftChannel.getFourth())
      return dialog.leftChannel.getThird();
    else if (component == dialog.leftChannel.getThird())
      return dialog.leftChannel.getSecond();
    else if (component == dialog.leftChannel.getSecond())
      return dialog.leftChannel.getFirst();
    else if (component == dialog.leftChannel.getFirst())
      return dialog.presetPanel.getThird();
    else if (component == dialog.presetPanel.getThird())
      return dialog.presetPanel.getSecond();
    else if (component == dialog.presetPanel.getSecond())
      return dialog.presetPanel.getFifth();
    else if (component == dialog.presetPanel.getFifth())
      return dialog.presetPanel.getFirst();
    else
      return dialog.presetPanel.getFirst();
    
  }
  
  
  @Override
  public final Component getComponentAfter(Container container,
                                           Component component) {
    
    // Identity comparisons choose the successor. After the fifth right channel control, focus goes
    // to the close button, and after the second link toggle it wraps to the first preset.
    // Unrecognized components also restart at the first preset.
    if (component == dialog.presetPanel.getFirst())
      return dialog.presetPanel.getFifth();
    else if (component == dialog.presetPanel.getFifth())
      return dialog.presetPanel.getSecond();
    else if (component == dialog.presetPanel.getSecond())
      return dialog.presetPanel.getThird();
    else if (component == dialog.presetPanel.getThird())
      return dialog.leftChannel.getFirst();
    else if (component == dialog.leftChannel.getFirst())
      return dialog.leftChannel.getSecond();
    else if (component == dialog.leftChannel.getSecond())
      return dialog.leftChannel.getThird();
    else if (component == dialog.leftChannel.getThird())
      return dialog.leftChannel.getFourth();
    else if (component == dialog.leftChannel.getFourth())
      return dialog.leftChannel.getFifth();
    else if (component == dialog.leftChannel.getFifth())
      return dialog.rightChannel.getFirst();
    else if (component == dialog.rightChannel.getFirst())
      return dialog.rightChannel.getSecond();
    else if (component == dialog.rightChannel.getSecond())
      return dialog.rightChannel.getThird();
    else if (component == dialog.rightChannel.getThird())
      return dialog.rightChannel.getFourth();
    else if (component == dialog.rightChannel.getFourth())
      return dialog.rightChannel.getFifth();
    else if (component == dialog.rightChannel.getFifth())
      return dialog.closeButton.getCloseButton();
    else if (component == dialog.closeButton.getCloseButton())
      return dialog.linkToggles.getFirst();
    else if (component == dialog.linkToggles.getFirst())
      return dialog.linkToggles.getSecond();
    else if (component == dialog.linkToggles.getSecond())
      return dialog.presetPanel.getFirst();
    else
      return dialog.presetPanel.getFirst();
    
  }
  
}
