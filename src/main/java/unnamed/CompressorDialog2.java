/*
 * Builds a dialog that edits one CompressorSettings object through five slider and field pairs, a
 * bypass check box, and a preset panel that saves and loads settings as files under presets/.
 * Moving a slider reaches stateChanged, which writes the value into the settings and mirrors it
 * into the field. Pressing Enter in a field goes to actionPerformed, and leaving a field or slider
 * goes to focusLost; both add an undo edit before changing the settings. focusGained stores the
 * focused slider's position in savedValue so focusLost can turn a whole drag into one undo step.
 * suppressActions lets focusLost block button and combo actions while an error about a bad entry
 * is shown, and refresh copies the settings back into every control.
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
 * Edit dialog for one CompressorSettings object. Each numeric parameter has a slider and a text
 * field that are kept in step, and each change is recorded in AppContext.undoManager before the
 * settings are modified.
 */
public final class CompressorDialog2 extends BaseDialog implements
    Refreshable,
    ActionListener,
    FocusListener,
    ChangeListener {

    /**
     * Slider positions use each parameter's stored units except attack and gain, which use tenths:
     * attack runs 0 to 2000 for 0 to 200 ms, and gain runs -200 to 200 for -20 to 20 dB. The ratio
     * slider runs 0 to 180, with 90 meaning 1:1.
     */
    private JSlider ratioSlider;
    private JSlider thresholdSlider;
    private JSlider attackSlider;
    private JSlider releaseSlider;
    private JSlider gainSlider;

    /**
     * Text twins of the sliders. Each editable field is parsed on Enter and again on focus loss,
     * and its text is overwritten by stateChanged when the slider moves and by refresh.
     */
    private JTextField ratioField;
    private JTextField thresholdField;
    private JTextField attackField;
    private JTextField releaseField;
    private JTextField gainField;

    /**
     * Kept as a field because stateChanged relabels it as compress, expand or plain Ratio,
     * depending on which side of 90 the ratio slider sits.
     */
    private JLabel ratioLabel;

    /**
     * Mirrors settings.isBypassed(); its action handler adds an undo edit only when the box state
     * differs from the settings.
     */
    private JCheckBox bypassBox;

    private ButtonPanel buttonBar;
    /**
     * Supplies the title field, the save and delete buttons and the preset combo box, all
     * reporting to this dialog's listeners. A disabled combo box means there is no preset to load.
     */
    private PresetPanel presetPanel;

    /**
     * The single object every control edits in place; each undo edit added in this class names
     * only this object.
     */
    private CompressorSettings settings;
    /**
     * Either callback may be null. In this class only the title handlers call them, onChange first
     * and then onClose; numeric and bypass changes call neither.
     */
    private ChangeCallback changeCallback;
    private CloseCallback commitCallback;
    /**
     * Set true by focusLost just before it shows an error for a bad field entry, and reset to
     * false at the start of every focusLost. While it is true, the close, save, delete and
     * preset-combo actions return at once, so a click that took focus away from an invalid field
     * does not also act.
     */
    private boolean suppressActions;
    /**
     * Position of whichever slider last gained focus. focusLost compares against it to decide
     * whether that slider moved, and restores it briefly so the undo edit is taken on the old
     * value. One field serves all five sliders because only one can hold focus at a time.
     */
    private int savedValue;

    /**
     * Lays out the preset panel and close button in the top row, and the settings grid and bypass
     * box in the bottom row. It then stores the arguments, optionally loads the selected preset
     * without an undo edit, and calls refresh so the controls show the settings. Each slider gets
     * its starting position in its constructor call, before its change listener is added, so
     * stateChanged cannot run while the settings field is still unset.
     */
    @SuppressWarnings("unchecked")
    public CompressorDialog2(
        CompressorSettings settings, // Effect settings
        String trackFileName, // Track file name
        ChangeCallback changeCallback, // Change callback
        CloseCallback commitCallback, // Commit callback
        boolean loadPresetOnOpen // Load preset on open if true
        ) {

        super(AppContext.frame, settings);

        // Bound to the Escape key through the close button's input and action maps below.
        ClosePresetAction closePresetAction = new ClosePresetAction(this);
        setTitle("Simple Compressor");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        // Two-column grid: column 0 holds the preset panel above the settings grid, and column 1
        // holds the close button above the bypass box. Only column 0 has a nonzero weightx, so it
        // takes the extra width.
        getContentPane().setLayout(gridbag);

        // Preset panel
        presetPanel = new PresetPanel(trackFileName, settings);
        // The title field reports both Enter and focus loss, so a typed title is applied whichever
        // way the user leaves it.
        presetPanel.getTitleField().addActionListener(this);
        presetPanel.getTitleField().addFocusListener(this);
        presetPanel.getSaveButton().addActionListener(this);
        presetPanel.getDeleteButton().addActionListener(this);
        presetPanel.getPresetCombo().addActionListener(this);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        gridbag.setConstraints(presetPanel, constraints);
        getContentPane().add(presetPanel);

        // Button panel
        buttonBar = new ButtonPanel();
        buttonBar.getCloseButton().addActionListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component has focus. The key is
        // routed to closePresetAction, not to this dialog's actionPerformed, so suppressActions
        // does not block it.
        buttonBar.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        buttonBar.getCloseButton().getActionMap().put("pressed ESCAPE", closePresetAction);

        // Right of the preset panel; weightx 0 keeps the button bar at its preferred width.
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets.bottom = 0;
        constraints.insets.right = 5;
        constraints.insets.top = 5;
        gridbag.setConstraints(buttonBar, constraints);
        getContentPane().add(buttonBar);

        // Panel for settings
        JPanel compressorSettings = new JPanel();
        // Inner grid of five rows (ratio, threshold, attack, release, gain), each with a label, a
        // field and a slider.
        GridBagLayout gridbag2 = new GridBagLayout();
        GridBagConstraints constraints2 = new GridBagConstraints();
        compressorSettings.setLayout(gridbag2);

        // Ratio
        ratioLabel = new JLabel("Ratio (compress):");
        ratioLabel.setFont(Fonts.getDefaultFont());

        constraints2.gridx = 0;
        constraints2.gridy = 0;
        constraints2.weightx = 0.0;
        constraints2.weighty = 1.0;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        gridbag2.setConstraints(ratioLabel, constraints2);
        compressorSettings.add(ratioLabel);

        ratioField = new JTextField(8);
        ratioField.setText("1.0:1.0");
        // Display only: the ratio changes through the slider, and stateChanged writes this text as
        // compress:expand. For example, slider position 50 shows "5.0:1.0".
        ratioField.setEnabled(false);
        ratioField.setToolTipText("Enter compression / expansion ratio");

        constraints2.gridx = 1;
        constraints2.insets.left = 5;
        gridbag2.setConstraints(ratioField, constraints2);
        compressorSettings.add(ratioField);

        Hashtable<Integer, JLabel> labels;

        // Tick labels are keyed by slider position, and their texts follow the mapping in
        // stateChanged. Position 0 is compress (100 - 0) / 10 = 10, position 50 is 5, position 130
        // is expand (130 - 80) / 10 = 5, and position 180 is 10.
        labels = new Hashtable();
        labels.put(new Integer(0), new PresetTickLabelB(this, "10:1"));
        labels.put(new Integer(50), new PresetTickLabelB(this, "5:1"));
        labels.put(new Integer(90), new PresetTickLabelB(this, "1:1"));
        labels.put(new Integer(130), new PresetTickLabelB(this, "1:5"));
        labels.put(new Integer(180), new PresetTickLabelB(this, "1:10"));

        // Starts at 90, the 1:1 point. Each step away from it changes the compress or expand side
        // by a tenth.
        ratioSlider = new JSlider(JSlider.HORIZONTAL, 0, 180, 90);
        ratioSlider.setMinorTickSpacing(5);
        ratioSlider.setPaintTicks(true);
        ratioSlider.setPaintLabels(true);
        ratioSlider.setFont(Fonts.tickFont());
        ratioSlider.setLabelTable(labels);
        ratioSlider.addChangeListener(this);
        ratioSlider.addFocusListener(this);
        ratioSlider.setToolTipText("Change compression / expansion ratio");

        constraints2.gridx = 2;
        // Only the slider column takes extra width, so widening the dialog stretches the sliders,
        // not the labels or fields.
        constraints2.weightx = 1.0;
        gridbag2.setConstraints(ratioSlider, constraints2);
        compressorSettings.add(ratioSlider);

        // Threshold
        JLabel thresholdLabel = new JLabel("Threshold (VU):");
        thresholdLabel.setFont(Fonts.getDefaultFont());

        constraints2.gridx = 0;
        constraints2.gridy = 1;
        constraints2.weightx = 0.0;
        // constraints2 is reused row to row, so this top inset of 5 stays in force for the attack,
        // release and gain rows; the ratio row above keeps a top inset of 0.
        constraints2.insets.top = 5;
        constraints2.insets.left = 0;
        gridbag2.setConstraints(thresholdLabel, constraints2);
        compressorSettings.add(thresholdLabel);

        thresholdField = new JTextField(3);
        // These starting texts are replaced once refresh runs at the end of the constructor.
        thresholdField.setText("-30");
        thresholdField.addFocusListener(this);
        thresholdField.addActionListener(this);
        thresholdField.setToolTipText("Enter compressor threshold");

        constraints2.gridx = 1;
        constraints2.insets.left = 5;
        gridbag2.setConstraints(thresholdField, constraints2);
        compressorSettings.add(thresholdField);

        labels = new Hashtable();
		labels.put(new Integer(-50), new PresetTickLabelB(this, "-50"));
		labels.put(new Integer(-40), new PresetTickLabelB(this, "-40"));
		labels.put(new Integer(-30), new PresetTickLabelB(this, "-30"));
		labels.put(new Integer(-20), new PresetTickLabelB(this, "-20"));
		labels.put(new Integer(-10), new PresetTickLabelB(this, "-10"));
		labels.put(new Integer(0), new PresetTickLabelB(this, "0"));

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

        constraints2.gridx = 2;
        constraints2.weightx = 1.0;
        gridbag2.setConstraints(thresholdSlider, constraints2);
        compressorSettings.add(thresholdSlider);

        // Attack
        JLabel attackLabel = new JLabel("Attack (ms):");
        attackLabel.setFont(Fonts.getDefaultFont());

        constraints2.gridx = 0;
        constraints2.gridy = 2;
        constraints2.weightx = 0.0;
        constraints2.insets.left = 0;
        gridbag2.setConstraints(attackLabel, constraints2);
        compressorSettings.add(attackLabel);

        attackField = new JTextField(5);
        attackField.setText("0.25");
        attackField.addFocusListener(this);
        attackField.addActionListener(this);
        attackField.setToolTipText("Enter compressor attack");

        constraints2.gridx = 1;
        constraints2.insets.left = 5;
        gridbag2.setConstraints(attackField, constraints2);
        compressorSettings.add(attackField);

        // Attack positions are tenths of a millisecond, so position 400 carries the label 40.
        labels = new Hashtable();
        labels.put(new Integer(0), new PresetTickLabelB(this, "0"));
        labels.put(new Integer(400), new PresetTickLabelB(this, "40"));
        labels.put(new Integer(800), new PresetTickLabelB(this, "80"));
        labels.put(new Integer(1200), new PresetTickLabelB(this, "120"));
        labels.put(new Integer(1600), new PresetTickLabelB(this, "160"));
        labels.put(new Integer(2000), new PresetTickLabelB(this, "200"));

        // 0 to 2000 covers 0 to 200 ms, matching the range accepted by both attack field handlers.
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

        constraints2.gridx = 2;
        constraints2.weightx = 1.0;
        gridbag2.setConstraints(attackSlider, constraints2);
        compressorSettings.add(attackSlider);

        // Release
        JLabel releaseLabel = new JLabel("Release (ms):");
        releaseLabel.setFont(Fonts.getDefaultFont());

        constraints2.gridx = 0;
        constraints2.gridy = 3;
        constraints2.weightx = 0.0;
        constraints2.insets.left = 0;
        gridbag2.setConstraints(releaseLabel, constraints2);
        compressorSettings.add(releaseLabel);

        releaseField = new JTextField(5);
        releaseField.setText("50");
        releaseField.addFocusListener(this);
        releaseField.addActionListener(this);
        releaseField.setToolTipText("Enter compressor release");

        constraints2.gridx = 1;
        constraints2.insets.left = 5;
        gridbag2.setConstraints(releaseField, constraints2);
        compressorSettings.add(releaseField);

        labels = new Hashtable();
        labels.put(new Integer(0), new PresetTickLabelB(this, "0"));
        labels.put(new Integer(1000), new PresetTickLabelB(this, "1000"));
        labels.put(new Integer(2000), new PresetTickLabelB(this, "2000"));
        labels.put(new Integer(3000), new PresetTickLabelB(this, "3000"));
        labels.put(new Integer(4000), new PresetTickLabelB(this, "4000"));
        labels.put(new Integer(5000), new PresetTickLabelB(this, "5000"));

        // Release positions are whole milliseconds, 0 to 5000, the same range the release field
        // handlers accept.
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

        constraints2.gridx = 2;
        constraints2.weightx = 1.0;
        gridbag2.setConstraints(releaseSlider, constraints2);
        compressorSettings.add(releaseSlider);

        // Gain
        JLabel gainLabel = new JLabel("Output (dB):");
        gainLabel.setFont(Fonts.getDefaultFont());

        constraints2.gridx = 0;
        constraints2.gridy = 4;
        constraints2.weightx = 0.0;
        constraints2.insets.left = 0;
        gridbag2.setConstraints(gainLabel, constraints2);
        compressorSettings.add(gainLabel);

        gainField = new JTextField(5);
        gainField.setText("0");
        gainField.addFocusListener(this);
        gainField.addActionListener(this);
        gainField.setToolTipText("Enter compressor output gain");

        constraints2.gridx = 1;
        constraints2.insets.left = 5;
        gridbag2.setConstraints(gainField, constraints2);
        compressorSettings.add(gainField);

        // Gain positions are tenths of a dB, so position -200 carries the label -20.
        labels = new Hashtable();
        labels.put(new Integer(-200), new PresetTickLabelB(this, "-20"));
        labels.put(new Integer(-100), new PresetTickLabelB(this, "-10"));
        labels.put(new Integer(0), new PresetTickLabelB(this, "0"));
        labels.put(new Integer(100), new PresetTickLabelB(this, "10"));
        labels.put(new Integer(200), new PresetTickLabelB(this, "20"));

        // -200 to 200 is -20 to 20 dB; minor ticks every 20 positions mark 2 dB steps.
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

        constraints2.gridx = 2;
        constraints2.weightx = 1.0;
        gridbag2.setConstraints(gainSlider, constraints2);
        compressorSettings.add(gainSlider);

        // The settings grid fills the lower-left cell and takes all extra height. insets.right,
        // set to 5 for the button bar, is reset to 0 here because constraints is shared.
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets.right = 0;
        constraints.insets.left = 5;
        constraints.insets.top = 10;
        constraints.insets.bottom = 5;
        gridbag.setConstraints(compressorSettings, constraints);
        getContentPane().add(compressorSettings);

        // Bypass box
        JPanel bypassBoxPanel = new JPanel();
        // In the Y_AXIS box, the empty panel added below the check box takes up the remaining
        // height, keeping the check box at the top of its cell.
        bypassBoxPanel.setLayout(new BoxLayout(bypassBoxPanel, BoxLayout.Y_AXIS));

        bypassBox = new JCheckBox("Bypass");
        bypassBox.setFont(Fonts.getDefaultFont());
        bypassBox.addActionListener(this);
        bypassBox.setToolTipText("Select to bypass this effect");

        bypassBoxPanel.add(bypassBox);
        bypassBoxPanel.add(new JPanel());

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.bottom = 5;
        constraints.insets.right = 5;
        gridbag.setConstraints(bypassBoxPanel, constraints);
        getContentPane().add(bypassBoxPanel);

        // The settings are stored only after every listener is attached. The first slider changes
        // after this point come from refresh, directly or through loadPreset, and those changes
        // trigger stateChanged writes into these settings.
        this.settings = settings;
        this.changeCallback = changeCallback;
        this.commitCallback = commitCallback;
        // No slider has gained focus yet. focusGained overwrites this value before any slider's
        // focusLost can compare against it, since a slider must gain focus before it can lose it.
        savedValue = 0;
        if (loadPresetOnOpen) {
            // false means loading at open adds no undo edit. loadPreset returns at once when the
            // preset combo box is disabled.
            loadPreset(false);
        }
        // Puts the settings, possibly just loaded from a preset, into every control.
        refresh();
        // Leaves construction with no action blocked.
        suppressActions = false;
        pack();
        return;
    }

    /**
     * Dispatches on the event source. On a bad entry, a field branch only moves focus to its
     * slider; the field then loses focus, and focusLost shows the error and restores the text. A
     * valid entry adds an undo edit when the value differs, then sets the slider, whose
     * stateChanged also writes the settings, and finally sets the settings directly.
     */
    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == buttonBar.getCloseButton()) {

            // User clicked the close button

            // Check "suppressActions"
            if (suppressActions) {
                return;
            }

            dispose();
            return;

        } else if (event.getSource() == presetPanel.getTitleField()) {

            // User entered a new preset title

            // Check for changes
            if (!settings.getTitle().equals(presetPanel.getTitleField().getText())) {
                // The undo edit is added before setTitle, while the old title is still in place.
                // An unchanged title adds no edit but still runs setTitle and both callbacks.
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Title");
            }

            // Set the title
            settings.setTitle(presetPanel.getTitleField().getText());

            if (changeCallback != null) {
                changeCallback.onChange();
            }
            if (commitCallback != null) {
                commitCallback.onClose();
            }

            return;

        }

        else if (event.getSource() == thresholdField) {

            // User entered a new compressor threshold

            int threshold;
            try {
                // The text is parsed as a float and then truncated toward zero. "-30.7" gives -30,
                // and "-50.9" gives -50, which passes the range check.
                threshold = (int) Float.parseFloat(thresholdField.getText());
                if (threshold < -50 || threshold > 0) {
                    // Threshold needs to be between -50 and 0
                    thresholdSlider.grabFocus();
                    return;
                }
            } catch (NumberFormatException e) {
                // Threshold needs to be a number
                thresholdSlider.grabFocus();
                return;
            }

            // Check for changes
            if (settings.getThreshold() != threshold) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Threshold");
            }

            // Set threshold
            thresholdSlider.setValue(threshold);
            settings.setThreshold(threshold);

            return;

        }

        else if (event.getSource() == attackField) {

            // User entered a new compressor attack

            float attack;
            try {
                attack = Float.parseFloat(attackField.getText());
                if (attack < 0.0f || attack > 200.0f) {
                    // Attack needs to be between 0.0 and 200.0
                    attackSlider.grabFocus();
                    return;
                }
            } catch (NumberFormatException e) {
                // Attack needs to be a number
                attackSlider.grabFocus();
                return;
            }

            // Check for changes
            if (settings.getAttack() != attack) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Attack");
            }

            // Set attack
            attackSlider.setValue((int) (attack * 10.0f));
            settings.setAttack(attack);

            return;

        }

        else if (event.getSource() == releaseField) {

            // User entered a new compressor release

            float release;
            try {
                release = Float.parseFloat(releaseField.getText());
                if (release < 0 || release > 5000.0f) {
                    // Release needs to be between 0 and 5000
                    releaseSlider.grabFocus();
                    return;
                }
            } catch (NumberFormatException e) {
                // Release needs to be a number
                releaseSlider.grabFocus();
                return;
            }

            // Check for changes
            if (settings.getRelease() != release) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Release");
            }

            // Set release
            releaseSlider.setValue((int) release);
            settings.setRelease((int) release);

            return;

        }

        else if (event.getSource() == gainField) {

            // User entered a new compressor output gain

            float gain;
            try {
                gain = Float.parseFloat(gainField.getText());
                if (gain < -20.0f || gain > 20.0f) {
                    // Gain needs to be between -20.0 and 20.0
                    gainSlider.grabFocus();
                    return;
                }
            } catch (NumberFormatException e) {
                // Gain needs to be a number
                gainSlider.grabFocus();
                return;
            }

            // Check for changes
            if (settings.getGain() != gain) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Gain");
            }

            // Set gain
            gainSlider.setValue((int) (gain * 10.0f));
            settings.setGain(gain);

            return;

        }

        else if (event.getSource() == bypassBox) {

            // User selected/deselected the bypass box

            // Check for changes
            boolean bypassed = settings.isBypassed();
            // Returns without an undo edit when the box state already equals the settings.
            if (bypassed == bypassBox.isSelected()) {
                return;
            }

            // Set bypassed
            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Bypass");
            settings.setBypassed(bypassBox.isSelected());

            return;
        } else if (event.getSource() == presetPanel.getSaveButton()) {

            // The save button was clicked

            if (suppressActions) {
                // An action occurred during a focus event; ignore it
                return;
            }

            // The chooser opens in the relative presets/ folder, which is also where loadPreset
            // and the delete branch look for preset files.
            JFileChooser chooser = new JFileChooser("presets/");
            PresetFileFilter9 filter = new PresetFileFilter9(this, (byte) 0);
            chooser.addChoosableFileFilter(filter);

            // showSaveDialog blocks until the chooser closes; any result other than APPROVE_OPTION
            // saves nothing.
            int option = chooser.showSaveDialog(this);
            String fileExtension;
            if (option == JFileChooser.APPROVE_OPTION) {

                try {

                    String path = chooser.getSelectedFile().getPath();
                    String nameOnly = chooser.getSelectedFile().getName();
                    String extension = null;
                    boolean overwrite = false;
                    // The extension is taken after the last dot of the whole path, and only when
                    // that dot is neither the first nor the last character. A missing or different
                    // extension gets ".kp9" appended: "drums.txt" becomes "drums.txt.kp9", "drums"
                    // becomes "drums.kp9", and "drums.KP9" is kept because the comparison is
                    // lowercased.
                    int i = path.lastIndexOf('.');
                    fileExtension = "kp" + Integer.toString(9);
                    if (i > 0 && i < path.length() - 1) {
                        extension = path.substring(i + 1).toLowerCase();
                    }

                    if (extension == null) {
                        path += "." + fileExtension;
                        nameOnly += "." + fileExtension;
                    } else if (!extension.equals(fileExtension)) {
                        path += "." + fileExtension;
                        nameOnly += "." + fileExtension;
                    }

                    File file = new File(path);
                    // Only choosing "Yes" writes over an existing file. overwrite then stops the
                    // same name from being added to the combo box a second time.
                    if (file.exists()) {
                        Object[] options = {"Yes", "No"};
                        int n = JOptionPane.showOptionDialog(this, "The specified file already exists.  Do you want to save over it?", "Save", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                        // Index 1 is "No", the default option. Closing the dialog returns -1 and
                        // counts as no.
                        if (n != 0) {
                            return;
                        }
                        else {
                            overwrite = true;
                        }
                    }

                    // settings.writeTo decides the file contents; loadPreset reads them back with
                    // readFrom through an ObjectInputStream, so the two must stay in step.
                    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
                    settings.writeTo(oos);
                    oos.flush();
                    oos.close();

                    if (!overwrite) {
                        presetPanel.getPresetCombo().addItem(nameOnly);
                    }

                    // A successful save always leaves at least one real preset, so the combo box
                    // is enabled.
                    presetPanel.getPresetCombo().setEnabled(true);
                    // A selected "None" means the delete branch left it as the only item. The name
                    // just added at index 1 is then selected, and the placeholder at index 0 is
                    // removed. Otherwise a newly added name, now the last item, is selected.
                    // Selecting an item makes the combo box fire an action event, which reaches
                    // loadPreset(true) below.
                    if (!((String) presetPanel.getPresetCombo().getSelectedItem()).equals("None")) {
                        // The "None" entry is not present

                        if (!overwrite) {
                            // Select the new preset
                            presetPanel.getPresetCombo().setSelectedIndex(presetPanel.getPresetCombo().getItemCount() - 1);
                        }
                    } else {
                        // Remove the "None" entry
                        presetPanel.getPresetCombo().setSelectedIndex(1);
                        presetPanel.getPresetCombo().removeItemAt(0);
                    }

                } catch (FileNotFoundException e) {
                    JOptionPane.showMessageDialog(this, "Detected an error when attempting to save the preset", "Error", JOptionPane.ERROR_MESSAGE);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, "Detected an error when attempting to save the preset", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            return;
        } else if (event.getSource() == presetPanel.getDeleteButton()) {

            // The delete button was clicked

            if (suppressActions) {
                // An action occurred during a focus event; ignore it
                return;
            }

            // Deletion acts on the file named by the selected entry inside presets/. A null name
            // or a missing file shows an error and leaves the list unchanged.
            String selectedPreset = presetPanel.getSelectedPreset();
            if (selectedPreset == null) {
                JOptionPane.showMessageDialog(this, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                File presetFile = new File("presets/" + selectedPreset);
                if (presetFile.exists()) {
                    Object[] options = {"Yes", "No"};
                    int n = JOptionPane.showOptionDialog(this, "This preset will no longer be available.  Do you want to continue?", "Continue", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    // Only "Yes" goes ahead with the delete; closing the dialog counts as no.
                    // The entry is removed from the list even if the file could not be
                    // deleted.
                    if (n == 0) {
                        boolean deleted = presetFile.delete();
                        if (!deleted) {
                            JOptionPane.showMessageDialog(this, "Error deleting preset file", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        // With more than one entry, the selected entry is removed. When the last
                        // real preset is deleted, the combo box is disabled first, "None" is added
                        // and the old entry at index 0 is removed. Any selection event caused by
                        // that reaches loadPreset while the box is disabled and returns early. The
                        // save branch later uses the "None" selection to drop the placeholder.
                        if (presetPanel.getPresetCombo().getItemCount() > 1) {
                            presetPanel.getPresetCombo().removeItemAt(presetPanel.getPresetCombo().getSelectedIndex());
                        } else {
                            // Add a "None" entry and disable the combo box
                            presetPanel.getPresetCombo().setEnabled(false);
                            presetPanel.getPresetCombo().addItem("None");
                            presetPanel.getPresetCombo().removeItemAt(0);
                        }
                    }

                } else {
                    JOptionPane.showMessageDialog(this, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            return;
        } else if (event.getSource() == presetPanel.getPresetCombo()) {

            // User selected a new preset

            if (suppressActions) {
                // An action occurred during a focus event; ignore it
                return;
            }

            // Unless suppressActions is set, each selection event loads the chosen file with an
            // undo edit, including events caused by the save and delete branches changing the
            // selection.
            loadPreset(true);

            return;
        }

    }

    /**
     * Records a slider's position when it gains focus, so focusLost can tell whether it moved and
     * can take the undo edit on this value. Fields gaining focus leave savedValue alone.
     */
    public final void focusGained(FocusEvent event) {
        if (event.getSource() == ratioSlider) {

            savedValue = ratioSlider.getValue();

        } else if (event.getSource() == thresholdSlider) {

            savedValue = thresholdSlider.getValue();

        } else if (event.getSource() == attackSlider) {

            savedValue = attackSlider.getValue();

        } else if (event.getSource() == releaseSlider) {

            savedValue = releaseSlider.getValue();

        } else if (event.getSource() == gainSlider) {

            savedValue = gainSlider.getValue();

        }

        return;
    }

    /**
     * Field branches repeat the Enter handling but report bad input themselves: they set
     * suppressActions, show the message, return focus to the field, and call refresh, which puts
     * the stored value back into the field. Slider branches turn a whole drag into one undo step,
     * because stateChanged has already written each intermediate position.
     */
    public final void focusLost(FocusEvent event) {

        // Stop suppressing actions
        suppressActions = false;

        if (event.getSource() == presetPanel.getTitleField()) {

            // User entered a new preset title

            // Check for changes
            if (!settings.getTitle().equals(presetPanel.getTitleField().getText())) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Title");
            }

            // Set the title
            settings.setTitle(presetPanel.getTitleField().getText());

            if (changeCallback != null) {
                changeCallback.onChange();
            }
            if (commitCallback != null) {
                commitCallback.onClose();
            }

            return;

        }

        if (event.getSource() == thresholdField) {

            // User entered a new compressor threshold

            int threshold;
            try {
                threshold = (int) Float.parseFloat(thresholdField.getText());
                if (threshold < -50 || threshold > 0) {

                    // Suppress actions
                    suppressActions = true;

                    // Threshold needs to be between -50 and 0
                    JOptionPane.showMessageDialog(this, "Please enter a number between -50 and 0", "Error", JOptionPane.ERROR_MESSAGE);
                    // Returns focus to the field for correction; refresh then replaces the bad
                    // text with the stored threshold.
                    thresholdField.grabFocus();
                    refresh();
                    return;
                }
            } catch (NumberFormatException e) {

                // Suppress actions
                suppressActions = true;

                // Threshold needs to be a number
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                thresholdField.grabFocus();
                refresh();
                return;
            }

            // Check for changes
            if (settings.getThreshold() != threshold) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Threshold");
            }

            // Set threshold
            thresholdSlider.setValue(threshold);
            settings.setThreshold(threshold);

            return;

        } else if (event.getSource() == attackField) {

            // User entered a new compressor attack

            float attack;
            try {
                attack = Float.parseFloat(attackField.getText());
                if (attack < 0.0f || attack > 200.0f) {

                    // Suppress actions
                    suppressActions = true;

                    // Attack needs to be between 0.0 and 200.0
                    JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 200", "Error", JOptionPane.ERROR_MESSAGE);
                    attackField.grabFocus();
                    refresh();
                    return;
                }
            } catch (NumberFormatException e) {

                // Suppress actions
                suppressActions = true;

                // Attack needs to be a number
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                attackField.grabFocus();
                refresh();
                return;
            }

            // Check for changes
            if (settings.getAttack() != attack) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Attack");
            }

            // Set attack
            attackSlider.setValue((int) (attack * 10.0f));
            settings.setAttack(attack);

            return;

        } else if (event.getSource() == releaseField) {

            // User entered a new compressor release

            float release;
            try {
                release = Float.parseFloat(releaseField.getText());
                if (release < 0 || release > 5000.0f) {

                    // Suppress actions
                    suppressActions = true;

                    // Release needs to be between 0 and 5000
                    JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 5000", "Error", JOptionPane.ERROR_MESSAGE);
                    releaseField.grabFocus();
                    refresh();
                    return;
                }
            } catch (NumberFormatException e) {

                // Suppress actions
                suppressActions = true;

                // Release needs to be a number
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                releaseField.grabFocus();
                refresh();
                return;
            }

            // Check for changes
            if (settings.getRelease() != release) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Release");
            }

            // Set release
            releaseSlider.setValue((int) release);
            settings.setRelease((int) release);

            return;

        } else if (event.getSource() == gainField) {

            // User entered a new compressor output gain

            float gain;
            try {
                gain = Float.parseFloat(gainField.getText());
                if (gain < -20.0f || gain > 20.0f) {

                    // Suppress actions
                    suppressActions = true;

                    // Gain needs to be between -20.0 and 20.0
                    JOptionPane.showMessageDialog(this, "Please enter a number between -20 and 20", "Error", JOptionPane.ERROR_MESSAGE);
                    gainField.grabFocus();
                    refresh();
                    return;
                }
            } catch (NumberFormatException e) {

                // Suppress actions
                suppressActions = true;

                // Gain needs to be a number
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                gainField.grabFocus();
                refresh();
                return;
            }

            // Check for changes
            if (settings.getGain() != gain) {
                AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Gain");
            }

            // Set gain
            gainSlider.setValue((int) (gain * 10.0f));
            settings.setGain(gain);

            return;

        } else if (event.getSource() == ratioSlider) {

            // Change compression / expansion ratio

            // Check for changes
            int value = ratioSlider.getValue();
            if (value == savedValue) {
                return;
            }

            // Record change
            float compressRatio = 1.0f;
            float expandRatio = 1.0f;

            // Truncation makes positions 81 to 99 all store compress 1 and expand 1. For example,
            // 85 gives compress 1.5, stored as 1, so a small move near the centre stores 1:1.
            if (savedValue != 90) {
                if (savedValue < 90) {
                    compressRatio = (100 - savedValue) / 10.0f;
                } else if (savedValue > 90) {
                    expandRatio = (savedValue - 80) / 10.0f;
                }
            }

            settings.setCompressRatio((int) compressRatio);
            settings.setExpandRatio((int) expandRatio);

            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Ratio");

            // Set ratio
            compressRatio = 1.0f;
            expandRatio = 1.0f;

            if (value != 90) {
                if (value < 90) {
                    compressRatio = (100 - value) / 10.0f;
                } else if (value > 90) {
                    expandRatio = (value - 80) / 10.0f;
                }
            }

            settings.setCompressRatio((int) compressRatio);
            settings.setExpandRatio((int) expandRatio);

            return;

        } else if (event.getSource() == thresholdSlider) {

            // Change compressor threshold

            // Check for changes
            int value = thresholdSlider.getValue();
            if (value == savedValue) {
                return;
            }

            // Record change
            int threshold = savedValue;
            settings.setThreshold(threshold);
            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Threshold");

            // Set threshold
            threshold = value;
            settings.setThreshold(threshold);

            return;

        } else if (event.getSource() == attackSlider) {

            // Change compressor attack

            // Check for changes
            int value = attackSlider.getValue();
            if (value == savedValue) {
                return;
            }

            // Record change
            float attack = savedValue / 10.0f;
            settings.setAttack(attack);
            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Attack");

            // Set attack
            attack = value / 10.0f;
            settings.setAttack(attack);

            return;

        } else if (event.getSource() == releaseSlider) {

            // Change compressor release

            // Check for changes
            int value = releaseSlider.getValue();
            if (value == savedValue) {
                return;
            }

            // Record change
            int release = savedValue;
            settings.setRelease(release);
            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Release");

            // Set release
            release = value;
            settings.setRelease(release);

            return;

        } else if (event.getSource() == gainSlider) {

            // Change compressor output gain

            // Check for changes
            int value = gainSlider.getValue();
            if (value == savedValue) {
                return;
            }

            // Record change
            float gain = savedValue / 10.0f;
            settings.setGain(gain);
            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Gain");

            // Set gain
            gain = value / 10.0f;
            settings.setGain(gain);

            return;

        }

    }

    /**
     * This runs on every slider movement, including setValue calls from refresh and the
     * field handlers. It writes straight into the settings and records no undo step; undo for
     * slider drags is handled in focusLost.
     */
    public final void stateChanged(ChangeEvent event) {

        if (event.getSource() == ratioSlider) {

            // User changed compression / expansion ratio

            int ratio = ratioSlider.getValue();
            float compressRatio = 1.0f;
            float expandRatio = 1.0f;
            String text;
            // Position 90 leaves both ratios at 1. Below 90, i = 100 - ratio gives the compress
            // side: 70 gives 30, shown as "3.0:1.0". Above 90, j = ratio - 80 gives the expand
            // side: 110 gives 30, shown as "1.0:3.0". The field shows tenths, but the settings get
            // the truncated whole number.
            if (ratio == 90) {
                ratioField.setText("1.0:1.0");
                ratioLabel.setText("Ratio:");
            } else if (ratio < 90) {
                int i = 100 - ratio;
                text = Float.toString(i / 10.0f) + ":1.0";
                ratioField.setText(text);
                ratioLabel.setText("Ratio (compress):");
                compressRatio = i / 10.0f;
            } else if (ratio > 90) {
                int j = ratio - 80;
                text = "1.0:" + Float.toString(j / 10.0f);
                ratioField.setText(text);
                ratioLabel.setText("Ratio (expand):");
                expandRatio = j / 10.0f;
            }

            settings.setCompressRatio((int) compressRatio);
            settings.setExpandRatio((int) expandRatio);

            return;

        } else if (event.getSource() == thresholdSlider) {

            // User selected a new compressor threshold

            int threshold = thresholdSlider.getValue();
            // Threshold positions equal the stored value, so no scaling applies.
            thresholdField.setText(Integer.toString(threshold));
            settings.setThreshold(threshold);

            return;

        } else if (event.getSource() == attackSlider) {

            // User selected a new compressor attack

            float attack = attackSlider.getValue() / 10.0f;
            attackField.setText(Float.toString(attack));
            settings.setAttack(attack);

            return;

        } else if (event.getSource() == releaseSlider) {

            // User selected a new compressor release

            int release = releaseSlider.getValue();
            // Shown here as an integer string, while refresh shows the same release through
            // Float.toString: "50" here, "50.0" after refresh.
            releaseField.setText(Integer.toString(release));
            settings.setRelease(release);

            return;

        } else if (event.getSource() == gainSlider) {

            // User selected a new compressor output gain

            float gain = gainSlider.getValue() / 10.0f;
            gainField.setText(Float.toString(gain));
            settings.setGain(gain);

            return;

        }

    }

    /**
     * Replaces the settings with the contents of presets/ plus the selected name, read with
     * readFrom, then calls refresh. With the combo box disabled there is no preset, and nothing is
     * recorded or read. doRecord decides whether an undo edit is added; it is added before the
     * read is tried, so an edit is recorded even when the read then fails.
     */
    private void loadPreset(boolean doRecord) {
        if (!presetPanel.getPresetCombo().isEnabled()) {
            // There are no presets
            return;
        }
        if (doRecord) {
            AppContext.undoManager.addEdit(new Object[] {settings}, "Undo Compressor Preset");
        }
        String selectedPreset = presetPanel.getSelectedPreset();
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream("presets/" + selectedPreset));
            settings.readFrom(ois);
            ois.close();
            refresh();
        } catch (IOException e) {
            // refresh is skipped on failure, so the controls keep their previous text and
            // positions.
            JOptionPane.showMessageDialog(this, "Detected an error when attempting to read the preset", "Error", JOptionPane.ERROR_MESSAGE);
        }
        return;
    }

    /**
     * Copies the settings into every control. Each slider's setValue fires stateChanged when the
     * position changes, which writes the slider's value back into the settings and the field.
     * Attack and gain therefore pass through the tenths scaling: attack 0.25 becomes 0.2 when the
     * slider moves to 2. Each field is then set from the settings as they stand after that.
     */
    @Override
    public final void refresh() {
        presetPanel.getTitleField().setText(settings.getTitle());
        // Inverse of the slider mapping: compress 5 gives 100 - 50 = 50, and expand 5 gives 50 +
        // 80 = 130. A compress ratio of 1 with expand above 1 falls to the last branch.
        if (settings.getCompressRatio() == 1 && settings.getExpandRatio() == 1) {
            ratioSlider.setValue(90);
        } else if (settings.getCompressRatio() > 1) {
            ratioSlider.setValue(100 - (settings.getCompressRatio() * 10));
        } else {
            ratioSlider.setValue((settings.getExpandRatio() * 10) + 80);
        }
        thresholdSlider.setValue(settings.getThreshold());
        thresholdField.setText(Integer.toString(settings.getThreshold()));
        attackSlider.setValue((int) (settings.getAttack() * 10.0f));
        attackField.setText(Float.toString(settings.getAttack()));
        releaseSlider.setValue(settings.getRelease());
        releaseField.setText(Float.toString(settings.getRelease()));
        gainSlider.setValue((int) (settings.getGain() * 10.0f));
        gainField.setText(Float.toString(settings.getGain()));
        bypassBox.setSelected(settings.isBypassed());
        return;
    }

}
