/*
 * Edits one SideChainCompressor through a Swing dialog with sliders for ratio, threshold, attack,
 * release and output gain, text fields for all of these but ratio, a control-track combo, a bypass
 * box and a preset panel. Moving a slider goes through stateChanged, which copies the value into
 * its field and writes it to the compressor at once. Enter in a field goes to actionPerformed, and
 * leaving a control goes to focusLost; both validate input and add an undo entry before writing.
 * refresh copies the compressor back into every control, and loadPreset reads a serialized preset
 * file and then calls it.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog responsible for the Compressor module's controls
 *
 */
public final class CompressorFrame extends BaseDialog implements Refreshable,
        ActionListener, FocusListener, ChangeListener {

    /**
     * Runs 0..180 with 90 meaning 1:1; below 90 is compression and above is expansion, each step
     * of 10 being one ratio unit, so 50 means 5:1 and 130 means 1:5.
     */
    private JSlider ratioSlider;
    /**
     * Threshold in whole VU units, -50..0.
     */
    private JSlider thresholdSlider;
    /**
     * Attack in hundredths of a millisecond, 0..2000, so a value of 1250 is 12.5 ms.
     */
    private JSlider attackSlider;
    /**
     * Release in whole milliseconds, 0..5000, one to one with its field.
     */
    private JSlider releaseSlider;
    /**
     * Output gain in tenths of a dB, -200..200, so 35 means 3.5 dB.
     */
    private JSlider gainSlider;
    /**
     * Disabled, so it only displays the ratio; the ratio changes only through the slider.
     */
    private JTextField ratioField;
    private JTextField thresholdField;
    private JTextField attackField;
    private JTextField releaseField;
    private JTextField gainField;
    /**
     * Its text switches between plain, compress and expand wording in stateChanged as the ratio
     * slider crosses 90.
     */
    private JLabel ratioLabel;
    private JCheckBox bypassBox;
    /**
     * Only the selected index is used: it goes to setControlTrack, and refresh selects it from
     * getControlTrack.
     */
    private JComboBox trackBox;
    private ButtonPanel closeButton;
    private PresetPanel presetPanel;

    /**
     * Edited in place: every handler writes to this object and refresh reads from it.
     */
    private SideChainCompressor compressor;
    private ChangeCallback editListener;
    /**
     * Notified through onClose each time the title is committed, by Enter or by focus loss.
     */
    private CloseCallback afterEditListener;

    /**
     * Raised in focusLost just before a validation error dialog and lowered at the start of every
     * focusLost; while raised, the close, save, delete, preset-combo and track-box actions return
     * without acting.
     */
    private boolean suppressEvents;
    // Slider value when the slider gained focus, used to record undo state
    private int savedValue;

    /**
     * The CompressorFrame constructor
     *
     * @param compressor    A reference to the Compressor passed to the
     *                      frame
     * @param trackFileName The track file name shown in the preset panel
     * @param editListener  Not used
     * @param afterEditListener A callback notified after the title is edited
     * @param tracks        The track names
     * @param usePreset     Whether to load the selected preset instead of
     *                      showing the compressor's current settings
     */
    public CompressorFrame(SideChainCompressor compressor, String trackFileName,
            ChangeCallback editListener, CloseCallback afterEditListener,
            String[] tracks, boolean usePreset) {
        super(AppContext.frame, compressor);
        CloseDialogAction closeAction;

        closeAction = new CloseDialogAction(this);

        setTitle("Side Chained Compressor");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // The content pane is a grid: preset panel at (0,0), close button at (1,0), control-track
        // row at (0,1), bypass column at (1,1) and slider panel at (0,2). The single gbc object is
        // reused, so each placement inherits every constraint not reset before it, insets
        // included.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        getContentPane().setLayout(gbl);

        // Title field, save, delete and preset combo all report to this dialog's actionPerformed;
        // the title field also reports focus loss, so an edit is committed even without Enter.
        presetPanel = new PresetPanel(trackFileName, compressor);
        presetPanel.getTitleField().addActionListener(this);
        presetPanel.getTitleField().addFocusListener(this);
        presetPanel.getSaveButton().addActionListener(this);
        presetPanel.getDeleteButton().addActionListener(this);
        presetPanel.getPresetCombo().addActionListener(this);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbl.setConstraints(presetPanel, gbc);
        getContentPane().add(presetPanel);

        // Inner grid holding the control-track label and combo; the combo gets all extra width and
        // a 30-pixel left gap.
        JPanel p = new JPanel();
        GridBagLayout interGBL = new GridBagLayout();
        GridBagConstraints interGBC = new GridBagConstraints();
        p.setLayout(interGBL);

        JLabel lab = new JLabel("Control track:");
        lab.setFont(Fonts.getDefaultFont());
        interGBC.gridx = 0;
        interGBC.gridy = 0;
        interGBC.weightx = 0.0;
        interGBC.weighty = 1.0;
        interGBC.anchor = GridBagConstraints.NORTHWEST;
        interGBC.fill = GridBagConstraints.HORIZONTAL;
        interGBL.setConstraints(lab, interGBC);
        p.add(lab);

        trackBox = new JComboBox(tracks);
        trackBox.setToolTipText("Select track to which compressor should react");
        trackBox.addActionListener(this);
        interGBC.gridx = 1;
        interGBC.weightx = 1.0;
        interGBC.insets.left = 30;
        interGBL.setConstraints(trackBox, interGBC);
        p.add(trackBox);

        gbc.gridy = 1;
        gbl.setConstraints(p, gbc);
        getContentPane().add(p);

        closeButton = new ButtonPanel();
        closeButton.getCloseButton().addActionListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is in the dialog; it runs
        // closeAction through the action map, not this class's actionPerformed.
        closeButton.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        closeButton.getCloseButton().getActionMap().put("pressed ESCAPE", closeAction);
        // Fill BOTH, the NORTHWEST anchor and left inset 5 carry over from the preset panel's
        // placement; only position, weights and some insets change here.
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets.bottom = 0;
        gbc.insets.right = 5;
        gbc.insets.top = 5;
        gbl.setConstraints(closeButton, gbc);
        getContentPane().add(closeButton);

        // Slider panel: one row per parameter, with label in column 0, field in column 1 and
        // slider in column 2; only the slider column has weightx 1, so it absorbs extra width.
        JPanel p2 = new JPanel();
        GridBagLayout gbl2 = new GridBagLayout();
        GridBagConstraints gbc2 = new GridBagConstraints();
        p2.setLayout(gbl2);

        ratioLabel = new JLabel("Ratio (compress):");
        ratioLabel.setFont(Fonts.getDefaultFont());
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.weightx = 0.0;
        gbc2.weighty = 1.0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        gbl2.setConstraints(ratioLabel, gbc2);
        p2.add(ratioLabel);

        ratioField = new JTextField(8);
        // Matches the slider's starting 90; refresh changes it only if the stored ratio moves the
        // slider, because setValue to the current value fires no change event.
        ratioField.setText("1.0:1.0");
        ratioField.setEnabled(false);
        ratioField.setToolTipText("Enter compression / expansion ratio");
        gbc2.gridx = 1;
        gbc2.insets.left = 5;
        gbl2.setConstraints(ratioField, gbc2);
        p2.add(ratioField);

        // Keys are slider units and the strings are what the user sees: 0 shows 10:1, 90 shows 1:1
        // and 180 shows 1:10, matching the arithmetic in stateChanged.
        Hashtable labels = new Hashtable();
        labels.put(new Integer(0), new PresetTickLabel(this, "10:1"));
        labels.put(new Integer(50), new PresetTickLabel(this, "5:1"));
        labels.put(new Integer(90), new PresetTickLabel(this, "1:1"));
        labels.put(new Integer(130), new PresetTickLabel(this, "1:5"));
        labels.put(new Integer(180), new PresetTickLabel(this, "1:10"));

        // Starts at 90, the neutral 1:1 point between compression and expansion.
        ratioSlider = new JSlider(JSlider.HORIZONTAL, 0, 180, 90);
        ratioSlider.setMinorTickSpacing(5);
        ratioSlider.setPaintTicks(true);
        ratioSlider.setPaintLabels(true);
        ratioSlider.setFont(Fonts.tickFont());
        ratioSlider.setLabelTable(labels);
        ratioSlider.addChangeListener(this);
        ratioSlider.addFocusListener(this);
        ratioSlider.setToolTipText("Change compression / expansion ratio");
        gbc2.gridx = 2;
        gbc2.weightx = 1.0;
        gbl2.setConstraints(ratioSlider, gbc2);
        p2.add(ratioSlider);

        JLabel lab2 = new JLabel("Threshold (VU):");
        lab2.setFont(Fonts.getDefaultFont());
        gbc2.gridx = 0;
        gbc2.gridy = 1;
        gbc2.weightx = 0.0;
        gbc2.insets.top = 5;
        gbc2.insets.left = 0;
        gbl2.setConstraints(lab2, gbc2);
        p2.add(lab2);

        // Commits on Enter through actionPerformed and on focus loss through focusLost; both parse
        // it the same way.
        thresholdField = new JTextField(3);
        thresholdField.setText("-30");
        thresholdField.addFocusListener(this);
        thresholdField.addActionListener(this);
        thresholdField.setToolTipText("Enter compressor threshold");
        gbc2.gridx = 1;
        gbc2.insets.left = 5;
        gbl2.setConstraints(thresholdField, gbc2);
        p2.add(thresholdField);

        labels = new Hashtable();
        labels.put(new Integer(-50), new PresetTickLabel(this, "-50"));
        labels.put(new Integer(-40), new PresetTickLabel(this, "-40"));
        labels.put(new Integer(-30), new PresetTickLabel(this, "-30"));
        labels.put(new Integer(-20), new PresetTickLabel(this, "-20"));
        labels.put(new Integer(-10), new PresetTickLabel(this, "-10"));
        labels.put(new Integer(0), new PresetTickLabel(this, "0"));

        // Starts at -30 to match the field text above; refresh later replaces both with the
        // compressor's threshold.
        thresholdSlider = new JSlider(JSlider.HORIZONTAL, -50, 0, -30);
        thresholdSlider.setMajorTickSpacing(10);
        thresholdSlider.setMinorTickSpacing(2);
        thresholdSlider.setPaintTicks(true);
        thresholdSlider.setPaintLabels(true);
        thresholdSlider.setFont(Fonts.tickFont());
        thresholdSlider.setLabelTable(labels);
        thresholdSlider.addChangeListener(this);
        thresholdSlider.addFocusListener(this);
        thresholdSlider.setToolTipText("Change compressor threshold");
        gbc2.gridx = 2;
        gbc2.weightx = 1.0;
        gbl2.setConstraints(thresholdSlider, gbc2);
        p2.add(thresholdSlider);

        JLabel lab3 = new JLabel("Attack (ms):");
        lab3.setFont(Fonts.getDefaultFont());
        gbc2.gridx = 0;
        gbc2.gridy = 2;
        gbc2.weightx = 0.0;
        gbc2.insets.left = 0;
        gbl2.setConstraints(lab3, gbc2);
        p2.add(lab3);

        attackField = new JTextField(5);
        attackField.setText("0.25");
        attackField.addFocusListener(this);
        attackField.addActionListener(this);
        attackField.setToolTipText("Enter compressor attack");
        gbc2.gridx = 1;
        gbc2.insets.left = 5;
        gbl2.setConstraints(attackField, gbc2);
        p2.add(attackField);

        // Keys are hundredths of a millisecond, so key 400 is labelled 4.
        labels = new Hashtable();
        labels.put(new Integer(0), new PresetTickLabel(this, "0"));
        labels.put(new Integer(400), new PresetTickLabel(this, "4"));
        labels.put(new Integer(800), new PresetTickLabel(this, "8"));
        labels.put(new Integer(1200), new PresetTickLabel(this, "12"));
        labels.put(new Integer(1600), new PresetTickLabel(this, "16"));
        labels.put(new Integer(2000), new PresetTickLabel(this, "20"));

        // Starts at 20, which is 0.2 ms in slider units; refresh replaces it with the compressor's
        // attack.
        attackSlider = new JSlider(JSlider.HORIZONTAL, 0, 2000, 20);
        attackSlider.setMajorTickSpacing(400);
        attackSlider.setMinorTickSpacing(80);
        attackSlider.setPaintTicks(true);
        attackSlider.setPaintLabels(true);
        attackSlider.setFont(Fonts.tickFont());
        attackSlider.setLabelTable(labels);
        attackSlider.addChangeListener(this);
        attackSlider.addFocusListener(this);
        attackSlider.setToolTipText("Change compressor attack");
        gbc2.gridx = 2;
        gbc2.weightx = 1.0;
        gbl2.setConstraints(attackSlider, gbc2);
        p2.add(attackSlider);

        JLabel lab4 = new JLabel("Release (ms):");
        lab4.setFont(Fonts.getDefaultFont());
        gbc2.gridx = 0;
        gbc2.gridy = 3;
        gbc2.weightx = 0.0;
        gbc2.insets.left = 0;
        gbl2.setConstraints(lab4, gbc2);
        p2.add(lab4);

        releaseField = new JTextField(5);
        releaseField.setText("50");
        releaseField.addFocusListener(this);
        releaseField.addActionListener(this);
        releaseField.setToolTipText("Enter compressor release");
        gbc2.gridx = 1;
        gbc2.insets.left = 5;
        gbl2.setConstraints(releaseField, gbc2);
        p2.add(releaseField);

        labels = new Hashtable();
        labels.put(new Integer(0), new PresetTickLabel(this, "0"));
        labels.put(new Integer(1000), new PresetTickLabel(this, "1000"));
        labels.put(new Integer(2000), new PresetTickLabel(this, "2000"));
        labels.put(new Integer(3000), new PresetTickLabel(this, "3000"));
        labels.put(new Integer(4000), new PresetTickLabel(this, "4000"));
        labels.put(new Integer(5000), new PresetTickLabel(this, "5000"));

        // Slider units are milliseconds, so no scaling is needed between slider, field and
        // compressor.
        releaseSlider = new JSlider(JSlider.HORIZONTAL, 0, 5000, 50);
        releaseSlider.setMajorTickSpacing(1000);
        releaseSlider.setMinorTickSpacing(200);
        releaseSlider.setPaintTicks(true);
        releaseSlider.setPaintLabels(true);
        releaseSlider.setFont(Fonts.tickFont());
        releaseSlider.setLabelTable(labels);
        releaseSlider.addChangeListener(this);
        releaseSlider.addFocusListener(this);
        releaseSlider.setToolTipText("Change compressor release");
        gbc2.gridx = 2;
        gbc2.weightx = 1.0;
        gbl2.setConstraints(releaseSlider, gbc2);
        p2.add(releaseSlider);

        JLabel lab5 = new JLabel("Output (dB):");
        lab5.setFont(Fonts.getDefaultFont());
        gbc2.gridx = 0;
        gbc2.gridy = 4;
        gbc2.weightx = 0.0;
        gbc2.insets.left = 0;
        gbl2.setConstraints(lab5, gbc2);
        p2.add(lab5);

        gainField = new JTextField(5);
        gainField.setText("0");
        gainField.addFocusListener(this);
        gainField.addActionListener(this);
        gainField.setToolTipText("Enter compressor output gain");
        gbc2.gridx = 1;
        gbc2.insets.left = 5;
        gbl2.setConstraints(gainField, gbc2);
        p2.add(gainField);

        // Keys are tenths of a dB, so -200 is labelled -20.
        labels = new Hashtable();
        labels.put(new Integer(-200), new PresetTickLabel(this, "-20"));
        labels.put(new Integer(-100), new PresetTickLabel(this, "-10"));
        labels.put(new Integer(0), new PresetTickLabel(this, "0"));
        labels.put(new Integer(100), new PresetTickLabel(this, "10"));
        labels.put(new Integer(200), new PresetTickLabel(this, "20"));

        gainSlider = new JSlider(JSlider.HORIZONTAL, -200, 200, 0);
        gainSlider.setMajorTickSpacing(100);
        gainSlider.setMinorTickSpacing(20);
        gainSlider.setPaintTicks(true);
        gainSlider.setPaintLabels(true);
        gainSlider.setFont(Fonts.tickFont());
        gainSlider.setLabelTable(labels);
        gainSlider.addChangeListener(this);
        gainSlider.addFocusListener(this);
        gainSlider.setToolTipText("Change compressor output gain");
        gbc2.gridx = 2;
        gbc2.weightx = 1.0;
        gbl2.setConstraints(gainSlider, gbc2);
        p2.add(gainSlider);

        // The slider panel fills row 2 with weighty 1, so it takes the extra height when the
        // dialog grows.
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 1.0;

        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 0;
        gbc.insets.left = 5;
        gbc.insets.top = 10;
        gbc.insets.bottom = 5;
        gbl.setConstraints(p2, gbc);
        getContentPane().add(p2);

        JPanel p3 = new JPanel();
        // Vertical box with the bypass box on top and an empty panel under it that takes up the
        // remaining height.
        p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));

        bypassBox = new JCheckBox("Bypass");
        bypassBox.setFont(Fonts.getDefaultFont());
        bypassBox.addActionListener(this);
        bypassBox.setToolTipText("Select to bypass this effect");
        p3.add(bypassBox);
        p3.add(new JPanel());

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.bottom = 5;
        gbc.insets.right = 5;
        gbl.setConstraints(p3, gbc);
        getContentPane().add(p3);

        this.compressor = compressor;
        this.editListener = null;
        this.afterEditListener = afterEditListener;
        // Zero until a slider gains focus; focusGained overwrites it before that slider's
        // focusLost can compare against it.
        savedValue = 0;

        // Loading a preset and refresh both set the sliders and fire stateChanged, which writes to the compressor.
        // It must run after the compressor field is assigned above.
        if (usePreset) {
            loadPreset(false);
        }
        // Needed even after loadPreset, because loadPreset does nothing when the preset combo is
        // disabled or the read fails.
        refresh();

        // Restates the field's default, so the dialog opens with every action enabled.
        suppressEvents = false;
        // Sizes the dialog to the preferred sizes of the grids built above.
        pack();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Dispatches on the event source; each branch handles one control and touches no other
        // branch's state.
        if (e.getSource() == closeButton.getCloseButton()) {
            // Ignored while suppressEvents is raised by a pending validation error in focusLost.
            if (suppressEvents) {
                return;
            }
            dispose();
        } else if (e.getSource() == presetPanel.getTitleField()) {
            // An undo entry is added only when the text differs, and before setTitle, so the entry
            // captures the old title.
            if (!compressor.getTitle().equals(presetPanel.getTitleField().getText())) {
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Title");
            }
            compressor.setTitle(presetPanel.getTitleField().getText());
            if (editListener != null) {
                editListener.onChange();
            }
            // Called on every commit, even when the title did not change.
            if (afterEditListener != null) {
                afterEditListener.onClose();
            }
        } else if (e.getSource() == thresholdField) {
            try {
                // The cast truncates toward zero before the range check, so -50.7 becomes -50 and
                // is accepted, and 0.9 becomes 0.
                int number = (int) Float.parseFloat(thresholdField.getText());
                if (number < -50 || number > 0) {
                    // Moving focus to the slider makes the field lose focus, and focusLost repeats
                    // this parse and shows the error dialog; this branch itself shows nothing.
                    thresholdSlider.grabFocus();
                    return;
                }
                // Undo must be recorded before setValue, because the slider's stateChanged already
                // writes the new threshold to the compressor.
                if (compressor.getThreshold() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Threshold");
                }

                thresholdSlider.setValue(number);
                // Repeats the write stateChanged just made; it matters when the slider already
                // held this value and so fired no change.
                compressor.setThreshold(number);
            } catch (NumberFormatException ex) {
                thresholdSlider.grabFocus();
            }
        } else if (e.getSource() == attackField) {
            try {
                // Accepts 0..200 ms; the slider takes hundredths, so 12.5 becomes 1250.
                float number = Float.parseFloat(attackField.getText());
                if (number < 0 || number > 200) {
                    attackSlider.grabFocus();
                    return;
                }
                if (compressor.getAttack() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Attack");
                }

                attackSlider.setValue((int) (number * 100));
                // setValue goes through the slider's integer hundredths, so typing 3.456 makes
                // stateChanged store 3.45; this line then stores the typed 3.456.
                compressor.setAttack(number);
            } catch (NumberFormatException ex) {
                attackSlider.grabFocus();
            }
        } else if (e.getSource() == releaseField) {
            try {
                // A typed 120.7 passes the check as a float, but the slider and compressor both
                // get the truncated 120.
                float number = Float.parseFloat(releaseField.getText());
                if (number < 0 || number > 5000) {
                    releaseSlider.grabFocus();
                    return;
                }
                if (compressor.getRelease() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Release");
                }

                releaseSlider.setValue((int) number);
                compressor.setRelease((int) number);
            } catch (NumberFormatException ex) {
                releaseSlider.grabFocus();
            }
        } else if (e.getSource() == gainField) {
            try {
                float number = Float.parseFloat(gainField.getText());
                if (number < -20 || number > 20) {
                    gainSlider.grabFocus();
                    return;
                }
                if (compressor.getGain() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Gain");
                }

                // Slider tenths: 3.5 dB becomes 35, and setGain on the next line keeps a finer
                // typed value such as 3.56 that the slider cannot hold.
                gainSlider.setValue((int) (number * 10));
                compressor.setGain(number);
            } catch (NumberFormatException ex) {
                gainSlider.grabFocus();
            }
        } else if (e.getSource() == bypassBox) {
            // Returns when the box and compressor already agree, so no undo entry is added for a
            // change that does nothing.
            if (compressor.isBypassed() == bypassBox.isSelected()) {
                return;
            }
            AppContext.undoManager.addEdit(
                    new Object[]{compressor},
                    "Undo Compressor Bypass");
            compressor.setBypassed(bypassBox.isSelected());
        } else if (e.getSource() == presetPanel.getSaveButton()) {
            if (suppressEvents) {
                return;
            }
            // Opens in the relative presets/ directory, the same prefix that loadPreset and the
            // delete branch put in front of preset names.
            JFileChooser choose = new JFileChooser("presets/");
            choose.addChoosableFileFilter(new PresetFileFilter14(this, (byte) 0));
            int returnVal = choose.showSaveDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    String dir = choose.getSelectedFile().getPath();
                    String title = choose.getSelectedFile().getName();
                    boolean overwriting = false;
                    String extension = null;

                    // The extension is taken from the last dot in the whole path and lower-cased,
                    // and counts only when that dot is neither the first nor the last character.
                    int i = dir.lastIndexOf('.');
                    // Evaluates to kp14.
                    String requiredExtension = "kp" + Integer.toString(14);
                    if (i > 0 && i < dir.length() - 1) {
                        extension = dir.substring(i + 1).toLowerCase();
                    }

                    // The path and combo title get .kp14 appended unless the extension already is
                    // kp14: vocal becomes vocal.kp14, vocal.txt becomes vocal.txt.kp14, and
                    // VOCAL.KP14 is kept as typed.
                    if (extension == null) {
                        dir += '.';
                        title += '.';
                        dir += requiredExtension;
                        title += requiredExtension;
                    } else {
                        if (!extension.equals(requiredExtension)) {
                            dir += '.';
                            title += '.';
                            dir += requiredExtension;
                            title += requiredExtension;
                        }
                    }

                    File preset = new File(dir);

                    // Existence is checked after the extension is added, so the prompt is about
                    // the file that will actually be written.
                    if (preset.exists()) {
                        Object[] options = {"Yes", "No"};
                        int n = JOptionPane.showOptionDialog(this,
                                "The specified file already exists.  Do you want to save over it?",
                                "Save",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                options,
                                options[1]);

                        // Index 1 is "No". Closing the dialog returns -1, which also cancels the
                        // save.
                        if (n != 0) {
                            return;
                        }
                        overwriting = true;
                    }

                    // Serialized by the compressor's own writeTo; loadPreset reads it back with
                    // readFrom, so the two must stay in step.
                    ObjectOutputStream in = new ObjectOutputStream(new FileOutputStream(dir));
                    compressor.writeTo(in);
                    in.flush();
                    in.close();

                    // An overwritten file already has a combo entry, so only new files are added.
                    if (overwriting == false) {
                        presetPanel.getPresetCombo().addItem(title);
                    }
                    presetPanel.getPresetCombo().setEnabled(true);
                    // With real presets present, a new entry is selected and an overwrite leaves
                    // the selection alone; with only the None placeholder, index 1 (the new entry)
                    // is selected and the placeholder removed. Each setSelectedIndex fires the
                    // combo's action event, which this class answers by loading the selected
                    // preset.
                    if (!((String) presetPanel.getPresetCombo().getSelectedItem()).equals("None")) {
                        if (overwriting == false) {
                            presetPanel.getPresetCombo().setSelectedIndex(presetPanel.getPresetCombo().getItemCount() - 1);
                        }
                    } else {
                        presetPanel.getPresetCombo().setSelectedIndex(1);
                        presetPanel.getPresetCombo().removeItemAt(0);
                    }

                } catch (FileNotFoundException exe) {
                    // Both failures show the same message; the combo is left unchanged because its
                    // updates come after the write.
                    JOptionPane.showMessageDialog(this,
                            "Detected an error when attempting to save the preset",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                } catch (IOException exc) {
                    JOptionPane.showMessageDialog(this,
                            "Detected an error when attempting to save the preset",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (e.getSource() == presetPanel.getDeleteButton()) {
            if (suppressEvents) {
                return;
            }
            // Null means the panel names no preset, so nothing is deleted.
            String preset = presetPanel.getSelectedPreset();
            if (preset == null) {
                JOptionPane.showMessageDialog(this,
                        "Cannot find preset file",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Preset names are relative to presets/, matching where save writes and loadPreset
            // reads.
            File f = new File("presets/" + preset);
            if (f.exists()) {
                Object[] options = {"Yes", "No"};
                int n = JOptionPane.showOptionDialog(this,
                        "This preset will no longer be available.  Do you want to continue?",
                        "Continue",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[1]);

                // Only Yes (index 0) deletes; No or closing the dialog (-1) cancels.
                if (n != 0) {
                    return;
                }
                boolean success = f.delete();
                if (success == false) {
                    JOptionPane.showMessageDialog(this,
                            "Error deleting preset file",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }

                // With more than one entry, the selected one is removed. For the last entry, None
                // is added before index 0 is removed so the combo is never empty, and the combo is
                // disabled, which loadPreset treats as nothing to load.
                if (presetPanel.getPresetCombo().getItemCount() > 1) {
                    presetPanel.getPresetCombo().removeItemAt(presetPanel.getPresetCombo().getSelectedIndex());
                } else {
                    presetPanel.getPresetCombo().setEnabled(false);
                    presetPanel.getPresetCombo().addItem("None");
                    presetPanel.getPresetCombo().removeItemAt(0);
                }
            } else {
                JOptionPane.showMessageDialog(this,
                        "Cannot find preset file",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (e.getSource() == presetPanel.getPresetCombo()) {
            if (suppressEvents) {
                return;
            }
            // Records undo first, because the chosen preset replaces every setting.
            loadPreset(true);
        } else if (e.getSource() == trackBox) {
            if (suppressEvents) {
                return;
            }
            // Passes the position in the tracks array given to the constructor, not the name.
            compressor.setControlTrack(trackBox.getSelectedIndex());
        }
    }

    @Override
    public final void focusGained(FocusEvent e) {
        // Stores the slider's value as it gains focus; focusLost compares against it to decide
        // whether the move needs an undo entry. One field serves all five sliders because only one
        // can hold focus at a time.
        if (e.getSource() == ratioSlider) {
            savedValue = ratioSlider.getValue();
        } else if (e.getSource() == thresholdSlider) {
            savedValue = thresholdSlider.getValue();
        } else if (e.getSource() == attackSlider) {
            savedValue = attackSlider.getValue();
        } else if (e.getSource() == releaseSlider) {
            savedValue = releaseSlider.getValue();
        } else if (e.getSource() == gainSlider) {
            savedValue = gainSlider.getValue();
        }
    }

    @Override
    public final void focusLost(FocusEvent e) {
        // Lowered first so an earlier error no longer blocks actions; an error below raises it
        // again before its dialog appears.
        suppressEvents = false;
        // Same commit as Enter in actionPerformed, so a title that is typed and then left without
        // Enter is still saved.
        if (e.getSource() == presetPanel.getTitleField()) {
            if (!compressor.getTitle().equals(presetPanel.getTitleField().getText())) {
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Title");
            }
            compressor.setTitle(presetPanel.getTitleField().getText());
            if (editListener != null) {
                editListener.onChange();
            }
            if (afterEditListener != null) {
                afterEditListener.onClose();
            }
        } else if (e.getSource() == thresholdField) {
            try {
                // Same truncation and range as the Enter path, but here invalid input is reported
                // instead of passed on.
                int number = (int) Float.parseFloat(thresholdField.getText());
                if (number < -50 || number > 0) {
                    // Raised before the modal dialog, so actions that arrive while it is shown are
                    // ignored.
                    suppressEvents = true;
                    JOptionPane.showMessageDialog(this,
                            "Please enter a number between -50 and 0",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    // Focus returns to the field, and refresh rewrites its text from the
                    // compressor, so the invalid entry is discarded.
                    thresholdField.grabFocus();
                    refresh();
                    return;
                }
                if (compressor.getThreshold() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Threshold");
                }

                thresholdSlider.setValue(number);
                compressor.setThreshold(number);
            } catch (NumberFormatException ex) {
                suppressEvents = true;
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid number",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                thresholdField.grabFocus();
                refresh();
            }
        } else if (e.getSource() == attackField) {
            try {
                float number = Float.parseFloat(attackField.getText());
                // Same 0..200 bound as the Enter path; the error handling matches the threshold
                // branch above.
                if (number < 0 || number > 200) {
                    suppressEvents = true;
                    JOptionPane.showMessageDialog(this,
                            "Please enter a number between 0 and 200",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    attackField.grabFocus();
                    refresh();
                    return;
                }
                if (compressor.getAttack() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Attack");
                }

                attackSlider.setValue((int) (number * 100));
                compressor.setAttack(number);
            } catch (NumberFormatException ex) {
                suppressEvents = true;
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid number",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                attackField.grabFocus();
                refresh();
            }
        } else if (e.getSource() == releaseField) {
            try {
                float number = Float.parseFloat(releaseField.getText());
                if (number < 0 || number > 5000) {
                    suppressEvents = true;
                    JOptionPane.showMessageDialog(this,
                            "Please enter a number between 0 and 5000",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    releaseField.grabFocus();
                    refresh();
                    return;
                }
                if (compressor.getRelease() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Release");
                }

                releaseSlider.setValue((int) number);
                compressor.setRelease((int) number);
            } catch (NumberFormatException ex) {
                suppressEvents = true;
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid number",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                releaseField.grabFocus();
                refresh();
            }
        } else if (e.getSource() == gainField) {
            try {
                float number = Float.parseFloat(gainField.getText());
                if (number < -20 || number > 20) {
                    suppressEvents = true;
                    JOptionPane.showMessageDialog(this,
                            "Please enter a number between -20 and 20",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    gainField.grabFocus();
                    refresh();
                    return;
                }
                if (compressor.getGain() != number) {
                    AppContext.undoManager.addEdit(
                            new Object[]{compressor},
                            "Undo Compressor Gain");
                }

                gainSlider.setValue((int) (number * 10));
                compressor.setGain(number);
            } catch (NumberFormatException ex) {
                suppressEvents = true;
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid number",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                gainField.grabFocus();
                refresh();
            }
        } else if (e.getSource() == ratioSlider) {
            // By now stateChanged has already written this position's ratio to the compressor
            // while the slider moved.
            int newValue = ratioSlider.getValue();
            if (newValue != savedValue) {
                int compress = 1;
                int expand = 1;

                // Restore the old ratio so the undo snapshot records it
                if (savedValue < 90) {
                    // Same mapping as stateChanged: saved 50 gives compress 5, saved 130 gives
                    // expand 5, and 90 leaves both at 1.
                    compress = (100 - savedValue) / 10;
                } else if (savedValue > 90) {
                    expand = (savedValue - 80) / 10;
                }
                compressor.setCompressRatio(compress);
                compressor.setExpandRatio(expand);

                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Ratio");

                // Reapplies the current position: newValue 20 gives compress 8 and newValue 180
                // gives expand 10.
                compress = 1;
                expand = 1;
                if (newValue != 90) {
                    if (newValue < 90) {
                        compress = (100 - newValue) / 10;
                    } else if (newValue > 90) {
                        expand = (newValue - 80) / 10;
                    }
                }
                compressor.setCompressRatio(compress);
                compressor.setExpandRatio(expand);
            }
        } else if (e.getSource() == thresholdSlider) {
            int newValue = thresholdSlider.getValue();
            if (newValue != savedValue) {
                // The compressor already holds newValue from stateChanged, so the saved value is
                // put back briefly for the undo entry and newValue is then restored.
                compressor.setThreshold(savedValue);
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Threshold");
                compressor.setThreshold(newValue);
            }
        } else if (e.getSource() == attackSlider) {
            int newValue = attackSlider.getValue();
            if (newValue != savedValue) {
                // savedValue is in slider hundredths, so 1250 restores 12.5 ms before the undo
                // entry.
                float attack = ((float) savedValue) / 100;
                compressor.setAttack(attack);
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Attack");
                compressor.setAttack(((float) newValue) / 100);
            }
        } else if (e.getSource() == releaseSlider) {
            int newValue = releaseSlider.getValue();
            if (newValue != savedValue) {
                // Release units match the slider, so savedValue is written back unscaled.
                compressor.setRelease(savedValue);
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Release");
                compressor.setRelease(newValue);
            }
        } else if (e.getSource() == gainSlider) {
            int newValue = gainSlider.getValue();
            if (newValue != savedValue) {
                // Slider tenths back to dB: a saved -35 restores -3.5.
                float gain = ((float) savedValue) / 10;
                compressor.setGain(gain);
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Gain");
                compressor.setGain(((float) newValue) / 10);
            }
        }
    }

    /**
     * A change listener for the ratio / threshold / attack / release /
     * gain sliders
     *
     * @param e The change event received
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        // Runs on every slider movement, including setValue calls from refresh and the field
        // handlers, and writes the value to the compressor at once; undo entries are left to
        // focusLost and the field handlers.
        if (e.getSource() == ratioSlider) {
            int sliderValue = ratioSlider.getValue();
            int compress = 1;
            int expand = 1;

            // Neutral point: both ratios stay 1.
            if (sliderValue == 90) {
                ratioField.setText("1.0:1.0");
                ratioLabel.setText("Ratio:");
            } else if (sliderValue < 90) {
                // Distance below 100 in tenths: value 50 gives 50, compress 5 and text 5.0:1.0;
                // value 0 gives 10.0:1.0.
                sliderValue = 100 - sliderValue;
                compress = sliderValue / 10;
                String number = Float.toString(((float) sliderValue) / 10);
                number += ":1.0";
                ratioField.setText(number);
                ratioLabel.setText("Ratio (compress):");
            } else if (sliderValue > 90) {
                // Offset from 80 in tenths: value 130 gives 50, expand 5 and text 1.0:5.0; value
                // 180 gives 1.0:10.0.
                sliderValue -= 80;
                expand = sliderValue / 10;
                String number = "1.0:";
                number += Float.toString(((float) sliderValue) / 10);
                ratioField.setText(number);
                ratioLabel.setText("Ratio (expand):");
            }
            // Both ratios are written every time, so crossing 90 resets the other one to 1.
            compressor.setCompressRatio(compress);
            compressor.setExpandRatio(expand);
        } else if (e.getSource() == thresholdSlider) {
            int number = thresholdSlider.getValue();
            thresholdField.setText(Integer.toString(number));
            compressor.setThreshold(number);
        } else if (e.getSource() == attackSlider) {
            // Slider hundredths to ms: 1250 gives 12.5.
            float number = ((float) attackSlider.getValue()) / 100;
            attackField.setText(Float.toString(number));
            compressor.setAttack(number);
        } else if (e.getSource() == releaseSlider) {
            int number = releaseSlider.getValue();
            releaseField.setText(Integer.toString(number));
            compressor.setRelease(number);
        } else if (e.getSource() == gainSlider) {
            // Slider tenths to dB: -35 gives -3.5.
            float number = ((float) gainSlider.getValue()) / 10;
            gainField.setText(Float.toString(number));
            compressor.setGain(number);
        }
    }

    /**
     * Loads a preset into the controls
     *
     * @param recordUndo A flag defining if the state before loading
     *                   should be saved into the Undo stack
     */
    private void loadPreset(boolean recordUndo) {
        // A disabled combo means the None placeholder, so there is no file to read and nothing
        // happens.
        if (presetPanel.getPresetCombo().isEnabled()) {
            // The constructor passes false so that opening the dialog adds no undo entry; the
            // combo handler passes true.
            if (recordUndo) {
                AppContext.undoManager.addEdit(
                        new Object[]{compressor},
                        "Undo Compressor Preset");
            }

            String preset = presetPanel.getSelectedPreset();
            try {
                // The path is presets/ plus the selected name; readFrom replaces the compressor's
                // settings from the stream written by the save branch.
                ObjectInputStream getObject = new ObjectInputStream(new FileInputStream("presets/" + preset));
                compressor.readFrom(getObject);
                getObject.close();

                // Pushes the loaded settings into the controls, which would otherwise still show
                // the values from before the load.
                refresh();
            } catch (IOException ev) {
                // No refresh runs on failure, and any undo entry added above stays.
                JOptionPane.showMessageDialog(this,
                        "Detected an error when attempting to read the preset",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Updates the controls to reflect the compressor's current settings
     */
    @Override
    public final void refresh() {
        // Each slider setValue makes stateChanged write the same value back to the compressor;
        // field texts are also set directly because setValue to the slider's current value fires
        // no change.
        presetPanel.getTitleField().setText(compressor.getTitle());
        trackBox.setSelectedIndex(compressor.getControlTrack());

        // Inverse of the stateChanged mapping: compress 5 gives 50, expand 5 gives 5*10+80 = 130,
        // and 1:1 gives 90.
        if (compressor.getCompressRatio() == 1 && compressor.getExpandRatio() == 1) {
            ratioSlider.setValue(90);
        } else if (compressor.getCompressRatio() > 1) {
            ratioSlider.setValue((100 - compressor.getCompressRatio() * 10));
        } else {
            ratioSlider.setValue(compressor.getExpandRatio() * 10 + 80);
        }

        thresholdSlider.setValue(compressor.getThreshold());
        thresholdField.setText(Integer.toString(compressor.getThreshold()));

        // Attack 12.5 ms becomes slider 1250, while the field gets the exact float.
        attackSlider.setValue((int) (compressor.getAttack() * 100));
        attackField.setText(Float.toString(compressor.getAttack()));

        releaseSlider.setValue(compressor.getRelease());
        releaseField.setText(Integer.toString(compressor.getRelease()));

        // Gain 3.5 dB becomes slider 35.
        gainSlider.setValue((int) (compressor.getGain() * 10));
        gainField.setText(Float.toString(compressor.getGain()));

        // setSelected fires no action event, so this does not reach the bypass branch of
        // actionPerformed.
        bypassBox.setSelected(compressor.isBypassed());
    }
}
