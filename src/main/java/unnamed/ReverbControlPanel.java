/*
 * Builds a reverb editor with a curve panel across the top and four columns below it (room size,
 * early decay, decay, smoothness). Each column holds labels, a text field and a vertical slider,
 * and all of them write into the shared settings.reverb and then call settings.notifyListeners. A
 * typed value is applied when the user presses Enter (actionPerformed) or when focus leaves the
 * field (focusLost); both range-check it, add an undo edit if it differs, then update the slider
 * and the reverb. Slider moves pass through stateChanged with no undo step, and focusGained plus
 * focusLost turn each slider session into one undo step.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ReverbControlPanel extends JPanel implements ActionListener,
                                                   FocusListener,
                                                   ChangeListener {
  /**
   * Built from the same settings as this panel and placed in the top row of the outer grid.
   */
  ReverbCurvePanel curvePanel;

  /**
   * Each field mirrors the integer value of the slider below it, and a value typed into the field
   * is pushed back into that slider.
   */
  JTextField roomSizeField;
  JSlider roomSizeSlider;
  JTextField earlyDecayField;
  JSlider earlyDecaySlider;
  JTextField initialDecayField;
  JSlider initialDecaySlider; 
  JTextField smoothnessField;
  JSlider smoothnessSlider;

  /**
   * Shared state: reverb holds the edited values, savedValue holds a slider's starting value for
   * undo, and suppressEvents is toggled around error dialogs.
   */
  private ReverbSettings settings;

  public ReverbControlPanel(ReverbSettings _settings) {
    super();

    settings = _settings;

    // Two nested grids: the outer one stacks the curve panel over controlPanel, and the inner one
    // lays out the four parameter columns.
    GridBagLayout gbl1 = new GridBagLayout();
    GridBagConstraints c1 = new GridBagConstraints();

    setLayout (gbl1);

    curvePanel = new ReverbCurvePanel(settings);
    curvePanel.setPreferredSize(new Dimension(200, 200));
    // Row 0 with weighty 1 gives the curve panel all the extra height. c1 is reused later, so the
    // top and left insets of 5 carry over to controlPanel.
    c1.gridx = 0;
    c1.gridy = 0;
    c1.weightx = 1.0;
    c1.weighty = 1.0;
    c1.insets.top = 5;
    c1.insets.left = 5;
    c1.anchor = GridBagConstraints.NORTHWEST;
    c1.fill = GridBagConstraints.BOTH;
    gbl1.setConstraints(curvePanel, c1);
    add(curvePanel);
      
    // Holds the four columns. Its single constraint object c2 is mutated and reused for every
    // child, so each setting stays in force until it is changed again.
    JPanel controlPanel = new JPanel();
    GridBagLayout gbl2 = new GridBagLayout();
    GridBagConstraints c2 = new GridBagConstraints();
    controlPanel.setLayout (gbl2);

    JLabel l = new JLabel("Room");
    l.setFont(Fonts.getDefaultFont());
    // Inside each column, row 0 and row 1 hold the two label lines, row 2 holds the field and row
    // 3 holds the slider.
    c2.gridx = 0;
    c2.gridy = 0;
    c2.weightx = 0.0;
    c2.weighty = 0.0;
    c2.anchor = GridBagConstraints.NORTHWEST;
    c2.fill = GridBagConstraints.HORIZONTAL;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    l = new JLabel("size (m2):");
    l.setFont(Fonts.getDefaultFont());
    c2.gridy = 1;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    roomSizeField = new JTextField(8);
    roomSizeField.addActionListener(this);
    roomSizeField.addFocusListener (this);
    roomSizeField.setToolTipText ("Set the room size");
    c2.gridy = 2;
    // The top inset of 5 spaces the field from the labels and also applies to the slider below it;
    // each new column sets it back to 0 for its labels.
    c2.insets.top = 5;
    gbl2.setConstraints(roomSizeField, c2);
    controlPanel.add(roomSizeField);

    // Keys are slider values and the labels are drawn at those positions; the lowest key is 1
    // because the slider minimum is 1.
    Hashtable roomSizeLabels = new Hashtable();
    roomSizeLabels.put(new Integer( 1), new ReverbTickLabel(settings, "1"));
    roomSizeLabels.put(new Integer( 2500), new ReverbTickLabel(settings, "2500"));
    roomSizeLabels.put(new Integer( 5000), new ReverbTickLabel(settings, "5000"));
    roomSizeLabels.put(new Integer( 7500), new ReverbTickLabel(settings, "7500"));
    roomSizeLabels.put(new Integer(10000), new ReverbTickLabel(settings, "10000"));

    // Range is 1..10000 with an initial value of 25; zero is excluded, which matches the value <=
    // 0 rejection in the field handlers.
    roomSizeSlider = new JSlider(JSlider.VERTICAL, 1, 10000, 25);
    roomSizeSlider.setMajorTickSpacing(2500);
    roomSizeSlider.setMinorTickSpacing(1250);
    roomSizeSlider.setFont(Fonts.tickFont());
    roomSizeSlider.setLabelTable(roomSizeLabels);
    roomSizeSlider.addChangeListener(this);
    roomSizeSlider.addFocusListener(this);
    roomSizeSlider.setPaintTicks(true);
    roomSizeSlider.setPaintLabels(true);
    roomSizeSlider.setToolTipText("Set the room size");
    c2.gridy = 3;
    // With weighty 1 the slider row takes the column's spare height, so the slider stretches while
    // labels and field keep their natural size.
    c2.weighty = 1.0;
    gbl2.setConstraints(roomSizeSlider, c2);
    controlPanel.add(roomSizeSlider);

    l = new JLabel("Early");
    l.setFont(Fonts.getDefaultFont());
    c2.gridx = 1;
    c2.gridy = 0;
    c2.weighty = 0.0;
    // The left inset of 5 set here stays in effect for columns 2 and 3 and for the filler, because
    // c2 is not reset.
    c2.insets.left = 5;
    c2.insets.top = 0;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    l = new JLabel("decay (%):");
    l.setFont(Fonts.getDefaultFont());
    c2.gridy = 1;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    earlyDecayField = new JTextField(8);
    earlyDecayField.addActionListener(this);
    earlyDecayField.addFocusListener (this);
    earlyDecayField.setToolTipText ("Set the decay of the early reflections");
    c2.gridy = 2;
    c2.insets.top = 5;
    gbl2.setConstraints(earlyDecayField, c2);
    controlPanel.add(earlyDecayField);

    Hashtable earlyDecayLabels = new Hashtable();
    earlyDecayLabels.put(new Integer(0), new ReverbTickLabel(settings, "0"));
    earlyDecayLabels.put(new Integer(25), new ReverbTickLabel(settings, "25"));
    earlyDecayLabels.put(new Integer(50), new ReverbTickLabel(settings, "50"));
    earlyDecayLabels.put(new Integer(75), new ReverbTickLabel(settings, "75"));
    earlyDecayLabels.put(new Integer(100), new ReverbTickLabel(settings, "100"));

    // Percent scale from 0 to 100; the value is divided by 100 before it is stored, so 50 is
    // written as setRoomWidth(0.5f).
    earlyDecaySlider = new JSlider(JSlider.VERTICAL, 0, 100, 50);
    earlyDecaySlider.setMajorTickSpacing(50);
    earlyDecaySlider.setMinorTickSpacing(10);
    earlyDecaySlider.setFont(Fonts.tickFont());
    earlyDecaySlider.setLabelTable(earlyDecayLabels);
    earlyDecaySlider.addChangeListener(this);
    earlyDecaySlider.addFocusListener(this);
    earlyDecaySlider.setPaintTicks(true);
    earlyDecaySlider.setPaintLabels(true);
    earlyDecaySlider.setToolTipText("Set the decay of the early reflections");
    c2.gridy = 3;
    c2.weighty = 1.0;
    gbl2.setConstraints(earlyDecaySlider, c2);
    controlPanel.add(earlyDecaySlider);

    l = new JLabel("Decay");
    l.setFont(Fonts.getDefaultFont());
    c2.gridx = 2;
    c2.gridy = 0;
    c2.weighty = 0.0;
    c2.insets.top = 0;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    l = new JLabel("(%)");
    l.setFont(Fonts.getDefaultFont());
    c2.gridy = 1;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    // This field and its slider drive reverb.setDecay, also through a value divided by 100.
    initialDecayField = new JTextField(8);
    initialDecayField.addActionListener(this);
    initialDecayField.addFocusListener (this);
    initialDecayField.setToolTipText
         ("Set the decay of the initial reflections");
    c2.gridy = 2;
    c2.insets.top = 5;
    gbl2.setConstraints(initialDecayField, c2);
    controlPanel.add(initialDecayField);

    // shares the 0..100 label table of the early decay slider
    initialDecaySlider = new JSlider(JSlider.VERTICAL, 0, 100, 50);
    initialDecaySlider.setMajorTickSpacing(25);
    initialDecaySlider.setMinorTickSpacing(5);
    initialDecaySlider.setFont(Fonts.tickFont());
    initialDecaySlider.setLabelTable(earlyDecayLabels);
    initialDecaySlider.addChangeListener(this);
    initialDecaySlider.addFocusListener(this);
    initialDecaySlider.setPaintTicks(true);
    initialDecaySlider.setPaintLabels(true);
    initialDecaySlider.setToolTipText
         ("Set the decay of the initial reflections");
    c2.gridy = 3;
    c2.weighty = 1.0;
    gbl2.setConstraints(initialDecaySlider, c2);
    controlPanel.add(initialDecaySlider);

    l = new JLabel("Smoothness");
    l.setFont(Fonts.getDefaultFont());
    c2.gridx = 3;
    c2.gridy = 0;
    c2.weighty = 0.0;
    c2.insets.top = 0;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    l = new JLabel("(%):");
    l.setFont(Fonts.getDefaultFont());
    c2.gridy = 1;
    gbl2.setConstraints(l, c2);
    controlPanel.add(l);

    smoothnessField = new JTextField(8);
    smoothnessField.addActionListener(this);
    smoothnessField.addFocusListener (this);
    smoothnessField.setToolTipText ("Set the smoothness");
    c2.gridy = 2;
    c2.insets.top = 5;
    gbl2.setConstraints(smoothnessField, c2);
    controlPanel.add(smoothnessField);

    // Smoothness is stored unscaled, so the labels run directly from -100 to 100.
    Hashtable smoothnessLabels = new Hashtable();
    smoothnessLabels.put(new Integer(-100), new ReverbTickLabel(settings, "-100"));
    smoothnessLabels.put(new Integer( -50), new ReverbTickLabel(settings, "-50"));
    smoothnessLabels.put(new Integer(   0), new ReverbTickLabel(settings, "0"));
    smoothnessLabels.put(new Integer(  50), new ReverbTickLabel(settings, "50"));
    smoothnessLabels.put(new Integer( 100), new ReverbTickLabel(settings, "100"));

    // Signed range centred on 0; slider value 30 is passed to setSmoothness as 30.
    smoothnessSlider = new JSlider(JSlider.VERTICAL, -100, 100, 0);
    smoothnessSlider.setMajorTickSpacing(50);
    smoothnessSlider.setMinorTickSpacing(10);
    smoothnessSlider.setFont(Fonts.tickFont());
    smoothnessSlider.setLabelTable(smoothnessLabels);
    smoothnessSlider.addChangeListener(this);
    smoothnessSlider.addFocusListener(this);
    smoothnessSlider.setPaintTicks(true);
    smoothnessSlider.setPaintLabels(true);
    smoothnessSlider.setToolTipText("Set the smoothness");
    c2.gridy = 3;
    c2.weighty = 1.0;
    gbl2.setConstraints(smoothnessSlider, c2);
    controlPanel.add(smoothnessSlider);

    // empty filler panel that takes up the remaining width
    JPanel scratchPanel = new JPanel();
    // Still carries gridy 3 and weighty 1 from the smoothness slider. As the only child with
    // weightx 1, it takes all spare width, so the four columns keep their natural widths at the
    // left.
    c2.gridx = 4;
    c2.weightx = 1.0;
    gbl2.setConstraints(scratchPanel, c2);
    controlPanel.add(scratchPanel);

    // c1 still carries gridx 0, weightx 1 and the insets from the curve panel; weighty 0 keeps the
    // controls at their preferred height.
    c1.gridy = 1;
    c1.weighty = 0.0;
    c1.insets.bottom = 5;
    gbl1.setConstraints(controlPanel, c1);
    add(controlPanel);
  }

  /**
   * Runs when Enter is pressed in a field. Bad input only moves focus to the matching slider, with
   * no message; once the field has lost focus, focusLost runs its own check and shows the error.
   */
  public final void actionPerformed(ActionEvent e) {
      int value;

    if (e.getSource() == roomSizeField) {
      try {
        // The typed float is truncated toward zero: "2.9" becomes 2 and "0.5" becomes 0, which the
        // room size check then rejects.
        value = (int)(Float.parseFloat(roomSizeField.getText()));
        if (value <= 0 || value > 10000) {
          roomSizeSlider.grabFocus();
          return;
        }

        // The undo edit must be added before setValue, because setValue fires stateChanged
        // whenever the slider value changes, and stateChanged writes the new value into
        // settings.reverb.
        if (settings.reverb.getRoomLength() != value)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Room Length");

        // The slider is updated so it matches the field; the explicit setter call below also
        // covers the case where the slider already held this value and fired no change.
        roomSizeSlider.setValue(value);
        settings.reverb.setRoomLength(value);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        roomSizeSlider.grabFocus();
      }
    }
    else if (e.getSource() == earlyDecayField) {
      try {
        value = (int)(Float.parseFloat(earlyDecayField.getText()));
        if (value < 0 || value > 100) {
          earlyDecaySlider.grabFocus();
          return;
        }

        // The early decay field maps to the reverb room width. With value 40, room width 0.4f is
        // compared and then stored.
        if (settings.reverb.getRoomWidth() != value / 100.0f)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Room Width");

        earlyDecaySlider.setValue(value);
        settings.reverb.setRoomWidth(value / 100.0f);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        earlyDecaySlider.grabFocus();
      }
    }
    else if (e.getSource() == initialDecayField) {
      try {
        value = (int)(Float.parseFloat(initialDecayField.getText()));
        if (value < 0 || value > 100) {
          initialDecaySlider.grabFocus();
          return;
        }

        // The decay field is compared and stored as a fraction, so 100 becomes 1.0f.
        if (settings.reverb.getDecay() != value / 100.0f)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Decay");

        initialDecaySlider.setValue(value);
        settings.reverb.setDecay(value / 100.0f);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        initialDecaySlider.grabFocus();
      }
    }
    else if (e.getSource() == smoothnessField) {
      try {
        value = (int)(Float.parseFloat(smoothnessField.getText()));
        if (value < -100 || value > 100) {
          smoothnessSlider.grabFocus();
          return;
        }

        // Smoothness is compared and stored as the raw integer from -100 to 100.
        if (settings.reverb.getSmoothness() != value)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Smoothness");

        smoothnessSlider.setValue(value);
        settings.reverb.setSmoothness(value);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        smoothnessSlider.grabFocus();
      }
    }
  }

  // remembers the slider value so that focusLost can record an undo step
  public final void focusGained(FocusEvent e) {
    // savedValue is one slot in settings, stored in slider units (for example 50, not 0.5f), and
    // it is overwritten by whichever slider gained focus last.
    if (e.getSource() == roomSizeSlider) {
      settings.savedValue = roomSizeSlider.getValue();
    }
    else if (e.getSource() == earlyDecaySlider) {
      settings.savedValue = earlyDecaySlider.getValue();
    }
    else if (e.getSource() == initialDecaySlider) {
      settings.savedValue = initialDecaySlider.getValue();
    }
    else if (e.getSource() == smoothnessSlider) {
      settings.savedValue = smoothnessSlider.getValue();
    }
  }

  /**
   * Handles focus leaving a field or a slider. For fields it repeats the actionPerformed logic,
   * but invalid input shows a modal error and sends focus back to the field. For sliders it
   * records one undo step covering the whole move.
   */
  public final void focusLost(FocusEvent fe) {
    int value;

    // Every call starts with the flag cleared; after an error it stays true until the next focus
    // loss clears it here.
    settings.suppressEvents = false;

    if (fe.getSource() == roomSizeField) {
      try {
        value = (int)(Float.parseFloat(roomSizeField.getText()));
        if (value <= 0 || value > 10000) {
          // The flag is raised before the modal dialog opens and is still raised when listeners
          // are notified below.
          settings.suppressEvents = true;
          JOptionPane.showMessageDialog(this,
	    "Please enter a number between 1 and 10000",
	    "Error", JOptionPane.ERROR_MESSAGE);
          roomSizeField.grabFocus();
          // Listeners are notified even though no reverb value changed on this path.
          settings.notifyListeners();
          return;
        }

        // Same ordering as in actionPerformed: the undo edit comes before setValue, whose
        // stateChanged would already store the new value.
        if (settings.reverb.getRoomLength() != value)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Room Length");

        roomSizeSlider.setValue(value);
        settings.reverb.setRoomLength(value);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        settings.suppressEvents = true;
        JOptionPane.showMessageDialog(this,
	  "Please enter a valid number",
	  "Error", JOptionPane.ERROR_MESSAGE);
        roomSizeField.grabFocus();
         settings.notifyListeners();
      }
    }
    else if (fe.getSource() == earlyDecayField) {
      try {
        value = (int)(Float.parseFloat(earlyDecayField.getText()));
        if (value < 0 || value > 100) {
          settings.suppressEvents = true;
	    JOptionPane.showMessageDialog(this,
	      "Please enter a number between 0 and 100",
              "Error", JOptionPane.ERROR_MESSAGE);
	    earlyDecayField.grabFocus();
          settings.notifyListeners();
          return;
        }

          // Range 0..100 maps to a room width of 0.0f..1.0f.
          if (settings.reverb.getRoomWidth() != value / 100.0f)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Room Width");

	earlyDecaySlider.setValue(value);
	settings.reverb.setRoomWidth(value / 100.0f);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        settings.suppressEvents = true;
	JOptionPane.showMessageDialog(this,
	  "Please enter a valid number",
	  "Error", JOptionPane.ERROR_MESSAGE);
	  earlyDecayField.grabFocus();
	settings.notifyListeners();
      }
    }
    else if (fe.getSource() == initialDecayField) {
      try {
        value = (int)(Float.parseFloat(initialDecayField.getText()));
        if (value < 0 || value > 100) {
          settings.suppressEvents = true;
	    JOptionPane.showMessageDialog(this,
	      "Please enter a number between 0 and 100",
              "Error", JOptionPane.ERROR_MESSAGE);
	    initialDecayField.grabFocus();
          settings.notifyListeners();
          return;
        }

          // Range 0..100 maps to a decay of 0.0f..1.0f.
          if (settings.reverb.getDecay() != value / 100.0f)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Decay");

	initialDecaySlider.setValue(value);
	settings.reverb.setDecay(value / 100.0f);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        settings.suppressEvents = true;
	JOptionPane.showMessageDialog(this,
	  "Please enter a valid number",
	  "Error", JOptionPane.ERROR_MESSAGE);
	  initialDecayField.grabFocus();
	settings.notifyListeners();
      }
    }
    else if (fe.getSource() == smoothnessField) {
      try {
        value = (int)(Float.parseFloat(smoothnessField.getText()));
        if (value < -100 || value > 100) {
          settings.suppressEvents = true;
	    JOptionPane.showMessageDialog(this,
	      "Please enter a number between -100 and 100",
              "Error", JOptionPane.ERROR_MESSAGE);
	      smoothnessField.grabFocus();
          settings.notifyListeners();
          return;
        }

          // Range -100..100 is stored unchanged.
          if (settings.reverb.getSmoothness() != value)
          AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                           "Undo Reverb Smoothness");

	smoothnessSlider.setValue(value);
	settings.reverb.setSmoothness(value);
        settings.notifyListeners();
      }
      catch (NumberFormatException nfe) {
        settings.suppressEvents = true;
	JOptionPane.showMessageDialog(this,
	  "Please enter a valid number",
	  "Error", JOptionPane.ERROR_MESSAGE);
	smoothnessField.grabFocus();
	settings.notifyListeners();
      }
    }
    // for sliders: restore the old value, record it for undo, then apply the new one
    else if (fe.getSource() == roomSizeSlider) {
      // The value that stateChanged has already applied while the slider moved.
      value = roomSizeSlider.getValue();

      // Only a real change is recorded, so focusing and leaving a slider without moving it adds no
      // undo step.
      if (value != settings.savedValue) {
        // The old value is put back first so that the undo edit is added while the reverb still
        // holds it, and the new value is reapplied afterwards.
        settings.reverb.setRoomLength(settings.savedValue);
        AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                      "Undo Reverb Room Length");
        settings.reverb.setRoomLength(value);
        settings.notifyListeners();
      }
    }
    else if (fe.getSource() == earlyDecaySlider) {
      value = earlyDecaySlider.getValue();

      // Example: savedValue 50 and slider 80 give setRoomWidth(0.5f), then the undo edit, then
      // setRoomWidth(0.8f) and a notification.
      if (value != settings.savedValue) {
        settings.reverb.setRoomWidth(settings.savedValue / 100.0f);
        AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                      "Undo Reverb Room Width");
        settings.reverb.setRoomWidth(value / 100.0f);
        settings.notifyListeners();
      }
    }
    else if (fe.getSource() == initialDecaySlider) {
      value = initialDecaySlider.getValue();

      if (value != settings.savedValue) {
        // savedValue is in slider units, so it is divided by 100 like the live value.
        settings.reverb.setDecay(settings.savedValue / 100.0f);
        AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                      "Undo Reverb Decay");
        settings.reverb.setDecay(value / 100.0f);
        settings.notifyListeners();
      }
    }
    else if (fe.getSource() == smoothnessSlider) {
      value = smoothnessSlider.getValue();

      if (value != settings.savedValue) {
        // Smoothness needs no scaling, so savedValue is restored as it is.
        settings.reverb.setSmoothness(settings.savedValue);
        AppContext.undoManager.addEdit(new Object[] {settings.reverb},
                      "Undo Reverb Smoothness");
        settings.reverb.setSmoothness(value);
        settings.notifyListeners();
      }
    }
  }

  /**
   * Fires on every slider value change, including the setValue calls from the field handlers. It
   * copies the value into the field and applies it live, but never adds an undo edit, because
   * focusLost handles undo.
   */
  public final void stateChanged(ChangeEvent ce) {
    int value;

    if (ce.getSource() == roomSizeSlider) {
      value = roomSizeSlider.getValue();
      // The field always shows the slider's integer, so it stays in step while the slider is
      // moving.
      roomSizeField.setText(Integer.toString(value));
      settings.reverb.setRoomLength(value);
      settings.notifyListeners();
    }
    else if (ce.getSource() == earlyDecaySlider) {
      value = earlyDecaySlider.getValue();
      earlyDecayField.setText(Integer.toString(value));
      // Example: slider value 75 is written as room width 0.75f.
      settings.reverb.setRoomWidth(value / 100.0f);
      settings.notifyListeners();
    }
    else if (ce.getSource() == initialDecaySlider) {
      value = initialDecaySlider.getValue();
      initialDecayField.setText(Integer.toString(value));
      // Same scaling as room width: slider value 20 becomes a decay of 0.2f.
      settings.reverb.setDecay(value / 100.0f);
      settings.notifyListeners();
    }
    else if (ce.getSource() == smoothnessSlider) {
      value = smoothnessSlider.getValue();
      smoothnessField.setText(Integer.toString(value));
      // Written unscaled, so slider value -40 is stored as -40.
      settings.reverb.setSmoothness(value);
      settings.notifyListeners();
    }
  }

}
