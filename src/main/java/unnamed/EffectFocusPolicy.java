package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

/*
 * A focus traversal policy for the dialog enabling the user to set the times for an effect
 */

final
class EffectFocusPolicy extends ContainerOrderFocusTraversalPolicy
{

/*
 * Class fields
 */

private
EffectTimesDialog  dialog;

/*
 * Constructor
 */

EffectFocusPolicy(EffectTimesDialog  dialog)
{

this.dialog = dialog;

}

/**
 * Returns the default component, which is always the OK button
 * @param  container  (unused)
 * @return            the OK button
 */

public
final
Component getDefaultComponent(Container  container)
{

// Focus starts on OK when the dialog opens.
return(dialog.okButton);

}

/**
 * Returns the last component, which is always the end of session checkbox
 * @param  container  (unused)
 * @return            the end of session checkbox
 */

public
final
Component getLastComponent(Container  container)
{

return(dialog.endOfSessionBox);

}

/**
 * Returns the first component, which is always the OK button
 * @param  container  (unused)
 * @return            the first button
 */

public
final
Component getFirstComponent(Container  container)
{

return(dialog.okButton);

}

/**
 * Returns the previous component according to the user's interaction
 * @param  container  (unused)
 * @param  component  This component
 * @return            The previous component
 */

public
final
Component getComponentBefore(Container  container,
                             Component  component)
{

// Reverse of getComponentAfter, so Shift+Tab visits the same ring backwards: OK, box, end seconds
// to hours, start seconds to hours, Cancel.
if (component == dialog.okButton) {

  return(dialog.endOfSessionBox);

}
else if (component == dialog.endOfSessionBox) {

  // Disabled end parts are skipped when the end of session box is ticked.
  if (dialog.endField.getMillisField().isEnabled()) {

    return(dialog.endField.getMillisField());

  }
  else {

    return(dialog.startField.getMillisField());

  }

}
else if (component == dialog.endField.getMillisField()) {

  return(dialog.endField.getSecondsField());

}
else if (component == dialog.endField.getSecondsField()) {

  return(dialog.endField.getMinutesField());

}
else if (component == dialog.endField.getMinutesField()) {

  return(dialog.startField.getMillisField());

}
else if (component == dialog.startField.getMillisField()) {

  return(dialog.startField.getSecondsField());

}
else if (component == dialog.startField.getSecondsField()) {

  return(dialog.startField.getMinutesField());

}
else if (component == dialog.startField.getMinutesField()) {

  return(dialog.cancelButton);

}
else if (component == dialog.cancelButton) {

  return(dialog.okButton);

}
else {

  // Any component outside the ring sends focus back to OK.
  return(dialog.okButton);

}

}

/**
 * Returns the next component according to the user's interaction
 * @param  container  (unused)
 * @param  component  This component
 * @return            The next component
 */

public
final
Component getComponentAfter(Container  container,
                            Component  component)
{

if (component == dialog.okButton) {

  return(dialog.cancelButton);

}
else if (component == dialog.cancelButton) {

  return(dialog.startField.getMinutesField());

}
else if (component == dialog.startField.getMinutesField()) {

  return(dialog.startField.getSecondsField());

}
else if (component == dialog.startField.getSecondsField()) {

  return(dialog.startField.getMillisField());

}
else if (component == dialog.startField.getMillisField()) {

  // With the end of session box ticked the disabled end parts are skipped, going straight to the
  // box.
  if (dialog.endField.getMinutesField().isEnabled()) {

    return(dialog.endField.getMinutesField());

  }
  else {

    return(dialog.endOfSessionBox);

  }

}
else if (component == dialog.endField.getMinutesField()) {

  return(dialog.endField.getSecondsField());

}
else if (component == dialog.endField.getSecondsField()) {

  return(dialog.endField.getMillisField());

}
else if (component == dialog.endField.getMillisField()) {

  return(dialog.endOfSessionBox);

}
else if (component == dialog.endOfSessionBox) {

  return(dialog.okButton);

}
else {

  return(dialog.okButton);

}

}

}
