/*
 * Builds a dialog that lists input device names taken from the given mixer info array in a
 * single-selection list, next to a column holding OK and Cancel, three channel radio buttons and
 * an all-tracks check box. The constructor preselects the list row whose entry is the same object
 * as currMixer, and the radio button that matches the channel mode passed in. actionPerformed
 * keeps the radio buttons mutually exclusive by hand. On OK or Cancel it copies the list
 * selection, the check box and the radio state into private fields and disposes the dialog.
 * Callers read the result through isConfirmed, getSelectedIndex, getChannelMode and isApplyToAll
 * once the dialog has closed.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.Mixer;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * The radio buttons are not put in a ButtonGroup, so actionPerformed is what keeps exactly one of
 * them selected after a click.
 */
public final class InputDeviceDialog extends JDialog implements ActionListener {
    /** Shows the available input devices and lets the user select a device */
    JList deviceList;
    /** Confirms the selection */
    JButton okButton;
    /** Used to abort selection */
    JButton cancelButton;
    /** Stereo recording */
    JRadioButton stereoButton;
    /** Mono recording from left-channel */
    JRadioButton leftButton;
    /** Mono recording from right-channel */
    JRadioButton rightButton;
    /** If checked, apply to all tracks */
    JCheckBox allTracksBox;
    /** True if the user confirmed the selection */
    boolean confirmed;
    /** The index of the selected input device */
    private int selectedIndex;
    /** The selected channel mode setting: <code>0</code> for two channels, <code>1</code> for left-channel only, or <code>2</code> for right-channel only */
    private int channelMode;
    /** If <code>true</code>, then the channel configuration will be applied to all tracks */
    private boolean applyToAll;
    /**
     * Bound below to the Escape key through the Cancel button's input and action maps.
     */
    private Action escapeAction = new DialogCloseAction(this);

    public InputDeviceDialog(Mixer.Info[] mixerInfo, Mixer.Info currMixer,
            int channelMode) {
        // The dialog is owned by the application frame held in AppContext.
        super(AppContext.frame);
        GridBagLayout layout;
        GridBagConstraints constraints;
        JPanel panel;
        GridBagLayout panelLayout;
        GridBagConstraints panelConstraints;
        JPanel spacer;
        setTitle("Input Device");

        /* Get device names */
        String[] nameList = new String[mixerInfo.length];
        // Names keep the order of mixerInfo, so list row t stands for mixerInfo[t] and
        // getSelectedIndex can be used to index the caller's array.
        for (int t = 0; t < nameList.length; t++)
            nameList[t] = mixerInfo[t].getName();

        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        getContentPane().setLayout(layout);
        deviceList = new JList(nameList);
        deviceList.setBorder(BorderFactory.createLoweredBevelBorder());
        deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deviceList.setToolTipText("Select input device");
        constraints.gridx = 0;
        constraints.gridy = 0;
        // The list cell fills both directions and takes all spare space (weights 1.0), with a 5
        // pixel gap on the left, top and bottom; its right edge gets its gap from the panel.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets.left = 5;
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        layout.setConstraints(deviceList, constraints);
        getContentPane().add(deviceList);
        panel = new JPanel();
        panelLayout = new GridBagLayout();
        panelConstraints = new GridBagConstraints();
        panel.setLayout(panelLayout);
        okButton = new JButton("OK");
        okButton.setFont(Fonts.getDefaultFont());
        okButton.addActionListener(this);
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelConstraints.anchor = GridBagConstraints.NORTH;
        panelConstraints.weightx = 1.0;
        panelLayout.setConstraints(okButton, panelConstraints);
        panel.add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.setFont(Fonts.getDefaultFont());
        cancelButton.addActionListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus,
        // not only when Cancel has it.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        cancelButton.getActionMap().put("pressed ESCAPE", escapeAction);
        panelConstraints.gridy = 1;
        panelConstraints.insets.top = 5;
        panelLayout.setConstraints(cancelButton, panelConstraints);
        panel.add(cancelButton);
        // The spacer row gets weighty 1.0, so it absorbs extra height, keeping OK and Cancel at
        // the top and the channel controls at the bottom.
        spacer = new JPanel();
        panelConstraints.gridy = 2;
        panelConstraints.weighty = 1.0;
        panelConstraints.fill = GridBagConstraints.BOTH;
        panelLayout.setConstraints(spacer, panelConstraints);
        panel.add(spacer);
        stereoButton = new JRadioButton("Stereo");
        stereoButton.setFont(Fonts.getDefaultFont());
        stereoButton.addActionListener(this);
        stereoButton.setToolTipText("Click to record from both channels");
        panelConstraints.gridy = 3;
        // panelConstraints is reused, so weighty and fill must be reset here; otherwise each radio
        // row would also claim spare height from the spacer.
        panelConstraints.weighty = 0;
        panelConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelConstraints.anchor = GridBagConstraints.SOUTH;
        panelLayout.setConstraints(stereoButton, panelConstraints);
        panel.add(stereoButton);
        leftButton = new JRadioButton("Left");
        leftButton.setFont(Fonts.getDefaultFont());
        leftButton.addActionListener(this);
        leftButton.setToolTipText("Click to record from left channel only");
        panelConstraints.gridy = 4;
        panelLayout.setConstraints(leftButton, panelConstraints);
        panel.add(leftButton);
        rightButton = new JRadioButton("Right");
        rightButton.setFont(Fonts.getDefaultFont());
        rightButton.addActionListener(this);
        rightButton.setToolTipText("Click to record from right channel only");
        panelConstraints.gridy = 5;
        panelLayout.setConstraints(rightButton, panelConstraints);
        panel.add(rightButton);
        allTracksBox = new JCheckBox("All tracks");
        allTracksBox.setFont(Fonts.getDefaultFont());
        allTracksBox.setSelected(false);
        allTracksBox.setVisible(true);
        allTracksBox.setToolTipText("Click to apply changes to all tracks");
        panelConstraints.gridy = 6;
        panelLayout.setConstraints(allTracksBox, panelConstraints);
        panel.add(allTracksBox);
        // The reused constraints still carry fill BOTH, weighty 1.0 and the list's left, top and
        // bottom insets; weightx 0 leaves all extra width to the list.
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 0;
        constraints.gridx = 1;
        layout.setConstraints(panel, constraints);
        getContentPane().add(panel);
        setFocusTraversalPolicy(new InputDeviceFocusPolicy(this, (byte) 0));

        confirmed = false;
        // Defaults to 0 even when no row ends up selected, so getSelectedIndex returns 0 until OK
        // or Cancel reads the list.
        selectedIndex = 0;
        applyToAll = false;

        // When currMixer is null or not in the array, the list shows no selection and OK will ask
        // the user to pick a row.
        if (currMixer != null) {
            for (int t = 0; t < mixerInfo.length; t++)
                if (mixerInfo[t] == currMixer) {
                    deviceList.setSelectedIndex(t);
                    selectedIndex = t;
                    break;
                }
        }

        // A value outside 0 to 2 leaves all three radio buttons unselected; channelMode then keeps
        // that value through actionPerformed, since none of its branches match.
        this.channelMode = channelMode;
        if (this.channelMode == 0) {
            stereoButton.setSelected(true);
            leftButton.setSelected(false);
            rightButton.setSelected(false);
        } else if (this.channelMode == 1) {
            stereoButton.setSelected(false);
            leftButton.setSelected(true);
            rightButton.setSelected(false);
        } else if (this.channelMode == 2) {
            stereoButton.setSelected(false);
            leftButton.setSelected(false);
            rightButton.setSelected(true);
        }
        pack();
    }

