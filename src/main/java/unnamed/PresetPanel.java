package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel allowing the interaction with presets
 */

public
final
class PresetPanel extends JPanel
{

/*
 * Class fields
 */

private
JTextField  titleField;
private
JComboBox   presetCombo;
private
JButton     saveButton;
private
JButton     deleteButton;

/**
 * Read by PresetNameFilter during directory listing, so it must be set before the list call
 * below.
 */
byte        presetFormat;
private
Vector      presetNames;

/**
 * Creates a PresetPanel object from the given parameters.
 * @param  trackFileName  the file name of the audio track to be shown and
 *                        which the effect will eventually be applied to
 * @param  effect         the AudioEffect object from which the parameters are taken
 */

public
PresetPanel(String       trackFileName,
            AudioEffect  effect)
{

/*
 * Initialise
 */

GridBagLayout       layout      = new GridBagLayout();
GridBagConstraints  constraints = new GridBagConstraints();

setLayout(layout);

/*
 * Create title label and title field showing the currently set title
 */

JLabel  label;

label = new JLabel("Title: ");
label.setFont(Fonts.getDefaultFont());
constraints.gridx = 0;
constraints.gridy = 0;
constraints.weighty = 1.0;
constraints.weightx = 0.0;
constraints.anchor = GridBagConstraints.NORTHWEST;
constraints.fill = GridBagConstraints.HORIZONTAL;
layout.setConstraints(label, constraints);
add(label);

titleField = new JTextField(effect.getTitle());
titleField.setMinimumSize(new Dimension(20, 35));
titleField.setToolTipText("Enter title for this effect");
constraints.gridx = 1;
constraints.gridy = 0;
constraints.weightx = 1.0;
constraints.insets.left = 5;
layout.setConstraints(titleField, constraints);
add(titleField);

/*
 * Create track label and field showing the file name of the track to be affected
 */

label = new JLabel("Track: ");
label.setFont(Fonts.getDefaultFont());
label.setMinimumSize(new Dimension(20, 35));
constraints.gridx = 0;
constraints.gridy = 1;
constraints.weightx = 0.0;
constraints.insets.top = 5;
constraints.insets.left = 0;
constraints.insets.right = 0;
constraints.fill = GridBagConstraints.NONE;
layout.setConstraints(label, constraints);
add(label);

JTextField  trackField = new JTextField(trackFileName);
trackField.setEnabled(false);
trackField.setMinimumSize(new Dimension(20, 35));
trackField.setToolTipText("Show track to which effect applies");
constraints.gridx = 1;
constraints.gridy = 1;
constraints.weightx = 1.0;
constraints.insets.left = 5;
constraints.fill = GridBagConstraints.HORIZONTAL;
layout.setConstraints(trackField, constraints);
add(trackField);

/*
 * Create preset label, combo box and buttons
 */

label = new JLabel("Presets: ");
label.setFont(Fonts.getDefaultFont());
constraints.gridx = 0;
constraints.gridy = 2;
constraints.weightx = 0.0;
constraints.insets.left = 0;
layout.setConstraints(label, constraints);
add(label);

JPanel  presetPanel = new JPanel();
GridBagLayout       presetLayout = new GridBagLayout();
GridBagConstraints  presetConstraints = new GridBagConstraints();
presetPanel.setLayout(presetLayout);

/*
 * Initialise
 */

presetFormat = effect.getTypeId();

/*
 * Create preset combo box
 */

String[]           fileNames = new File("presets/").list(new PresetNameFilter(this));
presetNames = new Vector(0);
if (fileNames != null) {

  for (int i = 0; i < fileNames.length; ++i) {

    presetNames.add(fileNames[i]);

  }

}

if (presetNames.size() == 0) {

  /*
   * No presets available
   */

  JOptionPane.showMessageDialog(AppContext.frame, "Cannot find presets",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
  // A placeholder entry keeps the combo box non-empty; the combo is disabled so it cannot be
  // chosen as a real preset.
  presetNames.add("None");
  // The combo box is built on the presetNames vector, so index lookups in getSelectedPreset match
  // its entries.
  presetCombo = new JComboBox(presetNames);
  presetCombo.setEnabled(false);

}
else {

  presetCombo = new JComboBox(presetNames);
  presetCombo.setSelectedIndex(0);

}
presetCombo.setToolTipText("Select from available presets");
presetConstraints.gridx = 0;
presetConstraints.weightx = 1.0;
presetConstraints.insets.left = 0;
presetConstraints.fill = GridBagConstraints.HORIZONTAL;
presetLayout.setConstraints(presetCombo, presetConstraints);
presetPanel.add(presetCombo);

saveButton = new JButton(new ImageIcon(getClass().getResource("/orange/gui/res/presetsSaveButton.gif")));
saveButton.setToolTipText("Save current values in a preset");
saveButton.setPreferredSize(new Dimension(32, 32));
presetConstraints.gridx = 1;
presetConstraints.weightx = 0.0;
presetConstraints.insets.left = 5;
presetConstraints.fill = GridBagConstraints.NONE;
presetLayout.setConstraints(saveButton, presetConstraints);
presetPanel.add(saveButton);

deleteButton = new JButton(new ImageIcon(getClass().getResource("/orange/gui/res/presetsDeleteButton.gif")));
deleteButton.setToolTipText("Delete current preset");
deleteButton.setPreferredSize(new Dimension(32, 32));
presetConstraints.gridx = 2;
presetLayout.setConstraints(deleteButton, presetConstraints);
presetPanel.add(deleteButton);

/*
 * Add combo box and buttons to main panel
 */

constraints.gridx = 1;
constraints.weightx = 1.0;
constraints.insets.left = 5;
layout.setConstraints(presetPanel, constraints);
add(presetPanel);

}

/**
 * Gets the title field.
 * @return  the title field
 */

public
final
JTextField getTitleField()
{

return(titleField);

}

/**
 * Gets the save button.
 * @return  the save button
 */

public
final
JButton getSaveButton()
{

return(saveButton);

}

/**
 * Gets the delete button.
 * @return  the delete button
 */

public
final
JButton getDeleteButton()
{

return(deleteButton);

}

/**
 * Gets the name of the currently selected preset.
 * @return  the name of the currently selected preset
 */

public
final
String getSelectedPreset()
{

int  index;

// Returns null when nothing is selected; with no presets this still returns the placeholder name.
if (((index = presetCombo.getSelectedIndex()) >= 0) && (index < presetNames.size())) {

  return((String)presetNames.get(index));

}
else {

  return(null);

}

}

/**
 * Gets the preset name combo box.
 * @return  the preset name combo box
 */

public
final
JComboBox getPresetCombo()
{

return(presetCombo);

}

/**
 * Gets the components in the dialogs' focus order: the title field first,
 * then the preset combo box (fifth), the save button (second) and the
 * delete button (third).
 * @return  the component
 */

public
final
Component getFirst()
{

return(titleField);

}

public
final
Component getSecond()
{

return(saveButton);

}

public
final
Component getThird()
{

return(deleteButton);

}

public
final
Component getFifth()
{

return(presetCombo);

}

}
