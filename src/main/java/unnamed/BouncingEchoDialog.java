/*
 * Builds and runs a Swing editor for a BouncingEcho effect. The effect holds taps drawn as points
 * on a graph, each with a repetition column along x and a delay along y, plus an effect-wide
 * decay, tap limit, bypass flag and title. Mouse gestures on the EchoGraph, the sliders, the text
 * fields and the spinner all write straight into the shared effect and then call refresh, which
 * copies the effect back into every control. selectedPoint picks the tap the controls show. Undo
 * entries go through AppContext.undoManager.addEdit while the effect still holds its earlier
 * values, and slider and spinner moves become one undo entry when the control loses focus. Presets
 * are written and read with object streams in the presets directory, and the preset combo is kept
 * in step with those files.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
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
 * One instance listens to all of its own controls, and each handler branches on e.getSource(), so
 * a new control must be compared against the right field in every handler it registers with.
 */
public final class BouncingEchoDialog extends BaseDialog implements Refreshable, ActionListener, FocusListener,
		MouseListener, MouseMotionListener, ChangeListener {
	
	private ButtonPanel closeBar;
	private RepetitionsPanel repetitionSpinner;
	private PresetPanel presetPanel;
	
	private JTextField repetitionField;
	private JSlider repetitionSlider;
	private JTextField delayField;
	private JSlider delaySlider;
	private JTextField decayField;
	private JSlider decaySlider;
	private JButton removeButton;
	private JButton removeAllButton;
	private JCheckBox bypassBox;

	private EchoGraph echoGraph;
	private EchoInfoPanel pointInfoPanel;
	
	/**
	 * The effect being edited; it is shared with the caller and every handler changes it in place.
	 */
	BouncingEcho effect;
	static final Color grayColor = new Color(100, 100, 100);
	
	/**
	 * Index of the tap the controls show and edit; 0 is the first endpoint and getTapCount() - 1
	 * the last, and both removeButton and mouseDragged treat these two as fixed.
	 */
	int selectedPoint;
	
	/**
	 * Either callback may be null; after a title change both run, onChange first.
	 */
	private ChangeCallback editCallback;
	private CloseCallback appliedCallback;
	
	/**
	 * Control value captured in focusGained and compared in focusLost, so a whole slider or
	 * spinner gesture becomes a single undo entry.
	 */
	private int valueBeforeFocus;
	/**
	 * Set when focusLost rejects a field's text; while true, the close, save, delete and
	 * preset-combo actions return at once, and each focusLost call clears it first.
	 */
	private boolean inputError;
	
	/**
	 * loadPreset chooses whether the preset selected in the combo is read into patchEffect as the
	 * dialog opens; that load records no undo entry.
	 */
	public BouncingEchoDialog(BouncingEcho patchEffect, String trackFileName, ChangeCallback prevEditCallback, CloseCallback prevAppliedCallback, boolean loadPreset) {
		// initialize dialog
		super(AppContext.frame, patchEffect);
		// Bound to the Escape key further down through the close button's window-wide input map.
		EscapeAction2 escapeAction = new EscapeAction2(this);
		setTitle("Bouncing Echo");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        getContentPane().setLayout(layout);
        
        // preset panel
        presetPanel = new PresetPanel(trackFileName, patchEffect);
        // Both Enter and focus loss in the title field commit the title; save, delete and combo
        // selection are handled in actionPerformed.
        presetPanel.getTitleField().addActionListener(this);
        presetPanel.getTitleField().addFocusListener(this);
        presetPanel.getSaveButton().addActionListener(this);
        presetPanel.getDeleteButton().addActionListener(this);
        presetPanel.getPresetCombo().addActionListener(this);
        
        // The same constraints object is reused for every content-pane child, so later cells
        // inherit any insets and weights set before them unless they are reset.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets.left = 5;
        c.insets.top = 5;
        
        layout.setConstraints(presetPanel, c);
        getContentPane().add(presetPanel);
	        
        // main panel
          JPanel p = new JPanel();
          GridBagLayout layoutMain = new GridBagLayout();
          GridBagConstraints cMain = new GridBagConstraints();
          p.setLayout(layoutMain);
        
          // graph panel
            JPanel pGraph = new JPanel();
            GridBagLayout layoutGraph = new GridBagLayout();
            GridBagConstraints cGraph = new GridBagConstraints();
            pGraph.setLayout(layoutGraph);
	        
	         // main graph
	          echoGraph = new EchoGraph(this);
	          // Pressed, clicked and dragged events on the graph select, add and move taps; each
	          // listener method ignores any other source.
	          echoGraph.addMouseMotionListener(this);
	          echoGraph.addMouseListener(this);
	          cGraph.gridx = 0;
	          cGraph.gridy = 0;
	          cGraph.weightx = 1;
	          cGraph.weighty = 1;
	          cGraph.fill = GridBagConstraints.BOTH;
	          cGraph.anchor = GridBagConstraints.NORTHWEST;
	          layoutGraph.setConstraints(echoGraph, cGraph);
	          pGraph.add(echoGraph);
	          
	         // point info panel
	          pointInfoPanel = new EchoInfoPanel(this);
	          cGraph.gridy = 1;
	          cGraph.insets.top = 5;
	          layoutGraph.setConstraints(pointInfoPanel, cGraph);
	          pGraph.add(pointInfoPanel);
        	
            cMain.gridx = 0;
            cMain.gridy = 0;
            cMain.weightx = 1;
            cMain.weighty = 1;
            cMain.anchor = GridBagConstraints.NORTHWEST;
            cMain.fill = GridBagConstraints.BOTH;
            layoutMain.setConstraints(pGraph, cMain);
           p.add(pGraph);
           
           // sliders panel
	        JPanel pSliders = new JPanel();
	        GridBagLayout layoutSliders = new GridBagLayout();
	        GridBagConstraints cSliders = new GridBagConstraints();
	        pSliders.setLayout(layoutSliders);
	        
	         // repetition text input + label
	          JLabel label;
	          label = new JLabel("Repetition:"); label.setFont(Fonts.getDefaultFont());
	          cSliders.gridx = 0;
	          cSliders.gridy = 0;
	          cSliders.weightx = 0;
	          cSliders.weighty = 1;
	          cSliders.fill = GridBagConstraints.HORIZONTAL;
	          cSliders.anchor = GridBagConstraints.NORTHWEST;
	          layoutSliders.setConstraints(label, cSliders);
	          pSliders.add(label);
	          
	          // Starting text only; refresh overwrites it with the selected tap's repetition once
	          // the effect is assigned.
	          repetitionField = new JTextField(3);
	          repetitionField.setText("1");
	          repetitionField.addFocusListener(this);
	          repetitionField.addActionListener(this);
	          repetitionField.setToolTipText("Enter repetition number for current point");
	          cSliders.gridx = 1; cSliders.insets.left = 5;
	          layoutSliders.setConstraints(repetitionField, cSliders);
	          pSliders.add(repetitionField);
	          
	         // repetition slider
	          JLabel sliderLabelMinPos0 = new SliderLabel2(this, "0");
	          JLabel sliderLabelMinPos1 = new SliderLabel2(this, "10");
	          JLabel sliderLabelMinPos2 = new SliderLabel2(this, "20");
	          JLabel sliderLabelMinPos3 = new SliderLabel2(this, "30");
	          JLabel sliderLabelMinPos4 = new SliderLabel2(this, "40");
	          JLabel sliderLabelMinPos5 = new SliderLabel2(this, "50");
	          // Keys are slider values, and each label is drawn at its matching tick.
	          Hashtable labelTable = new Hashtable();
	          labelTable.put(new Integer(0), sliderLabelMinPos0);
	          labelTable.put(new Integer(10), sliderLabelMinPos1);
	          labelTable.put(new Integer(20), sliderLabelMinPos2);
	          labelTable.put(new Integer(30), sliderLabelMinPos3);
	          labelTable.put(new Integer(40), sliderLabelMinPos4);
	          labelTable.put(new Integer(50), sliderLabelMinPos5);
	          
	          // The 0 to 50 range matches the columns the mouse handlers clamp to. The slider
	          // starts disabled because selectedPoint starts at the first endpoint, which refresh
	          // keeps locked.
	          repetitionSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 1);
	          repetitionSlider.setMajorTickSpacing(10);
	          repetitionSlider.setMinorTickSpacing(2);
	          repetitionSlider.setPaintTicks(true);
	          repetitionSlider.setPaintLabels(true);
	          repetitionSlider.setFont(Fonts.tickFont());
	          repetitionSlider.setLabelTable(labelTable);
	          
	          repetitionSlider.addChangeListener(this);
	          repetitionSlider.addFocusListener(this);
	          repetitionSlider.setToolTipText("Change repetition for current point");
	          
	          repetitionSlider.setEnabled(false);
	          
	          cSliders.gridx = 2; cSliders.weightx = 1;
	          layoutSliders.setConstraints(repetitionSlider, cSliders);
	          pSliders.add(repetitionSlider);
	        
	         // decay text input + label
	          JLabel label2;
	          label2 = new JLabel("Decay (%):"); label2.setFont(Fonts.getDefaultFont());
	          cSliders.gridx = 0;
	          cSliders.gridy = 1;
	          cSliders.weightx = 0;
	          cSliders.insets.left = 0;
	          layoutSliders.setConstraints(label2, cSliders);
	          pSliders.add(label2);
	          
	          // Decay is shown in percent, and both actionPerformed and focusLost divide by 100
	          // before storing it, so 75 is stored as 0.75.
	          decayField = new JTextField(3);
	          decayField.setText("100");
	          decayField.addFocusListener(this);
	          decayField.addActionListener(this);
	          decayField.setToolTipText("Enter decay");
	          cSliders.gridx = 1; cSliders.insets.left = 5;
	          layoutSliders.setConstraints(decayField, cSliders);
	          pSliders.add(decayField);
	          
	         // decay slider
	          JLabel sliderLabelDecayPos0 = new SliderLabel2(this, "0");
	          JLabel sliderLabelDecayPos1 = new SliderLabel2(this, "20");
	          JLabel sliderLabelDecayPos2 = new SliderLabel2(this, "40");
	          JLabel sliderLabelDecayPos3 = new SliderLabel2(this, "60");
	          JLabel sliderLabelDecayPos4 = new SliderLabel2(this, "80");
	          JLabel sliderLabelDecayPos5 = new SliderLabel2(this, "100");
	          Hashtable decayLabelTable = new Hashtable();
	          decayLabelTable.put(new Integer(0), sliderLabelDecayPos0);
	          decayLabelTable.put(new Integer(20), sliderLabelDecayPos1);
	          decayLabelTable.put(new Integer(40), sliderLabelDecayPos2);
	          decayLabelTable.put(new Integer(60), sliderLabelDecayPos3);
	          decayLabelTable.put(new Integer(80), sliderLabelDecayPos4);
	          decayLabelTable.put(new Integer(100), sliderLabelDecayPos5);
	          
	          // Runs from 0 to 100 percent, and stateChanged divides the value by 100 before
	          // calling setDecay.
	          decaySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
	          decaySlider.setMajorTickSpacing(20);
	          decaySlider.setMinorTickSpacing(4);
	          decaySlider.setPaintTicks(true);
	          decaySlider.setPaintLabels(true);
	          decaySlider.setFont(Fonts.tickFont());
	          decaySlider.setLabelTable(decayLabelTable);
	          
	          decaySlider.addChangeListener(this);
	          decaySlider.addFocusListener(this);
	          decaySlider.setToolTipText("Move to change decay");
	          
	          cSliders.gridx = 2; cSliders.weightx = 1;
	          layoutSliders.setConstraints(decaySlider, cSliders);
	          pSliders.add(decaySlider);
	        
	         // add the sliders panel below the graph
	          cMain.gridy = 1; cMain.weighty = 0; cMain.insets.top = 5;
	          // The sliders go in row 1 under the graph with no vertical weight, so any extra
	          // height goes to the graph.
	          layoutMain.setConstraints(pSliders, cMain);
	        p.add(pSliders);
	        
	         // delay slider and contents panel
	          JPanel pRandomize = new JPanel();
	          GridBagLayout layoutRandomize = new GridBagLayout();
	          GridBagConstraints cRandomize = new GridBagConstraints();
	          pRandomize.setLayout(layoutRandomize);
	        
	           // delay text input + label
	            JLabel label3;
	            label3 = new JLabel("Delay (ms):"); label3.setFont(Fonts.getDefaultFont());
	            cRandomize.gridx = 0;
	            cRandomize.gridy = 0;
	            cRandomize.weightx = 1;
	            cRandomize.weighty = 0;
	            cRandomize.fill = GridBagConstraints.HORIZONTAL;
	            cRandomize.anchor = GridBagConstraints.NORTHWEST;
	            layoutRandomize.setConstraints(label3, cRandomize);
	            pRandomize.add(label3);
	            
	            delayField = new JTextField(3);
	            delayField.setText("100");
	            delayField.addFocusListener(this);
	            delayField.addActionListener(this);
	            delayField.setToolTipText("Enter delay between repetitions");
	            cRandomize.gridy = 1;
	            cRandomize.insets.top = 5;
	            layoutRandomize.setConstraints(delayField, cRandomize);
	            pRandomize.add(delayField);
	            
	           // delay slider
	                JLabel sliderLabelMaxPos0 = new SliderLabel2(this, "0");
	            JLabel sliderLabelMaxPos1 = new SliderLabel2(this, "250");
	            JLabel sliderLabelMaxPos2 = new SliderLabel2(this, "500");
	            JLabel sliderLabelMaxPos3 = new SliderLabel2(this, "750");
	            JLabel sliderLabelMaxPos4 = new SliderLabel2(this, "1000");
	            Hashtable maxLabelTable = new Hashtable();
	            maxLabelTable.put(new Integer(0), sliderLabelMaxPos0);
	            maxLabelTable.put(new Integer(250), sliderLabelMaxPos1);
	            maxLabelTable.put(new Integer(500), sliderLabelMaxPos2);
	            maxLabelTable.put(new Integer(750), sliderLabelMaxPos3);
	            maxLabelTable.put(new Integer(1000), sliderLabelMaxPos4);
	            
	            // Vertical, from 0 to 1000 ms, which is the same range the mouse handlers clamp
	            // the y position to and the delay field accepts.
	            delaySlider = new JSlider(JSlider.VERTICAL, 0, 1000, 100);
	            delaySlider.setMajorTickSpacing(250);
	            delaySlider.setMinorTickSpacing(50);
	            delaySlider.setPaintTicks(true);
	            delaySlider.setPaintLabels(true);
	            delaySlider.setFont(Fonts.tickFont());
	            delaySlider.setLabelTable(maxLabelTable);
	            
	            delaySlider.addChangeListener(this);
	            delaySlider.addFocusListener(this);
	            delaySlider.setToolTipText("Move to change delay between repetitions");
	            
	            cRandomize.gridy = 2; cRandomize.weighty = 1;
	            cRandomize.fill = GridBagConstraints.VERTICAL;
	            layoutRandomize.setConstraints(delaySlider, cRandomize);
	            pRandomize.add(delaySlider);
	          
	         // The delay column goes to the right of the graph in row 0. cMain still carries the
	         // gridy, weights and insets from the sliders row, so each is reset here.
	         cMain.gridx = 1;
	         cMain.weightx = 0;
	         cMain.gridy = 0;
	         cMain.weighty = 1;
	         cMain.insets.top = 0;
	         cMain.insets.left = 5;
	         layoutMain.setConstraints(pRandomize, cMain);
	        p.add(pRandomize);
	        
           // The main panel takes row 1 of the content pane with all spare height. The bottom
           // inset set here carries over to the close bar and the right panel.
           c.gridy = 1;
           c.weighty = 1;
           c.insets.bottom = 5;
          layout.setConstraints(p, c);
         getContentPane().add(p);
         
         // close bar
         closeBar = new ButtonPanel();
         closeBar.getCloseButton().addActionListener(this);
         // Escape is caught anywhere in the focused window and routed to escapeAction through the
         // close button's input and action maps.
         closeBar.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
         closeBar.getCloseButton().getActionMap().put("pressed ESCAPE", escapeAction);
         // The close bar sits in column 1, row 0, beside the preset panel.
         c.gridx = 1;
         c.gridy = 0;
         c.weightx = 0;
         c.weighty = 0;
         c.insets.right = 5;
         c.insets.top = 5;
         c.insets.left = 10;
        layout.setConstraints(closeBar, c);
        getContentPane().add(closeBar);
        
         // right side panel
         JPanel pRight = new JPanel();
         GridBagLayout layoutRight = new GridBagLayout();
         GridBagConstraints cRight = new GridBagConstraints();
         pRight.setLayout(layoutRight);

         	// remove single point button
            removeButton = new JButton("Remove");
            removeButton.setFont(Fonts.getDefaultFont());
            removeButton.addActionListener(this);
            removeButton.setToolTipText("Click to remove a point");
            cRight.gridx = 0;
            cRight.gridy = 0;
            cRight.weightx = 1;
            cRight.weighty = 0;
            cRight.fill = GridBagConstraints.HORIZONTAL;
            cRight.anchor = GridBagConstraints.NORTHWEST;
            layoutRight.setConstraints(removeButton, cRight);
          pRight.add(removeButton);

            // remove all points button
            removeAllButton = new JButton("Remove All");
            removeAllButton.setFont(Fonts.getDefaultFont());
            removeAllButton.addActionListener(this);
            removeAllButton.setToolTipText("Click to remove all points");
            cRight.gridy = 1; cRight.insets.top = 5;
            layoutRight.setConstraints(removeAllButton, cRight);
          pRight.add(removeAllButton);
          
            // max repetition spinner
            repetitionSpinner = new RepetitionsPanel(this);
            repetitionSpinner.getSpinner().addChangeListener(this);
            // The focus listener goes on the spinner's editor field, because that component gets
            // keyboard focus. focusGained and focusLost compare against this same component.
            repetitionSpinner.getSpinner().getEditor().getComponent(0).addFocusListener(this);
            cRight.gridy = 2;
            layoutRight.setConstraints(repetitionSpinner, cRight);
          pRight.add(repetitionSpinner);
          
            // bypass checkbox
            bypassBox = new JCheckBox("Bypass");
            bypassBox.setFont(Fonts.getDefaultFont());
            bypassBox.addActionListener(this);
            bypassBox.setToolTipText("Click to bypass this effect");
            cRight.gridy = 3;
            layoutRight.setConstraints(bypassBox, cRight);
          pRight.add(bypassBox);
          
          	// filler panel
            JPanel pFiller = new JPanel();
            // An empty filler takes the spare height so the buttons stay packed at the top of the
            // column.
            cRight.gridy = 4; cRight.weighty = 1;
            layoutRight.setConstraints(pFiller, cRight);
          pRight.add(pFiller);

         c.gridy = 1; c.weighty = 1;
        layout.setConstraints(pRight, c);
       getContentPane().add(pRight);
         
       // set other components
        effect = patchEffect;
        selectedPoint = 0;
        editCallback = prevEditCallback;
        appliedCallback = prevAppliedCallback;
        valueBeforeFocus = 0;

        // load effect preset
        if (loadPreset) loadPreset(false);
        // The load at construction records no undo entry and returns at once when the combo is
        // disabled. refresh can fire stateChanged through the sliders, which writes the same
        // values back into the effect.
        refresh();
        // Cleared after refresh so the dialog opens accepting actions.
        inputError = false;
		
        // Sizes the dialog to the preferred sizes of the laid-out panels.
        pack();
	}
	
    
    /**
     * Handles the buttons, the preset combo, the checkbox and Enter in the text fields. Enter with
     * a bad value shows no message here. It moves focus off the field, so that field's focusLost
     * then runs its own check.
     */
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeBar.getCloseButton()) {
            // ignore if an input error was found
            if (inputError) return;
            dispose();
		} else if (e.getSource() == presetPanel.getSaveButton()) {
            // ignore if an input error was found
            if (inputError) return;
            
			// show a file chooser
			BouncingEchoDialog parentDialog = this;
			// The chooser opens in the presets directory under the working directory, which is the
			// same directory that loadPreset and the delete action read from.
			JFileChooser fileChooser = new JFileChooser("presets/");
			fileChooser.addChoosableFileFilter(new PresetFileFilter2(parentDialog));
			
			// show the save dialog
			int returnValue = fileChooser.showSaveDialog(parentDialog);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				try {
					// make sure that the file has an effect preset extension
					String path = fileChooser.getSelectedFile().getPath();
					String filename = fileChooser.getSelectedFile().getName();
					// The preset extension is added unless the name already ends with it, compared
					// in lower case. So notes.txt becomes notes.txt plus a dot and the extension,
					// a name with no dot just gains it, and a name ending in a dot gets a second
					// dot before it.
					int dot = path.lastIndexOf('.');
					String extension = null;
					String presetExtension = "kp" + Integer.toString(13);
					if ((dot > 0) && (dot < (path.length() - 1))) {
						extension = path.substring(dot + 1).toLowerCase();
					}
					if (extension == null) {
						path += "." + presetExtension;
						filename += "." + presetExtension;
					} else {
						if (!extension.equals(presetExtension)) {
							path += "." + presetExtension;
							filename += "." + presetExtension;
						}
					}
					File f = new File(path);
					
					// check if the file already exists
					int file = 0;
					// A new file leaves file at 0. An overwrite sets it to 1, because that file
					// already has a combo entry and must not be added again.
					if (f.exists()) {
						Object[] options = {"Yes", "No"};
						int n = JOptionPane.showOptionDialog(parentDialog, "The specified file already exists.  Do you want to save over it?",
												"Save",
												JOptionPane.YES_NO_OPTION,
												JOptionPane.WARNING_MESSAGE,
												null,
												options,
												options[1]);

						// cancelled
						if (n != JOptionPane.YES_OPTION) return;
						file = 1;
					}

					// save the preset file
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(path));
					// writeTo serialises the current effect; failures to open or write the file
					// fall to the catch blocks below.
					parentDialog.effect.writeTo(objectOutputStream);
					objectOutputStream.flush();
					objectOutputStream.close();

					// add a new file to the preset list and enable it
					if (file == 0) parentDialog.presetPanel.getPresetCombo().addItem(filename);
					// Enabling matters because loadPreset does nothing while the combo is
					// disabled, which is its state while only the None placeholder is listed.
					parentDialog.presetPanel.getPresetCombo().setEnabled(true);

					// select the new preset (if there is no preset selected)
					String selectedItem = (String) parentDialog.presetPanel.getPresetCombo().getSelectedItem();
					// With a real preset selected, a newly added file becomes the selection. With
					// None selected, index 1 is the file just added after the placeholder; it is
					// selected and the placeholder at index 0 is dropped. Changing the selection
					// fires the combo's action event, which runs loadPreset(true) on the chosen
					// file.
					if (!selectedItem.equals("None")) {
						if (file == 0) parentDialog.presetPanel.getPresetCombo().setSelectedIndex(
										   parentDialog.presetPanel.getPresetCombo().getItemCount() - 1);
					} else {
						parentDialog.presetPanel.getPresetCombo().setSelectedIndex(1);
						parentDialog.presetPanel.getPresetCombo().removeItemAt(0);
					}
				} catch (FileNotFoundException ex) {
					JOptionPane.showMessageDialog(parentDialog, "Detected an error when attempting to save the preset",
									"Error",
									JOptionPane.ERROR_MESSAGE);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(parentDialog, "Detected an error when attempting to save the preset",
									"Error",
									JOptionPane.ERROR_MESSAGE);
				}
			}
        } else if (e.getSource() == presetPanel.getDeleteButton()) {
            // ignore if an input error was found
            if (inputError) return;
            
			// delete the selected preset file
			BouncingEchoDialog parentDialog = this;
			// getSelectedPreset may return null, which is reported the same way as a missing file.
			String selectedItem = presetPanel.getSelectedPreset();
			if (selectedItem != null) {
				File f = new File("presets/" + selectedItem);
				if (f.exists()) {
					Object[] options = {"Yes", "No"};
					int n = JOptionPane.showOptionDialog(parentDialog, "This preset will no longer be available.  Do you want to continue?",
											"Continue",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE,
											null,
											options,
											options[1]);

					// cancelled
					if (n != JOptionPane.YES_OPTION) return;

					// delete the file
					boolean success = f.delete();
					// A failed delete shows a message, but the combo entry is still removed below.
					if (!success) {
						JOptionPane.showMessageDialog(parentDialog, "Error deleting preset file", "Error", JOptionPane.ERROR_MESSAGE);
					}

					// remove the preset ComboBox entry
					if (parentDialog.presetPanel.getPresetCombo().getItemCount() > 1) {
						// With several entries, the selected one is removed. This moves the
						// selection, which can fire the combo's action and load the newly selected
						// preset.
						parentDialog.presetPanel.getPresetCombo().removeItemAt(parentDialog.presetPanel.getPresetCombo().getSelectedIndex());

					// unless it's the last item, in which case just change its name
					} else {
						// With only one entry left, the combo is disabled first so loadPreset
						// ignores the change. None is then added before the old entry is removed,
						// so the combo never becomes empty.
						parentDialog.presetPanel.getPresetCombo().setEnabled(false);
						parentDialog.presetPanel.getPresetCombo().addItem("None");
						parentDialog.presetPanel.getPresetCombo().removeItemAt(0);
					}

				// cannot find preset file
				} else {
					JOptionPane.showMessageDialog(parentDialog, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
				}

			// cannot find preset file
			} else {
				JOptionPane.showMessageDialog(parentDialog, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
			}
        } else if (e.getSource() == presetPanel.getPresetCombo()) {
            // ignore if an input error was found
            if (inputError) return;
            
			// load the preset
			loadPreset(true);
        } else if (e.getSource() == presetPanel.getTitleField()) {
			// title has changed so update it
			if (!effect.getTitle().equals(presetPanel.getTitleField().getText())) {
				// An undo entry is added only when the text differs, but the title is set and both
				// callbacks run either way.
				Object[] effectEditStates = {effect};
				AppContext.undoManager.addEdit(effectEditStates, "Undo Bouncing Echo Title");
				
			}
			effect.setTitle(presetPanel.getTitleField().getText());
			if (editCallback != null) editCallback.onChange();
			if (appliedCallback != null) appliedCallback.onClose();
			
        } else if (e.getSource() == repetitionField) {
			try {
				// invalid repetition field
				int repField = Integer.parseInt(repetitionField.getText());
				// The Enter path checks against the effect's tap limit. Moving focus away lets
				// focusLost run its fixed 0 to 50 check. The repetition slider is disabled at
				// endpoints, so focus goes to the delay field instead.
				if (repField < 0 || repField > effect.getTapLimit()) {
					if (repetitionSlider.isEnabled()) repetitionSlider.grabFocus();
					else delayField.grabFocus();
					return;
				}

				// update
				if (effect.getTapDelay(selectedPoint) != repField) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Repetition");

				}
				effect.setTapDelay(repField, selectedPoint);
				refresh();
			} catch (NumberFormatException ex) {
				if (repetitionSlider.isEnabled()) repetitionSlider.grabFocus();
				else delayField.grabFocus();
			}
        }else if (e.getSource() == delayField) {
			try {
				// invalid delay field
				float delayField = Float.parseFloat(this.delayField.getText());
				if (delayField < 0 || delayField > 1000) {
					delaySlider.grabFocus();
					return;
				}

				// update
				if (effect.getTapGain(selectedPoint) != delayField) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Delay");

				}
				effect.setTapGain(delayField, selectedPoint);
				refresh();
			} catch (NumberFormatException ex) {
				delaySlider.grabFocus();
			}
        } else if (e.getSource() == decayField) {
			try {
				// invalid decay field
				float decayField = Float.parseFloat(this.decayField.getText());
				if (decayField < 0 || decayField > 100) {
					decaySlider.grabFocus();
					return;
				}

				// update
				if (effect.getDecay() != decayField / 100) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Decay");

				}
				effect.setDecay(decayField / 100);
				refresh();
			} catch (NumberFormatException ex) {
				decaySlider.grabFocus();
			}
        } else if (e.getSource() == bypassBox) {
			// Returns when the effect already matches the box, so no empty undo entry is recorded.
			// No refresh is needed because the checkbox already shows the new state.
			if (effect.isBypassed() == bypassBox.isSelected()) return;
			Object[] effectEditStates = {effect};
			AppContext.undoManager.addEdit(effectEditStates, "Undo Bouncing Echo Bypass");
			effect.setBypassed(bypassBox.isSelected());
        } else if (e.getSource() == removeButton) {
			// don't allow endpoints to be removed
			if (selectedPoint == 0 || selectedPoint == effect.getTapCount() - 1) {
				// Index 0 and getTapCount() - 1 are the endpoints; no path in this dialog removes
				// them.
				JOptionPane.showMessageDialog(this, "Cannot remove end points", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// remove point
			Object[] effectEditStates = {effect};
			AppContext.undoManager.addEdit(effectEditStates, "Undo Remove Echo Point");
			effect.removeTap(selectedPoint);
			// refresh redraws the controls from whichever tap is now at selectedPoint.
			refresh();
        } else if (e.getSource() == removeAllButton) {
			// remove all points except endpoints
			Object[] effectEditStates = {effect};
			AppContext.undoManager.addEdit(effectEditStates, "Undo Remove Echo Points");
			// Runs from the last interior index down to 1, so no index still to be visited shifts
			// when a tap is removed. With 5 taps it removes indices 3, 2, then 1; with only the
			// two endpoints the loop does not run.
			for (int curPoint = effect.getTapCount() - 2; curPoint > 0; curPoint--) {
				effect.removeTap(curPoint);
			}	
			// Falls back to the first endpoint, since the old index may no longer exist.
			selectedPoint = 0;
			refresh();
		}
    }
	
	
	/**
	 * Records the control's value at the start of a gesture so that focusLost can tell whether
	 * anything changed.
	 */
	public final void focusGained(FocusEvent e) {
		// The spinner value is read as an Integer, matching the Integer that refresh sets.
		if (e.getSource() == repetitionSpinner.getSpinner().getEditor().getComponent(0)) {
			valueBeforeFocus = (Integer) repetitionSpinner.getSpinner().getValue();
			return;
		} else if (e.getSource() == repetitionSlider) {
			valueBeforeFocus =  repetitionSlider.getValue();
		} else if (e.getSource() == decaySlider) {
			valueBeforeFocus =  decaySlider.getValue();
		} else if (e.getSource() == delaySlider) {
			valueBeforeFocus =  delaySlider.getValue();
		}
	}
	
	
	/**
	 * Commits the text fields and turns slider and spinner gestures into undo entries. inputError
	 * is cleared on every focus loss, so it stays set only until the next control loses focus
	 * without a new rejection.
	 */
	public final void focusLost(FocusEvent e) {
		inputError = false;
		if (e.getSource() == presetPanel.getTitleField()) {
			// title has changed so update it
			if (!effect.getTitle().equals(presetPanel.getTitleField().getText())) {
				Object[] effectEditStates = {effect};
				AppContext.undoManager.addEdit(effectEditStates, "Undo Bouncing Echo Title");
			}
			effect.setTitle(presetPanel.getTitleField().getText());
			if (editCallback != null) editCallback.onChange();
			if (appliedCallback != null) appliedCallback.onClose();
			
		} else if (e.getSource() == repetitionField) {
			try {
				// invalid repetition field
				int repField = Integer.parseInt(repetitionField.getText());
				// The bounds here are fixed at 0 to 50, which matches the repetition slider's
				// range.
				if (repField < 0 || repField > 50) {
					inputError = true;
					JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 50", "Error", JOptionPane.ERROR_MESSAGE);
					// Focus is put back on the rejected field, and refresh shows the
					// stored value again.
					repetitionField.grabFocus();
					// refresh puts the effect's stored value back into the field, replacing the
					// rejected text.
					refresh();
					return;
				}

				// update
				if (effect.getTapDelay(selectedPoint) != repField) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Repetition");

				}
				effect.setTapDelay(repField, selectedPoint);
				refresh();
			} catch (NumberFormatException ex) {
				// A non-numeric entry is handled like an out-of-range one: the error is shown,
				// focus goes back to the field and the stored value is shown again.
				inputError = true;
				JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
				repetitionField.grabFocus();
				refresh();
			}
		}else if (e.getSource() == delayField) {
			try {
				// invalid delay field
				float delayField = Float.parseFloat(this.delayField.getText());
				if (delayField < 0 || delayField > 1000) {
					inputError = true;
					JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 1000", "Error", JOptionPane.ERROR_MESSAGE);
					this.delayField.grabFocus();
					refresh();
					return;
				}

				// update
				if (effect.getTapGain(selectedPoint) != (int) delayField) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Delay");

				}
				effect.setTapGain(delayField, selectedPoint);
				refresh();
			} catch (NumberFormatException ex) {
				inputError = true;
				JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
				delayField.grabFocus();
				refresh();
			}
		} else if (e.getSource() == decayField) {
			try {
				// invalid decay field
				float decayField = Float.parseFloat(this.decayField.getText());
				if (decayField < 0 || decayField > 100) {
					inputError = true;
					JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 100", "Error", JOptionPane.ERROR_MESSAGE);
					this.decayField.grabFocus();
					refresh();
					return;
				}

				// update
				if (effect.getDecay() != decayField / 100) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Decay");

				}
				effect.setDecay(decayField / 100);
				refresh();
			} catch (NumberFormatException ex) {
				inputError = true;
				JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
				decayField.grabFocus();
				refresh();
			}
		} else if (e.getSource() == repetitionSpinner.getSpinner().getEditor().getComponent(0)) {
			// restore the previous value before recording the edit
			effect.setTapLimit(valueBeforeFocus);

			//  update
			Object[] effectEditStates = {effect};
			// stateChanged has already stored the live spinner value with no undo step. So the
			// limit seen at focus gain was restored above, addEdit runs with that old limit in
			// place, and the current value is then applied again.
			AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Maximum Repetitions");
			effect.setTapLimit((Integer) repetitionSpinner.getSpinner().getValue());
			
		} else if (e.getSource() == repetitionSlider) {
			// only add the edit if there was a change between focusGained() and focusLost()
			int newValue = repetitionSlider.getValue();
			// Example: dragging from 10 to 14 makes many stateChanged writes but only one undo
			// entry here. The effect is briefly set back to 10 for addEdit and then to 14 again.
			if (newValue != valueBeforeFocus) {
				effect.setTapDelay(valueBeforeFocus, selectedPoint);
				Object[] effectEditDelayStates1 = {effect};
				AppContext.undoManager.addEdit(effectEditDelayStates1, "Undo Echo Repetition");
				effect.setTapDelay(newValue, selectedPoint);
				
				refresh();
			}
		} else if (e.getSource() == decaySlider) {
			// only add the edit if there was a change between focusGained() and focusLost()
			int newValue = decaySlider.getValue();
			if (newValue != valueBeforeFocus) {
				// The slider holds percent, so 60 becomes 0.6; casting to float keeps the division
				// from being an integer division.
				effect.setDecay((float) valueBeforeFocus / 100.0f);
				Object[] effectEditDelayStates1 = {effect};
				AppContext.undoManager.addEdit(effectEditDelayStates1, "Undo Echo Decay");
				effect.setDecay((float) newValue / 100.0f);
				
				refresh();
			}
		} else if (e.getSource() == delaySlider) {
			// only add the edit if there was a change between focusGained() and focusLost()
			int newValue = delaySlider.getValue();
			if (newValue != valueBeforeFocus) {
				// Follows the same restore, record and reapply order as the other sliders, using
				// the delay in milliseconds.
				effect.setTapGain((float) valueBeforeFocus, selectedPoint);
				Object[] effectEditDelayStates1 = {effect};
				AppContext.undoManager.addEdit(effectEditDelayStates1, "Undo Echo Delay");
				effect.setTapGain((float) newValue, selectedPoint);
				
				refresh();
			}
		}
	}
	
	
	/**
	 * Applies slider and spinner moves to the effect right away, with no undo step. focusLost
	 * records a single undo step for the whole change. Because refresh sets these same
	 * controls, this method can be called again from inside itself.
	 */
	public final void stateChanged(ChangeEvent e) {
		if (e.getSource() == repetitionSlider) {
			int repValue = repetitionSlider.getValue();
			effect.setTapDelay(repValue, selectedPoint);
			// refresh sets this slider to the value just stored. That fires no further change, so
			// the chain of calls ends there.
			refresh();
		} else if (e.getSource() == delaySlider) {
			float delayValue = delaySlider.getValue();
			effect.setTapGain(delayValue, selectedPoint);
			refresh();
		} else if (e.getSource() == decaySlider) {
			float decayValue = decaySlider.getValue();
			// Converts percent to a fraction, so a slider value of 40 becomes 0.4.
			effect.setDecay(decayValue / 100);
			refresh();
		} else if (e.getSource() == repetitionSpinner.getSpinner()) {
			// Applies the new limit live; focusLost on the spinner's editor records the undo
			// entry.
			effect.setTapLimit((Integer) repetitionSpinner.getSpinner().getValue());
            refresh();
		}
	}
	
	
	/**
	 * A click either adds a tap at the clicked point or moves the existing tap in that repetition
	 * column to the clicked delay.
	 */
	public final void mouseClicked(MouseEvent e) {
		if (e.getSource() != echoGraph) return;
		
		// get cell dimensions
		Rectangle rg = echoGraph.getBounds();
		// The plot area is the graph's size less 16 pixels, split into 10 columns and 5 rows, so
		// each column spans 5 repetitions and each row 200 ms.
		float xInterval = (float) (rg.width - 16) / 10;
		float yInterval = (float) (rg.height - 16) / 5;
		
		// get position
		float y = 1000 - 200 * e.getY() / yInterval;
		// Example: a 216 by 516 graph gives intervals of 20 and 100. A click at (56, 100) maps to
		// repetition 5 * 40 / 20 = 10 and to delay 1000 - 200 * 100 / 100 = 800.
		int x = (int) MathUtil.round(5.0f * (e.getX() - 16) / xInterval, 0);
		// Clamping keeps clicks in the margins within 0 to 1000 ms and within repetitions 0 to 50.
		y = Math.max(Math.min(y, 1000), 0);
		x = Math.max(Math.min(x, 50), 0);

		// point exists here
		for (int curPoint = 0; curPoint < effect.getTapCount(); curPoint++) {
			// Taps are matched by repetition column alone, so clicking above or below an existing
			// tap moves that tap instead of adding a second tap in the same column.
			if (x == effect.getTapDelay(curPoint)) {
				if (effect.getTapGain(curPoint) != y) {
					Object[] effectEditStates = {effect};
					AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Delay");
				}
				
				effect.setTapGain(y, curPoint);
				selectedPoint = curPoint;
				// These setValue calls can fire stateChanged, which writes the same values into
				// the now-selected tap and calls refresh.
				repetitionSlider.setValue(x);
				repetitionField.setText(Integer.toString(x));
				delaySlider.setValue((int) y);
				delayField.setText(Integer.toString((int) y));
				
				pointInfoPanel.revalidate();
				pointInfoPanel.repaint();
				echoGraph.revalidate();
				echoGraph.repaint();
				return;
			}
		}
		
		// point is a new point in between endpoints
		if (effect.getInterpolatedGain(x) != y) {
			Object[] effectEditStates = {effect};
			AppContext.undoManager.addEdit(effectEditStates, "Undo Echo Point");
		}
		effect.addTap(x, y);
		
		// get the selected point
		for (int curPoint = 0; curPoint < effect.getTapCount(); curPoint++) {
			if (x == effect.getTapDelay(curPoint)) {
				selectedPoint = curPoint;
				break;
			}
		}
		repetitionSlider.setValue(x);
		repetitionField.setText(Integer.toString(x));
		delaySlider.setValue((int) y);
		delayField.setText(Integer.toString((int) y));
				
		pointInfoPanel.revalidate();
		pointInfoPanel.repaint();
		echoGraph.revalidate();
		echoGraph.repaint();
	}
	
	
	/**
	 * Selects the tap in the pressed column without changing it, so a following drag moves that
	 * tap; nothing happens when no tap sits in the column.
	 */
	public final void mousePressed(MouseEvent e) {
		if (e.getSource() != echoGraph) return;
		
		// get cell dimensions
		Rectangle rg = echoGraph.getBounds();
		float xInterval = (float) (rg.width - 16) / 10;
		float yInterval = (float) (rg.height - 16) / 5;
		
		// get position
		float y = 1000 - 200 * e.getY() / yInterval;
		// x is not clamped here, so a press outside 0 to 50 matches only a tap stored at that
		// value.
		int x = (int) MathUtil.round(5.0f * (e.getX() - 16) / xInterval, 0);
		
		// point exists here
		for (int curPoint = 0; curPoint < effect.getTapCount(); curPoint++) {
			if (x == effect.getTapDelay(curPoint)) {
				selectedPoint = curPoint;
				repetitionSlider.setValue(x);
				repetitionField.setText(Integer.toString(x));
				// The controls show the point's stored delay, not the pointer position.
				delaySlider.setValue((int) effect.getTapGain(curPoint));
				delayField.setText(Integer.toString((int) effect.getTapGain(curPoint)));
				
				pointInfoPanel.revalidate();
				pointInfoPanel.repaint();
				echoGraph.revalidate();
				echoGraph.repaint();
				return;
			}
		}
	}
	
	
	/**
	 * Required by MouseListener; releasing the button, entering the graph and leaving it need no
	 * action.
	 */
	public final void mouseReleased(MouseEvent e) {
		
	}
	
	
	public final void mouseEntered(MouseEvent e) {
		
	}
	
	
	public final void mouseExited(MouseEvent e) {
		
	}
	
	
	public final void mouseMoved(MouseEvent e) {}
	
	
	/**
	 * Moves the selected tap with the pointer. Interior taps are removed and added again at the
	 * new position. Endpoints keep their column, and only their delay follows the pointer, through
	 * the slider updates below.
	 */
	public final void mouseDragged(MouseEvent e) {
		if (e.getSource() != echoGraph) return;
		
		// get cell dimensions
		Rectangle rg = echoGraph.getBounds();
		float xInterval = (float) (rg.width - 16) / 10;
		float yInterval = (float) (rg.height - 16) / 5;
		
		// get this point's position under the cursor
		float delay = 1000 - 200 * e.getY() / yInterval;
		delay = Math.max(Math.min(delay, 1000), 0);
		float rep = 5.0f * (e.getX() - 16) / xInterval;
		// Interior taps are held between 1 and 49, so they never reach the endpoint columns 0 and
		// 50.
		rep = Math.min(Math.max(rep, 1), 49);
		
		// an endpoint
		if (selectedPoint == 0) {
			rep = 0;
		} else if (selectedPoint == effect.getTapCount() - 1) {
			rep = 50;
		} else {
			// update point data
			effect.removeTap(selectedPoint);
			// The column is truncated here, so a pointer at 12.9 puts the tap in column 12.
			effect.addTap((int) rep, delay);
		}
		
		// get the selected point
		for (int curPoint = 0; curPoint < effect.getTapCount(); curPoint++) {
			// Both the column and the delay are compared to find the tap that was just added
			// again.
			if ((int) rep == effect.getTapDelay(curPoint) && delay == effect.getTapGain(curPoint)) {
				selectedPoint = curPoint;
				break;
			}
		}
		
		// update controls
		repetitionSlider.setValue((int) rep);
		repetitionField.setText(Integer.toString((int) rep));
		// For an endpoint, this setValue is what stores the new delay, because stateChanged writes
		// the slider's value into the selected tap.
		delaySlider.setValue((int) delay);
		delayField.setText(Integer.toString((int) delay));
		
		// Only the info panel is repainted directly; the graph is repainted by refresh whenever a
		// slider change fires stateChanged.
		pointInfoPanel.revalidate();
		pointInfoPanel.repaint();
	}
	
	
	/**
	 * Reads the preset named in the combo from the presets directory into the effect; addUndo is
	 * false only for the load at construction.
	 */
	private void loadPreset(boolean addUndo) {
		// ignore if no preset is loaded
		if (!presetPanel.getPresetCombo().isEnabled()) return;
		// The undo entry is added while the effect still holds its values from before the preset.
		if (addUndo) {
			Object[] effectEditStates = {effect};
			AppContext.undoManager.addEdit(effectEditStates, "Undo Bouncing Echo Preset");
			
		}
		
         // try to load the preset
         String presetName = presetPanel.getSelectedPreset();
         try {
              // readFrom fills the effect from the stream, and refresh then pushes the new values
              // into every control.
              ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream("presets/" + presetName));
              effect.readFrom(objectInputStream);
              objectInputStream.close();
              refresh();
              return;
          // case where there is an IOException
          } catch (IOException ex) {
              // On a read error a message is shown and the controls are not refreshed.
              JOptionPane.showMessageDialog(this, "Detected an error when attempting to read the preset", "Error", JOptionPane.ERROR_MESSAGE);
          }
	}
    
    
    /**
     * Copies the effect into every control for the tap at selectedPoint and redraws the graph and
     * info panel.
     */
    @Override
    public final void refresh() {
		presetPanel.getTitleField().setText(effect.getTitle());
		// Each setValue can fire stateChanged, which writes the same value back and calls refresh
		// again. Because the value then no longer changes, no further event fires and the
		// recursion stops.
		repetitionSlider.setValue(effect.getTapDelay(selectedPoint));
		repetitionField.setText(Integer.toString(effect.getTapDelay(selectedPoint)));
		delayField.setText(Integer.toString((int) effect.getTapGain(selectedPoint)));
		delaySlider.setValue((int) effect.getTapGain(selectedPoint));
		decayField.setText(Integer.toString((int) (effect.getDecay() * 100)));
		decaySlider.setValue((int) (effect.getDecay() * 100));
		// The spinner holds an Integer, which focusGained, focusLost and stateChanged cast back.
		repetitionSpinner.getSpinner().setValue(new Integer(effect.getTapLimit()));
		bypassBox.setSelected(effect.isBypassed());
		
		// The repetition controls are locked for the first tap and for any tap in column 50, the
		// two endpoint positions, so an endpoint can be changed only in delay.
		if (selectedPoint == 0 || effect.getTapDelay(selectedPoint) == 50) {
			repetitionField.setEnabled(false);
			repetitionSlider.setEnabled(false);
		} else {
			repetitionField.setEnabled(true);
			repetitionSlider.setEnabled(true);
		}
		
		echoGraph.repaint();
		pointInfoPanel.repaint();
		pointInfoPanel.repaint();
    }
}
