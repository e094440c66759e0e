/*
 * Sets a fixed keyboard focus order for the echo dialog, taking its components straight from the
 * dialog's presets, channel, close button, options and repetitions panels. Going forward, focus
 * visits the first, fifth, second and third presets, then the first through fifth left channel
 * controls and the first through fifth right channel controls. It then visits the close button,
 * the first and second options and the repetitions spinner, and wraps to the first preset. Going
 * backward, it walks the same ring in reverse. Every method dereferences the dialog's panels, so
 * they must exist before traversal begins.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/*
 * 
 * This class handles the focus traversal order of the echo dialog.
 * 
 * 
 */

final class MixerFocusPolicy extends ContainerOrderFocusTraversalPolicy {
  
  
  /**
   * Dialog whose panel fields supply every component returned here; the policy keeps no other
   * state.
   */
  private EchoDialog dialog;
  
  
  private MixerFocusPolicy(EchoDialog dialog) {
    
    this.dialog = dialog;
    
  }
  
  
  /**
   * The byte argument is not read; this package-visible constructor only delegates to the private
   * one.
   */
  MixerFocusPolicy(EchoDialog dialog, byte b) {
    
    this(dialog);
    
  }
  
  
  /**
   * Initial focus goes to the first preset control, which is also where the forward ring starts.
   */
  @Override
  public final Component getDefaultComponent(Container container) {
    
      return dialog.presets.getFirst();
      
  }
  
  
  /**
   * Reports the first options control as the last component.
   */
  @Override
  public final Component getLastComponent(Container container) {
    
      return dialog.options.getFirst();
      
  }
  
  
  @Override
  public final Component getFirstComponent(Container container) {
    
      return dialog.presets.getFirst();
      
  }
  
  
  /**
   * Each branch returns the component whose successor in getComponentAfter is the given one, so
   * the two methods must be changed together to keep the ring consistent. Any component not in the
   * ring yields the first preset control.
   */
  @Override
  public final Component getComponentBefore(Container container,
                                            Component component) {
    
    if (component == dialog.presets.getFirst())
      return dialog.repetitions.getSpinner();
    else if (component == dialog.repetitions.getSpinner())
      return dialog.options.getSecond();
    else if (component == dialog.options.getSecond())
      return dialog.options.getFirst();
    else if (component == dialog.options.getFirst())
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
      return dialog.presets.getThird();
    else if (component == dialog.presets.getThird())
      return dialog.presets.getSecond();
    else if (component == dialog.presets.getSecond())
      return dialog.presets.getFifth();
    else if (component == dialog.presets.getFifth())
      return dialog.presets.getFirst();
    else
      return dialog.presets.getFirst();
    
  }
  
  
  @Override
  public final Component getComponentAfter(Container container,
                                           Component component) {
    
    // Identity comparisons against each panel's getters choose the successor. After the fifth left
    // channel control, focus moves to the first right channel control, and after the spinner it
    // wraps to the first preset. Unrecognized components also restart at the first preset.
    if (component == dialog.presets.getFirst())
      return dialog.presets.getFifth();
    else if (component == dialog.presets.getFifth())
      return dialog.presets.getSecond();
    else if (component == dialog.presets.getSecond())
      return dialog.presets.getThird();
    else if (component == dialog.presets.getThird())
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
      return dialog.options.getFirst();
    else if (component == dialog.options.getFirst())
      return dialog.options.getSecond();
    else if (component == dialog.options.getSecond())
      return dialog.repetitions.getSpinner();
    else if (component == dialog.repetitions.getSpinner())
      return dialog.presets.getFirst();
    else
      return dialog.presets.getFirst();
    
  }
  
}
