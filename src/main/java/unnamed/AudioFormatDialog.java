/*
 * Lets the user choose a sample rate and a bit depth and turns the choice into a PCM AudioFormat.
 * The constructor lays out the controls, normalises the incoming format and preselects the
 * matching rate and depth. actionPerformed keeps the four depth buttons to a single selection and,
 * on OK, builds the result. Callers read getFormat and isConfirmed once the dialog is disposed.
 * Until OK is pressed, getFormat returns the normalised input format and isConfirmed is false.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public final class AudioFormatDialog extends JDialog implements ActionListener {

    /**
     * Holds the normalised input format from the constructor until OK replaces it with the chosen
     * two-channel format.
     */
    private AudioFormat format;
    private JComboBox sampleRateBox;
    private JRadioButton eightBitButton;
    private JRadioButton sixteenBitButton;
    private JRadioButton twentyFourBitButton;
    private JRadioButton thirtyTwoBitButton;
    /**
     * Set true only by the OK branch; the constructor and the Cancel button set it false.
     */
    boolean confirmed;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * When enableAll is false the rate box and the depth buttons are disabled, so they only show
     * the current choice; OK still builds a format from what they show.
     */
    public AudioFormatDialog(AudioFormat format, boolean enableAll) {
        super(AppContext.frame);
        CancelKeyAction cancelAction   = new CancelKeyAction(this);

        setTitle("Audio Format");
        JPanel panel1, panel2;
        panel1 = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        panel1.setLayout(gb);
        JLabel label = new JLabel("Sample rate:");
        label.setFont(Fonts.getDefaultFont());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.left = 5;
        gbc.insets.top = 5;
        gb.setConstraints(label, gbc);
        panel1.add(label);
        Vector sampleRateList = new Vector(0);
        // The labels are listed in reverse, so combo index i stands for
        // SampleRates.rates[rates.length - 1 - i]. Both the preselection below and actionPerformed
        // rely on this mapping.
        for (int i = SampleRates.labels.length -1; i >= 0; i--) {
            sampleRateList.add(SampleRates.labels[i]);
        }
        sampleRateBox = new JComboBox(sampleRateList);
        sampleRateBox.setFont(Fonts.getDefaultFont());
        sampleRateBox.setEnabled(enableAll);
        sampleRateBox.setToolTipText("Select sample rate");
        gbc.gridy = 1;
        gbc.insets.top = 5;
        gb.setConstraints(sampleRateBox, gbc);
        panel1.add(sampleRateBox);
        int i;
        // Walks the rates table from its end to find the combo index of the incoming sample rate.
        // The float comparison is exact, so a rate that is not listed leaves i equal to
        // rates.length.
        for (i = 0; i < SampleRates.rates.length;i++) {
            if (format.getSampleRate() == SampleRates.rates[SampleRates.
                rates.length -1 -i]) {
                break;
            }
        }
        // When i is not a valid combo index, for example because no rate matched, the fixed index
        // 8 is selected.
        if (i < sampleRateBox.getItemCount()) {
            sampleRateBox.setSelectedIndex(i);
        } else {
            sampleRateBox.setSelectedIndex(8);
        }
        label = new JLabel("Bit rate:");
        label.setFont(Fonts.getDefaultFont());
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets.left = 20;
        gb.setConstraints(label, gbc);
        panel1.add(label);
        JPanel panel3 = new JPanel();
        panel3.setLayout(new BoxLayout(panel3, BoxLayout.Y_AXIS));
        eightBitButton = new JRadioButton("8-bit");
        eightBitButton.setFont(Fonts.getDefaultFont());
        eightBitButton.addActionListener(this);
        eightBitButton.setEnabled(enableAll);
        eightBitButton.setToolTipText("Select bit rate of 8 bits");
        panel3.add(eightBitButton);
        sixteenBitButton = new JRadioButton("16-bit");
        sixteenBitButton.setFont(Fonts.getDefaultFont());
        sixteenBitButton.addActionListener(this);
        sixteenBitButton.setEnabled(enableAll);
        sixteenBitButton.setToolTipText("Select bit rate of 16 bits");
        panel3.add(sixteenBitButton);
        twentyFourBitButton = new JRadioButton("24-bit");
        twentyFourBitButton.setFont(Fonts.getDefaultFont());
        twentyFourBitButton.addActionListener(this);
        twentyFourBitButton.setEnabled(enableAll);
        twentyFourBitButton.setToolTipText("Select bit rate of 24 bits");
        panel3.add(twentyFourBitButton);
        thirtyTwoBitButton = new JRadioButton("32-bit");
        thirtyTwoBitButton.setFont(Fonts.getDefaultFont());
        thirtyTwoBitButton.addActionListener(this);
        thirtyTwoBitButton.setEnabled(enableAll);
        thirtyTwoBitButton.setToolTipText("Select bit rate of 32 bits");
        panel3.add(thirtyTwoBitButton);
        gbc.gridy = 1;
        gb.setConstraints(panel3, gbc);
        panel1.add(panel3);
        panel2 = new JPanel();
        GridBagLayout gb2 = new GridBagLayout();
        GridBagConstraints gbc2 = new GridBagConstraints();
        panel2.setLayout(gb2);
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setFont(Fonts.getDefaultFont());
        gbc2.gridy = 0;
        gbc2.gridx = 0;
        gbc2.insets.right = 5;
        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
        gbc2.weightx = 1.0;
        gbc2.weighty = 0.0;
        gbc2.anchor = GridBagConstraints.NORTHEAST;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gb2.setConstraints(okButton, gbc2);
        panel2.add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(Fonts.getDefaultFont());
        // Escape pressed anywhere in the dialog window fires cancelAction through the Cancel
        // button's input map, even when the button does not have focus.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),"pressed ESCAPE");
        cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);
        gbc2.gridy = 1;
        gb2.setConstraints(cancelButton, gbc2);
        panel2.add(cancelButton);
        // The filler panel takes the extra vertical weight, so OK and Cancel stay at the top of
        // the button column.
        JPanel emptyPanel = new JPanel();
        gbc2.gridy = 2;
        gbc2.weighty = 2.0;
        gbc2.fill = GridBagConstraints.BOTH;
        gb2.setConstraints(emptyPanel, gbc2);
        panel2.add(emptyPanel);
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
        getContentPane().add(panel1);
        getContentPane().add(panel2);
        // Normalises the input format. 8-bit becomes unsigned, 32-bit becomes float and other
        // sizes are signed. Frame size is bytes per sample times channels; for example, 24-bit
        // stereo gives 3 * 2 = 6. For 8-bit and for any unlisted size, frameSize stays at one byte
        // per channel.
        AudioFormat.Encoding enc = AudioFormat.Encoding.PCM_SIGNED;
        int frameSize = format.getChannels();
        if (format.getSampleSizeInBits() == 8) {
            enc = AudioFormat.Encoding.PCM_UNSIGNED;
        } else if (format.getSampleSizeInBits() == 16) {
            frameSize = 2 * format.getChannels();
        } else if (format.getSampleSizeInBits() == 24) {
            frameSize = 3 * format.getChannels();
        } else if (format.getSampleSizeInBits() == 32) {
            enc = AudioFormat.Encoding.PCM_FLOAT;
            frameSize = 4 * format.getChannels();
        }
        // The frame rate equals the sample rate, and the data is little-endian (bigEndian false).
        this.format = new AudioFormat(enc,format.getSampleRate(),format.getSampleSizeInBits(),format.getChannels(),frameSize,format.getSampleRate(),false);
        if (this.format.getSampleSizeInBits() == 8) {
            eightBitButton.setSelected(true);
            sixteenBitButton.setSelected(false);
            twentyFourBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(false);
        } else if (this.format.getSampleSizeInBits() == 16) {
            eightBitButton.setSelected(false);
            sixteenBitButton.setSelected(true);
            twentyFourBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(false);
        } else if (this.format.getSampleSizeInBits() == 24) {
            eightBitButton.setSelected(false);
            sixteenBitButton.setSelected(false);
            twentyFourBitButton.setSelected(true);
            thirtyTwoBitButton.setSelected(false);
        } else if (this.format.getSampleSizeInBits() == 32) {
            eightBitButton.setSelected(false);
            sixteenBitButton.setSelected(false);
            twentyFourBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(true);
        } else {
            eightBitButton.setSelected(false);
            sixteenBitButton.setSelected(true);
            twentyFourBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(false);
        }
        confirmed = false;
        pack();
    }

    public final AudioFormat getFormat() {
        return format;
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // Maps the combo index back into the rates table; for example, index 0 picks the last
            // entry of SampleRates.rates.
            float sampleRate = SampleRates.rates[SampleRates.rates.length -1 -sampleRateBox.getSelectedIndex()];
            // If no depth button is selected, the result stays at 16. The buttons share no
            // ButtonGroup, so clicking the selected one can leave none selected.
            int sampleSizeInBits = 16;
            if (eightBitButton.isSelected()) {
                sampleSizeInBits = 8;
            } else if (sixteenBitButton.isSelected()) {
                sampleSizeInBits = 16;
            } else if (twentyFourBitButton.isSelected()) {
                sampleSizeInBits = 24;
            } else if (thirtyTwoBitButton.isSelected()) {
                sampleSizeInBits = 32;
            }
            AudioFormat.Encoding enc = AudioFormat.Encoding.PCM_SIGNED;
            // The result always has two channels, so frameSize is twice the bytes per sample: 8
            // gives 2, 16 gives 4, 24 gives 6 and 32-bit float gives 8. The incoming channel count
            // is not used here.
            int frameSize = 2;
            if (sampleSizeInBits == 8) {
                enc = AudioFormat.Encoding.PCM_UNSIGNED;
            } else if (sampleSizeInBits == 16) {
                frameSize = 4;
            } else if (sampleSizeInBits == 24) {
                frameSize = 6;
            } else {
                enc = AudioFormat.Encoding.PCM_FLOAT;
                frameSize = 8;
            }
            format = new AudioFormat(enc,sampleRate,sampleSizeInBits,2,frameSize,sampleRate,false);
            confirmed = true;
            dispose();
        } else if (e.getSource() == cancelButton) {
            confirmed = false;
            dispose();
        } else if (e.getSource() == eightBitButton) {
            sixteenBitButton.setSelected(false);
            twentyFourBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(false);
        } else if (e.getSource() == sixteenBitButton) {
            eightBitButton.setSelected(false);
            twentyFourBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(false);
        } else if (e.getSource() == twentyFourBitButton) {
            eightBitButton.setSelected(false);
            sixteenBitButton.setSelected(false);
            thirtyTwoBitButton.setSelected(false);
        } else if (e.getSource() == thirtyTwoBitButton) {
            eightBitButton.setSelected(false);
            sixteenBitButton.setSelected(false);
            twentyFourBitButton.setSelected(false);
        }
    }
}
