/*
 * Collects an SMPTE offset as five integers (hours, minutes, seconds, frames, fractional frames)
 * and can prefill them from a MIDI meta message whose bytes are FF 54 05 followed by those five
 * values. The constructor builds a two-row grid of labels and text fields, with OK and Cancel in a
 * final column, and then decodes the event only if it has that exact shape. Pressing OK parses the
 * fields in order and stops at the first invalid one. Only when all five pass does it set
 * confirmed and dispose the dialog. Callers then read isConfirmed and the getters.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MidiEvent;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public final class SmpteOffsetDialog extends JDialog implements ActionListener
{
    private JTextField	 hoursField;
    private JTextField	 minutesField;
    private JTextField	 secondsField;
    private JTextField	 framesField;
    private JTextField	 fractionsField;
    private JButton	 okButton;
    private JButton	 cancelButton;
    
    /**
     * Starts false, becomes true only after all five fields validate on OK, and is set back to
     * false by the Cancel button.
     */
    boolean confirmed;
    
    /**
     * Each part is 0 until a matching event prefills it or OK parses it. After a failed OK, the
     * parts parsed before the failing field keep their new values.
     */
    private int hours;
    private int minutes;
    private int seconds;
    private int frames;
    private int fractions;

    /**
     * Read only in the constructor, to prefill the fields.
     */
    private MidiEvent event;

    public SmpteOffsetDialog(MidiEvent event)
    {
        super(AppContext.frame);

        // Bound to the Escape key on the Cancel button further down.
        CancelAction cancelAction = new CancelAction(this);
        setTitle("SMPTE Offset (hh:mm:ss:fr.ff)");
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        getContentPane().setLayout(layout);
	JLabel label;

        label = new JLabel("hh");
        label.setFont(Fonts.getDefaultFont());
        // Unit labels go on row 0 and text fields on row 1, at columns 0, 2, 4, 6 and 8. The
        // separator labels are added while gridy is still 1, so they sit on row 1 in the odd
        // columns between the fields.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.bottom = 5;
        constraints.insets.left = 5;
        constraints.insets.top = 5;
        // One constraints object is reused for every component, so each setting carries forward
        // until it is overwritten. Keep this in mind when reordering components.
        constraints.anchor = constraints.NORTHWEST;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        hoursField = new JTextField(2);
        hoursField.setToolTipText("Enter hours in SMPTE delay");
        constraints.gridy = 1;
        layout.setConstraints(hoursField, constraints);
        getContentPane().add(hoursField);


        label = new JLabel(":");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 1;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        label = new JLabel("mm");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 2;
        constraints.gridy = 0;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        minutesField = new JTextField(2);
        minutesField.setToolTipText("Enter minutes in SMPTE delay");
        constraints.gridy = 1;
        layout.setConstraints(minutesField, constraints);
        getContentPane().add(minutesField);

        label = new JLabel(":");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 3;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        label = new JLabel("ss");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 4;
        constraints.gridy = 0;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        secondsField = new JTextField(2);
        secondsField.setToolTipText("Enter seconds in SMPTE delay");
        constraints.gridy = 1;
        layout.setConstraints(secondsField, constraints);
        getContentPane().add(secondsField);

        label = new JLabel(":");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 5;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        label = new JLabel("ff");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 6;
        constraints.gridy = 0;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        framesField = new JTextField(2);
        framesField.setToolTipText("Enter frames in SMPTE delay");
        constraints.gridy = 1;
        layout.setConstraints(framesField, constraints);
        getContentPane().add(framesField);

        label = new JLabel(".");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 7;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        label = new JLabel("fr");
        label.setFont(Fonts.getDefaultFont());
        constraints.gridx = 8;
        constraints.gridy = 0;
        layout.setConstraints(label, constraints);
        getContentPane().add(label);

        fractionsField = new JTextField(2);
        fractionsField.setToolTipText("Enter fractions in SMPTE delay");
        constraints.gridy = 1;
        constraints.insets.bottom = 5;
        layout.setConstraints(fractionsField, constraints);
        getContentPane().add(fractionsField);


        okButton = new JButton("OK");
        okButton.setFont(Fonts.getDefaultFont());
        okButton.addActionListener(this);
        
        // Column 9 holds the buttons, OK on row 0 and Cancel on row 1. The left inset of 10
        // separates them from the fractions field, and HORIZONTAL fill makes both buttons equally
        // wide.
        constraints.gridx = 9;
        constraints.gridy = 0;
        constraints.insets.left = 10;
        constraints.insets.right = 5;

        constraints.fill = constraints.HORIZONTAL;
        layout.setConstraints(okButton, constraints);
        getContentPane().add(okButton);

        cancelButton = new JButton("Cancel");
        cancelButton.setFont(Fonts.getDefaultFont());
        cancelButton.addActionListener(this);
        // WHEN_IN_FOCUSED_WINDOW lets Escape fire while focus is anywhere inside the dialog, not
        // only on the Cancel button.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),
							      "pressed ESCAPE");
	cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);
        constraints.gridy = 1;
        constraints.insets.bottom = 5;
        layout.setConstraints(cancelButton, constraints);
        getContentPane().add(cancelButton);

        // Each return below calls pack first, so the dialog is sized whether or not prefilling
        // happens.
        confirmed = false;

	byte [] data;
	int status;

	this.event = event;

        // With no event the fields stay empty, so pressing OK without typing fails parsing on the
        // hours field.
        if(this.event==null) {
            pack();
            return;
	}

	// Prefill only from an SMPTE offset meta event: FF 54 05 hr mn se fr ff
	if((status = this.event.getMessage().getStatus()) != 0xFF) {
	    pack();
	    return;
	}
	
	data = this.event.getMessage().getMessage();

	// The layout needs 8 bytes: status, type, length and five values.
	if(data.length < 8) {
	    pack();
	    return;
	}
	

	// Byte 1 must be the SMPTE offset type 0x54 and byte 2 the length 5. Any other meta type is
	// ignored.
	if(data[1]!=0x54 || data[2]!=0x05) {
	    pack();
	    return;
	}

	// Java bytes are signed, so masking with 0xFF maps them to 0 to 255. For example, byte -1
	// becomes 255 rather than -1.
	hours = ((int)data[3])&0xFF;
	minutes = ((int)data[4])&0xFF;
	seconds = ((int)data[5])&0xFF;
	frames = ((int)data[6])&0xFF;
	fractions = ((int)data[7])&0xFF;

	hoursField.setText(Integer.toString(hours));
	minutesField.setText(Integer.toString(minutes));
	secondsField.setText(Integer.toString(seconds));
	framesField.setText(Integer.toString(frames));
	fractionsField.setText(Integer.toString(fractions));

        pack();
    }

    public final boolean isConfirmed()
    {
        return(confirmed);
    }

    public final int getHours()
    {
	return(hours);
    }
    
    public final int getMinutes()
    {
	return(minutes);
    }

    public final int getSeconds()
    {
	return(seconds);
    }

    public final int getFrames()
    {
	return(frames);
    }
    
    public final int getFractions()
    {
	return(fractions);
    }

    @Override
    final public void actionPerformed(ActionEvent event)
    {
        if(event.getSource() == okButton)
        {
	    try {
		// Parsing as float and casting truncates toward zero, so "1.9" gives 1 and "-0.5" gives 0,
		// which passes the range check. Empty or non-numeric text throws NumberFormatException and
		// shows the error.
		hours = (int)Float.parseFloat(hoursField.getText());
	    } catch(NumberFormatException e) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		hoursField.grabFocus();
		return;
	    }
	    // The 0 to 255 limit matches one unsigned byte per part. Out-of-range input keeps the
	    // dialog open and focuses the offending field.
	    if(hours < 0 || hours > 255) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		hoursField.grabFocus();
		return;
	    }
	    
	    try {
		minutes = (int)Float.parseFloat(minutesField.getText());
	    } catch(NumberFormatException e) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		minutesField.grabFocus();
		return;
	    }
	    if(minutes < 0 || minutes > 255) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		minutesField.grabFocus();
		return;
	    }
	    
	    try {
		seconds = (int)Float.parseFloat(secondsField.getText());
	    } catch(NumberFormatException e) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		secondsField.grabFocus();
		return;
	    }
	    if(seconds < 0 || seconds > 255) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		secondsField.grabFocus();
		return;
	    }
	    
	    try {
		frames = (int)Float.parseFloat(framesField.getText());
	    } catch(NumberFormatException e) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		framesField.grabFocus();
		return;
	    }
	    if(frames < 0 || frames > 255) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		framesField.grabFocus();
		return;
	    }

	    try {
		fractions = (int)Float.parseFloat(fractionsField.getText());
	    } catch(NumberFormatException e) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		fractionsField.grabFocus();
		return;
	    }
	    if(fractions < 0 || fractions > 255) {
		JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
		fractionsField.grabFocus();
		return;
	    }

	    // Reached only when all five fields have parsed and passed the range check.
	    confirmed = true;
	    dispose();
	}
        else if(event.getSource() == cancelButton)
	{
            // Cancel leaves the hour to fraction values as they were, whether prefilled or set by
            // an earlier failed OK.
            confirmed = false;
            dispose();
        }
    }
}