    /** Returns <code>true</code> if the user confirmed the device */
    public final boolean isConfirmed() {
        return confirmed;
    }

    /** Sets whether the user confirmed the device */
    final void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /** Returns the index of the selected input device */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /** Returns the channel configuration */
    public final int getChannelMode() {
        return channelMode;
    }

    /** Returns <code>true</code> if changes should be applied to all tracks */
    public final boolean isApplyToAll() {
        return applyToAll;
    }

    /** Called when the user presses a button */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Cancel still stores the current list selection (which can be -1), check box and channel
        // state, but confirmed stays false, so callers should test isConfirmed before using the
        // other getters.
        if (e.getSource() == cancelButton) {
            confirmed = false;
            selectedIndex = deviceList.getSelectedIndex();
            applyToAll = allTracksBox.isSelected();
            if (stereoButton.isSelected())
                channelMode = 0;
            else if (leftButton.isSelected())
                channelMode = 1;
            else if (rightButton.isSelected())
                channelMode = 2;
            dispose();
        } else if (e.getSource() == okButton) {
            selectedIndex = deviceList.getSelectedIndex();
            // -1 means no row is selected; the dialog stays open and confirmed is left unchanged.
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(this, "Please make a selection",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            confirmed = true;
            applyToAll = allTracksBox.isSelected();
            if (stereoButton.isSelected())
                channelMode = 0;
            else if (leftButton.isSelected())
                channelMode = 1;
            else if (rightButton.isSelected())
                channelMode = 2;
            dispose();
        } else if (e.getSource() == stereoButton) {
            // A JRadioButton outside a group toggles off when clicked again, so setSelected(true)
            // puts the clicked button back on; for example, clicking Stereo while Stereo is
            // already on leaves it on.
            stereoButton.setSelected(true);
            leftButton.setSelected(false);
            rightButton.setSelected(false);
        } else if (e.getSource() == leftButton) {
            stereoButton.setSelected(false);
            leftButton.setSelected(true);
            rightButton.setSelected(false);
        } else if (e.getSource() == rightButton) {
            stereoButton.setSelected(false);
            leftButton.setSelected(false);
            rightButton.setSelected(true);
        }
    }
}
