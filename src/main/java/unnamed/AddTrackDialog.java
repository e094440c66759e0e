/*
 * Builds a dialog that collects settings for a new track: title, instrument, MIDI channel, initial
 * volume and pan. When getTitleOnly is true, every control but the title field and the buttons is
 * hidden, though all of them are still created. The constructor lays out three panels with
 * GridBagLayout and fills the instrument list from the default synthesizer, adding a final
 * "Percussion" entry. actionPerformed keeps the channel and instrument selections in step around
 * channel index 9, and OK or Cancel set confirmed and dispose the window. AddTrackFocusPolicy
 * reads the package-private component fields to order keyboard focus.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

public final class AddTrackDialog
  extends JDialog
  implements ActionListener, FocusListener {

    /**
     * Package-private so AddTrackFocusPolicy can route focus between these components directly.
     */
    JTextField titleField;

    JComboBox  instrumentBox;
    JComboBox  channelBox;

    JSpinner   volumeSpinner;
    JSpinner   panSpinner;

    JButton okButton;
    JButton cancelButton;

    /**
     * Set true only by the OK button in actionPerformed; the constructor and the Cancel button set
     * it false.
     */
    boolean confirmed;

    /**
     * Display names behind instrumentBox, with "Percussion" as the last entry. It is null when the
     * synthesizer could not be obtained, and getInstrument, setChannel and the channel handler
     * test for that before indexing.
     */
    private String[] instrumentNames;

    public AddTrackDialog(boolean getTitleOnly) {
        super(AppContext.frame);

        // Bound to the Escape key on the cancel button further down.
        AddTrackCancelAction cancelAction = new AddTrackCancelAction(this);

        setTitle("Add Track");
        if (getTitleOnly) {
            setTitle("Track Title");
        }

        // Outer grid: the title/instrument panel sits at (0,0), the channel/volume/pan panel at
        // (0,1) and the button panel at (1,0).
        GridBagLayout adLayout = new GridBagLayout();
        GridBagConstraints adCpan = new GridBagConstraints();

        getContentPane().setLayout(adLayout);

        // Create the first panel
        JPanel adPanel = new JPanel();
        GridBagLayout adPanLayout = new GridBagLayout();
        GridBagConstraints adPcon = new GridBagConstraints();
        adPanel.setLayout(adPanLayout);

        // Add the title area
        JLabel adTitleLabel = new JLabel("Title:");
        adTitleLabel.setFont(Fonts.getDefaultFont());
        // One constraints object is reused for every component in this panel. setConstraints
        // stores a copy, so each later field change affects only components added after it. Values
        // not reset, such as fill and anchor, carry over.
        adPcon.gridx = 0;
        adPcon.gridy = 0;
        adPcon.fill = GridBagConstraints.HORIZONTAL;
        adPcon.anchor = GridBagConstraints.NORTHWEST;
        adPanLayout.setConstraints(adTitleLabel, adPcon);
        adPanel.add(adTitleLabel);

        titleField = new JTextField(20);
        titleField.setToolTipText("Enter track title");
        adPcon.gridx = 1;
        adPcon.weightx = 1.00;
        adPcon.insets.left = 5;
        adPanLayout.setConstraints(titleField, adPcon);
        adPanel.add(titleField);

        // Set up the instrument area
        JLabel adInstrumentLabel = new JLabel("Instrument:");
        adInstrumentLabel.setFont(Fonts.getDefaultFont());
        if (getTitleOnly) {
            adInstrumentLabel.setVisible(false);
        }
        adPcon.gridx = 0;
        adPcon.gridy = 1;
        adPcon.weightx = 0.00;
        adPcon.insets.left = 0;
        adPcon.insets.top = 5;
        adPanLayout.setConstraints(adInstrumentLabel, adPcon);
        adPanel.add(adInstrumentLabel);

        // Create the instrument box
        try {
            Instrument[] instr = MidiSystem.getSynthesizer()
                .getAvailableInstruments();
            // At most 128 instruments are listed, so combo indexes match program numbers 0..127,
            // and one extra slot holds "Percussion". For example, 235 available instruments give
            // 129 entries with Percussion at index 128, while 10 give 11 entries with Percussion
            // at index 10.
            int numInst = Math.min(instr.length, 128);
            instrumentNames = new String[numInst + 1];
            for (int i = 0; i < instrumentNames.length - 1; i++) {
                instrumentNames[i] = instr[i].getName();
            }
            instrumentNames[instrumentNames.length - 1] = "Percussion";
            instrumentBox = new JComboBox(instrumentNames);

        } catch (MidiUnavailableException exception) {
            instrumentBox = new JComboBox();
            instrumentBox.setEnabled(false);
            instrumentNames = null;
            JOptionPane.showMessageDialog(AppContext.frame,
                "Cannot obtain the MIDI Instruments",
                "Error", JOptionPane.ERROR_MESSAGE);
        }
        instrumentBox.addActionListener(this);
        instrumentBox.setToolTipText("Select first track instrument");
        if (getTitleOnly) {
            instrumentBox.setVisible(false);
        }
        adPcon.gridx = 1;
        adPcon.weightx = 1.00;
        adPcon.insets.left = 5;
        adPanLayout.setConstraints(instrumentBox, adPcon);
        adPanel.add(instrumentBox);

        // Add the panel to the container
        adCpan.gridx = 0;
        adCpan.gridy = 0;
        adCpan.weightx = 1.00;
        adCpan.weighty = 1.00;
        adCpan.anchor = GridBagConstraints.NORTHWEST;
        adCpan.fill = GridBagConstraints.HORIZONTAL;
        adCpan.insets.top = 5;
        adCpan.insets.left = 5;
        adLayout.setConstraints(adPanel, adCpan);
        getContentPane().add(adPanel);

        // Create the second panel
        JPanel adPanel2 = new JPanel();
        GridBagLayout adPanLayout2 = new GridBagLayout();
        GridBagConstraints adPan2con = new GridBagConstraints();
        adPanel2.setLayout(adPanLayout2);

        // Set up the channel area
        JLabel adChannelLabel = new JLabel("Channel:");
        adChannelLabel.setFont(Fonts.getDefaultFont());
        if (getTitleOnly) {
            adChannelLabel.setVisible(false);
        }
        adPan2con.gridx = 0;
        adPan2con.gridy = 0;
        adPan2con.weighty = 1.00;
        adPan2con.fill = GridBagConstraints.HORIZONTAL;
        adPan2con.anchor = GridBagConstraints.NORTHWEST;
        adPanLayout2.setConstraints(adChannelLabel, adPan2con);
        adPanel2.add(adChannelLabel);

        // Create the channel box
        channelBox = new JComboBox(ChannelNames.channels);
        channelBox.addActionListener(this);
        channelBox.setToolTipText(
            "Select channel to which track events will be sent");
        if (getTitleOnly) {
            channelBox.setVisible(false);
        }
        adPan2con.gridx = 1;
        adPan2con.weightx = 1.00;
        adPan2con.insets.left = 5;
        adPanLayout2.setConstraints(channelBox, adPan2con);
        adPanel2.add(channelBox);

        // Set up the volume area
        JLabel adVolumeLabel = new JLabel("Volume:");
        adVolumeLabel.setFont(Fonts.getDefaultFont());
        if (getTitleOnly) {
            adVolumeLabel.setVisible(false);
        }
        adPan2con.gridx = 2;
        adPan2con.weightx = 0.00;
        adPan2con.insets.left = 10;
        adPanLayout2.setConstraints(adVolumeLabel, adPan2con);
        adPanel2.add(adVolumeLabel);

        // Create the volume spinner
        volumeSpinner = new JSpinner(new SpinnerNumberModel(127, 0, 127, 1));
        volumeSpinner.setToolTipText("Change initial track volume");
        if (getTitleOnly) {
            volumeSpinner.setVisible(false);
        }
        adPan2con.gridx = 3;
        adPan2con.weightx = 1.00;
        adPan2con.insets.left = 5;
        adPanLayout2.setConstraints(volumeSpinner, adPan2con);
        adPanel2.add(volumeSpinner);

        // Set up the pan area
        JLabel adPanLabel = new JLabel("Pan:");
        adPanLabel.setFont(Fonts.getDefaultFont());
        if (getTitleOnly) {
            adPanLabel.setVisible(false);
        }
        adPan2con.gridx = 2;
        adPan2con.gridy = 1;
        adPan2con.weightx = 0.00;
        adPan2con.insets.left = 10;
        adPan2con.insets.top = 5;
        adPanLayout2.setConstraints(adPanLabel, adPan2con);
        adPanel2.add(adPanLabel);

        // Create the pan spinner
        panSpinner = new JSpinner(new SpinnerNumberModel(64, 0, 127, 1));
        panSpinner.setToolTipText("Change initial track pan");
        if (getTitleOnly) {
            panSpinner.setVisible(false);
        }
        adPan2con.gridx = 3;
        adPan2con.weightx = 1.00;
        adPan2con.insets.left = 5;
        adPanLayout2.setConstraints(panSpinner, adPan2con);
        adPanel2.add(panSpinner);

        // Add the panel to the container
        adCpan.gridy = 1;
        adCpan.weighty = 1.00;
        adCpan.insets.top = 15;
        adCpan.insets.bottom = 5;
        adLayout.setConstraints(adPanel2, adCpan);
        getContentPane().add(adPanel2);

        // Create the third panel
        JPanel adPanel3 = new JPanel();
        GridBagLayout adPanLayout3 = new GridBagLayout();
        GridBagConstraints adPan3con = new GridBagConstraints();
        adPanel3.setLayout(adPanLayout3);

        // Create the OK button
        okButton = new JButton("OK");
        okButton.setFont(Fonts.getDefaultFont());
        okButton.addActionListener(this);
        adPan3con.gridx = 0;
        adPan3con.gridy = 0;
        adPan3con.weightx = 1.00;
        adPan3con.weighty = 1.00;
        adPan3con.anchor = GridBagConstraints.NORTHWEST;
        adPan3con.fill = GridBagConstraints.HORIZONTAL;
        adPanLayout3.setConstraints(okButton, adPan3con);
        adPanel3.add(okButton);

        // Create the Cancel button
        cancelButton = new JButton("Cancel");
        cancelButton.setFont(Fonts.getDefaultFont());
        cancelButton.addActionListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire cancelAction wherever focus is inside the
        // dialog, not only when the cancel button has it.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);
        adPan3con.gridy = 1;
        adPan3con.insets.top = 5;
        adPanLayout3.setConstraints(cancelButton, adPan3con);
        adPanel3.add(cancelButton);

        // Add the panel to the container
        adCpan.gridx = 1;
        adCpan.gridy = 0;
        adCpan.weightx = 0.00;
        adCpan.insets.right = 5;
        adCpan.insets.top = 5;
        adLayout.setConstraints(adPanel3, adCpan);
        getContentPane().add(adPanel3);

        // Set the focus traversal policy
        setFocusTraversalPolicy(new AddTrackFocusPolicy(this));

        // Reset the values
        confirmed = false;

        // Pack the dialog
        pack();
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    // Accessors for the panel
    public final int getChannel() {
        // The returned index is the channel number 0..15, as laid out in ChannelNames.channels.
        return channelBox.getSelectedIndex();
    }

    /**
     * Out-of-range channels fall back to 0. Index 9 also forces the Percussion entry and locks the
     * instrument box; any other channel leaves the instrument selection as it is.
     */
    public final void setChannel(int channel) {
        if (channel < 0 || channel > 15) {
            channel = 0;
        }
        channelBox.setSelectedIndex(channel);
        if (channel == 9 && instrumentNames != null) {
            instrumentBox.setSelectedIndex(instrumentNames.length - 1);
            instrumentBox.setEnabled(false);
        }
    }

    /**
     * Returns the combo index as the instrument number, mapping the Percussion entry to 0, and
     * returns 0 when no instruments were loaded. For example, with 129 entries index 128 returns 0
     * and index 40 returns 40.
     */
    public final int getInstrument() {
        if (instrumentNames == null) {
            return 0;
        }
        int instr = instrumentBox.getSelectedIndex();

        if (instr == instrumentNames.length - 1) {
            instr = 0;
        }
        return instr;
    }

    /**
     * The spinner models were built from int values, so getValue yields an Integer.
     */
    public final int getVolume() {
        return ((Integer) volumeSpinner.getValue()).intValue();
    }

    public final int getPan() {
        return ((Integer) panSpinner.getValue()).intValue();
    }

    public final String getTrackTitle() {
        return titleField.getText();
    }

    public final void setTrackTitle(String title) {
        titleField.setText(title);
    }

    //
    // ActionListener interface
    //
    public final void actionPerformed(ActionEvent event) {
        // OK and Cancel both dispose the dialog; only OK leaves confirmed true.
        if (event.getSource() == okButton) {
            confirmed = true;
            dispose();
        } else
        if (event.getSource() == cancelButton) {
            confirmed = false;
            dispose();
        } else
        if (event.getSource() == channelBox) {
            if (instrumentNames != null) {
                if (channelBox.getSelectedIndex() == 9) {
                    instrumentBox.setSelectedIndex(instrumentNames.length - 1);
                    instrumentBox.setEnabled(false);
                } else
                if (instrumentBox.getSelectedIndex() ==
                    instrumentNames.length - 1) {
                    instrumentBox.setSelectedIndex(0);
                    instrumentBox.setEnabled(true);
                }
            }
        } else
        if (event.getSource() == instrumentBox) {
            if (instrumentBox.getSelectedIndex() == instrumentNames.length - 1) {
                channelBox.setSelectedIndex(9);
                instrumentBox.setEnabled(false);
            }
        }
    }

    //
    // FocusListener interface
    //
    public final void focusLost(FocusEvent evt) {}

    public final void focusGained(FocusEvent evt) {}
}
