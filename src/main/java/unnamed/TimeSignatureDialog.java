/*
 * Shows a modal-style editor for one MIDI time signature event and writes the edited values back
 * into that event. The constructor builds the form and loads tick, numerator, denominator and the
 * two clock counts from the event's meta message. While editing, `actionPerformed` (Enter or
 * button press) and `focusLost` keep the tick field and the minutes/seconds/milliseconds time
 * field in step by converting through `msPerTick`. On OK every field is checked again, the four
 * data bytes are written into the existing message, and the event's tick is updated. Callers then
 * read `isConfirmed` and `getTrackIndex`.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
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

public final class TimeSignatureDialog extends JDialog implements ActionListener, FocusListener	{

/**
 * Lists the `tracks` vector given to the constructor; its selected index is what `getTrackIndex`
 * reports.
 */
JComboBox trackCombo;
TimeField timeInput;
JTextField tickField;
JSpinner numeratorSpinner;
JComboBox denominatorCombo;
JTextField clocksPerTickField, clocksPerQuarterField;
JButton okButton, cancelButton;

/**
 * The event being edited; on OK its message and tick are changed in place.
 */
private TrackEventRef track;
/**
 * Becomes true only after OK passes every check, and false on Cancel.
 */
boolean confirmed;
/**
 * Factor between a tick count and the value held by `timeInput`: time = tick * `msPerTick`, so
 * tick = time / `msPerTick`.
 */
private double msPerTick;
/**
 * True when the event sat at tick 0 on opening; moving it away from 0 then needs a confirmation on
 * OK.
 */
private boolean atTrackStart;
/**
 * Last accepted clock counts, used to restore the text fields after bad input in `focusLost`; both
 * stay 0 if the event carried no usable time signature data.
 */
private int clocksPerTick, clocksPerQuarter;

/**
	@param track		the current event
	@param tracks		list of tracks the event can belong to
	@param msPerTick	seconds per tick
*/

public TimeSignatureDialog(TrackEventRef track, Vector tracks, double msPerTick)	{

	// The dialog is owned by the application's main frame.
	super(AppContext.frame);
	TimeSignatureCancelAction escapeAction=new TimeSignatureCancelAction(this);

	setTitle("Time Signature");

	GridBagLayout gbl1=new GridBagLayout();
	GridBagConstraints gbc1=new GridBagConstraints();
	getContentPane().setLayout(gbl1);
	
	JPanel fieldsPanel=new JPanel();
	GridBagLayout gbl2=new GridBagLayout();
	GridBagConstraints gbc2=new GridBagConstraints();
	fieldsPanel.setLayout(gbl2);

	JLabel l;
	l=new JLabel("Event type:");
	l.setFont(Fonts.getDefaultFont());
	gbc2.gridx=0; gbc2.gridy=0; gbc2.weightx=0; gbc2.weighty=0;
	gbc2.anchor=GridBagConstraints.NORTHWEST;
	gbc2.fill=GridBagConstraints.HORIZONTAL;
	gbl2.setConstraints(l,gbc2);
	fieldsPanel.add(l);

	JComboBox eventTypeCombo;
	String types[]=new String[1];
	types[0]="Time signature";
	eventTypeCombo=new JComboBox(types);
	eventTypeCombo.setEnabled(false);
	eventTypeCombo.setToolTipText("Show MIDI event type");
	gbc2.gridx=1; gbc2.weightx=1;
	gbc2.insets.left=5;
	gbl2.setConstraints(eventTypeCombo,gbc2);
	fieldsPanel.add(eventTypeCombo);

	l=new JLabel("Track:");
	l.setFont(Fonts.getDefaultFont());
	gbc2.gridx=0; gbc2.gridy=1; gbc2.weightx=0;
	// The constraints object is reused for every cell, so insets set for the previous cell are
	// cleared here before the next row.
	gbc2.insets.right=0; gbc2.insets.top=5; gbc2.insets.left=0;
	gbl2.setConstraints(l,gbc2);
	fieldsPanel.add(l);

	trackCombo=new JComboBox(tracks);
	trackCombo.setToolTipText("Select track to which this event belongs");
	gbc2.gridx=1; gbc2.weightx=1;
	gbc2.insets.left=5;
	gbl2.setConstraints(trackCombo,gbc2);
	fieldsPanel.add(trackCombo);

	l=new JLabel("Time:");
	l.setFont(Fonts.getDefaultFont());
	gbc2.gridx=0; gbc2.gridy=2; gbc2.weightx=0;
	gbc2.insets.right=0; gbc2.insets.left=0;
	gbl2.setConstraints(l,gbc2);
	fieldsPanel.add(l);

	JPanel timePanel=new JPanel();
	GridBagLayout gbl3=new GridBagLayout();
	GridBagConstraints gbc3=new GridBagConstraints();
	timePanel.setLayout(gbl3);

	timeInput=new TimeField();
	// The time field reports Enter and focus loss from its subfields to this dialog, and the
	// handlers tell the subfields apart by source.
	timeInput.addFieldActionListener((ActionListener)this);
	timeInput.addFieldFocusListener((FocusListener)this);
	timeInput.setToolTipText("Enter event time");
	gbc3.gridx=0; gbc3.gridy=0; gbc3.weightx=1; gbc3.weighty=1;
	gbc3.anchor=GridBagConstraints.NORTHWEST;
	gbc3.fill=GridBagConstraints.HORIZONTAL;
	gbl3.setConstraints(timeInput, gbc3);
	timePanel.add(timeInput);

	l=new JLabel("Tick:");
	l.setFont(Fonts.getDefaultFont());
	gbc3.gridx=1; gbc3.weightx=0;
	gbc3.insets.left=5;
	gbl3.setConstraints(l,gbc3);
	timePanel.add(l);

	tickField=new JTextField("0");
	tickField.addActionListener(this);
	tickField.addFocusListener(this);
	tickField.setToolTipText("Enter event tick");
	gbc3.gridx=2; gbc3.weightx=1;
	gbl3.setConstraints(tickField, gbc3);
	timePanel.add(tickField);

	gbc2.gridx=1; gbc2.weightx=1;
	gbc2.insets.left=5;
	gbl2.setConstraints(timePanel, gbc2);
	fieldsPanel.add(timePanel);

	gbc1.gridx=0; gbc1.gridy=0; gbc1.weightx=1; gbc1.weighty=0;
	gbc1.insets.top=5; gbc1.insets.left=5;
	gbc1.anchor=GridBagConstraints.NORTHWEST;
	gbc1.fill=GridBagConstraints.HORIZONTAL;
	gbl1.setConstraints(fieldsPanel,gbc1);
	getContentPane().add(fieldsPanel);

	JPanel buttonPanel=new JPanel();
	GridBagLayout gbl4=new GridBagLayout();
	GridBagConstraints gbc4=new GridBagConstraints();
	buttonPanel.setLayout(gbl4);

	okButton=new JButton("OK");
	okButton.setFont(Fonts.getDefaultFont());
	okButton.addActionListener(this);
	gbc4.gridx=0; gbc4.gridy=0; gbc4.weightx=1; gbc4.weighty=1;
	gbc4.anchor=GridBagConstraints.NORTHWEST;
	gbc4.fill=GridBagConstraints.HORIZONTAL;
	gbl4.setConstraints(okButton,gbc4);
	buttonPanel.add(okButton);

	cancelButton=new JButton("Cancel");
	cancelButton.setFont(Fonts.getDefaultFont());
	cancelButton.addActionListener(this);
	// Binding in the focused window makes Escape work from any component in the dialog, not only
	// when Cancel has focus.
	cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),"pressed ESCAPE");
	cancelButton.getActionMap().put("pressed ESCAPE",escapeAction);
	gbc4.gridy=1;
	gbc4.insets.top=5;
	gbl4.setConstraints(cancelButton,gbc4);
	buttonPanel.add(cancelButton);

	// Column 2 is used with column 1 left empty, so the buttons sit at the right of the field
	// rows.
	gbc1.gridx=2; gbc1.weightx=0;
	gbc1.insets.right=5;
	gbl1.setConstraints(buttonPanel,gbc1);
	getContentPane().add(buttonPanel);

	JPanel p=new JPanel();
	GridBagLayout gbl5=new GridBagLayout();
	GridBagConstraints gbc5=new GridBagConstraints();
	p.setLayout(gbl5);

	l=new JLabel("Time signature:");
	l.setFont(Fonts.getDefaultFont());
	gbc5.gridx=0; gbc5.gridy=0; gbc5.weightx=1; gbc5.weighty=0;
	gbc5.anchor=GridBagConstraints.NORTHWEST;
	gbc5.fill=GridBagConstraints.HORIZONTAL;
	gbc5.insets.top=5;
	gbc5.insets.left=5;
	gbl5.setConstraints(l,gbc5);
	p.add(l);

	// Numerator starts at 4 and is limited to 2..32 in steps of 1, so it always fits in one data
	// byte.
	numeratorSpinner=new JSpinner(new SpinnerNumberModel(4,2,32,1));
	numeratorSpinner.setToolTipText("Select time signature numerator");
	gbc5.gridx=1;
	gbl5.setConstraints(numeratorSpinner, gbc5);
	p.add(numeratorSpinner);

	l=new JLabel("/");
	l.setFont(Fonts.getDefaultFont());
	gbc5.gridx=2;
	gbl5.setConstraints(l,gbc5);
	p.add(l);

	// The list index doubles as the stored denominator exponent of two, as in the MIDI time
	// signature event: index 3 is "8", since 2^3 = 8.
	String denominators[]={"1","2","4","8","16","32"};
	denominatorCombo=new JComboBox(denominators);
	denominatorCombo.setToolTipText("Select time signature denominator");
	gbc5.gridx=3;
	gbl5.setConstraints(denominatorCombo, gbc5);
	p.add(denominatorCombo);

	l=new JLabel("MIDI clocks per metronome tick:");
	l.setFont(Fonts.getDefaultFont());
	gbc5.gridx=0; gbc5.gridy=1;
	gbl5.setConstraints(l,gbc5);
	p.add(l);

	clocksPerTickField=new JTextField(2);
	clocksPerTickField.setToolTipText("Enter MIDI clocks per tick");
	clocksPerTickField.addActionListener(this);
	clocksPerTickField.addFocusListener(this);
	gbc5.gridx=1;
	gbl5.setConstraints(clocksPerTickField,gbc5);
	p.add(clocksPerTickField);

	l=new JLabel("MIDI clocks per quarter note:");
	l.setFont(Fonts.getDefaultFont());
	gbc5.gridx=0; gbc5.gridy=2;
	gbl5.setConstraints(l,gbc5);
	p.add(l);

	clocksPerQuarterField=new JTextField(2);
	clocksPerQuarterField.setToolTipText("Enter MIDI clocks per quarter note");
	clocksPerQuarterField.addActionListener(this);
	clocksPerQuarterField.addFocusListener(this);
	gbc5.gridx=1;
	gbl5.setConstraints(clocksPerQuarterField,gbc5);
	p.add(clocksPerQuarterField);

	JPanel p2=new JPanel();
	gbc5.gridy=2;
	gbc5.weighty=1;
	gbc5.fill=GridBagConstraints.BOTH;
	gbl5.setConstraints(p2, gbc5);
	p.add(p2);

	gbc1.gridx=0; gbc1.gridy=1;
	gbc1.weightx=1; gbc1.weighty=1;
	gbc1.insets.bottom=5; gbc1.insets.right=0;
	gbl1.setConstraints(p,gbc1);
	getContentPane().add(p);

	setFocusTraversalPolicy(new TimeSignatureFocusPolicy(this));

	confirmed=false;
	this.track=track;
	this.msPerTick=msPerTick;
	// The track combo holds the `tracks` vector in order, so the event's track index selects its
	// entry directly.
	trackCombo.setSelectedIndex(track.getTrackIndex());
	MetaMessage msg;
	atTrackStart=false;
	byte b[];
	MidiEvent e;
	// With no event, the form keeps its defaults.
	if((e =track.getEvent())!=null)	{
		long tick=e.getTick();
		tickField.setText(Long.toString(tick));
		// Example: tick 480 with `msPerTick` 2.5 shows a time of 1200.
		timeInput.setTime(tick*msPerTick);
		if(tick==0) atTrackStart=true;
		// Status 0xFF marks a meta message; anything else leaves the signature fields at their
		// defaults.
		if(e.getMessage().getStatus()!=0xFF)	{
			pack();
			return;
		}
		msg=(MetaMessage)e.getMessage();
		// Meta type 0x58 is the time signature event; other meta types are not parsed.
		if(msg.getType()!=0x58)	{
			pack();
			return;
		}
		b=msg.getData();
		// A time signature needs four data bytes: numerator, denominator exponent, clocks per
		// metronome tick and clocks per quarter note.
		if(b.length<4)	{
			pack();
			return;
		}
		// Masking with 0xFF reads each signed Java byte as 0..255, so a stored 0x90 becomes 144
		// rather than -112.
		numeratorSpinner.setValue(new Integer(b[0] &0xFF));
		// The stored exponent is used directly as the combo index, matching the list order above.
		denominatorCombo.setSelectedIndex(b[1] &0xFF);
		clocksPerTick=b[2] &0xFF;
		clocksPerQuarter=b[3] &0xFF;
		clocksPerTickField.setText(Integer.toString(b[2] &0xFF));
		clocksPerQuarterField.setText(Integer.toString(b[3] &0xFF));
	}
	pack();
}

public final boolean isConfirmed()	{
	return confirmed;
}

/**
 * The dialog never moves the event itself; the caller applies this selection.
 */
public final int getTrackIndex()	{
	return trackCombo.getSelectedIndex();
}

@Override
public final void actionPerformed(ActionEvent e)	{
	
	int i;

	// On OK each field is checked in turn, and the first failure moves focus and stops the save
	// with the event untouched.
	if(e.getSource()==okButton)	{
		
		// Data bytes in time signature order: numerator, denominator exponent, clocks per tick,
		// clocks per quarter.
		byte t[]=new byte[4];
		t[0]=(byte)((Integer)numeratorSpinner.getValue()).intValue();
		t[1]=(byte)denominatorCombo.getSelectedIndex();
		try	{
			// Parsing as float and then truncating accepts "24.9" as 24; "0.5" truncates to 0 and
			// is rejected by the next check.
			i=(int)Float.parseFloat(clocksPerTickField.getText());
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
		if(i<=0)	{
			tickField.grabFocus();
			return;
		}
		// The cast to byte keeps only the low 8 bits, so 300 is stored as 44.
		t[2]=(byte)i;
		try	{
			i=(int)Float.parseFloat(clocksPerQuarterField.getText());
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
		if(i<=0)	{
			tickField.grabFocus();
			return;
		}
		t[3]=(byte)i;

		// The three time subfields must all be in range, although the position that gets saved is
		// taken from the tick field below.
		try	{
			i=(int)Float.parseFloat(timeInput.getMinutesField().getText());
			if(i<0)	{
				tickField.grabFocus();
				return;
			}
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
		
		try	{
			i=(int)Float.parseFloat(timeInput.getSecondsField().getText());
			if(i<0 || i>59)	{
				tickField.grabFocus();
				return;
			}
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}

		try	{
			i=(int)Float.parseFloat(timeInput.getMillisField().getText());
			if(i<0 || i>999)	{
				tickField.grabFocus();
				return;
			}
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}

		long tick;
		try	{
			// The saved position is this tick count, not the time field.
			tick=Long.parseLong(tickField.getText());
		}
		catch(NumberFormatException nfe)	{
			timeInput.getMinutesField().grabFocus();
			return;
		}
		if(tick<0)	{
			timeInput.getMinutesField().grabFocus();
			return;
		}

		// The question appears only when the event started at tick 0 and the new tick is
		// different; keeping it at 0 needs no confirmation.
		if(atTrackStart && tick!=0)	{
			boolean continueEdit;
			Object[] options={"Yes","No"};
			// Only "Yes" (index 0) goes on; answering "No" or closing the question dialog cancels
			// the save.
			continueEdit=(JOptionPane.showOptionDialog(this,"You are changing the time of a time signature event at the start of the track.  Do you want to continue?","Continue",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[1])!=0)?false:true;
			if(!continueEdit) return;
		}

		// The existing message object is rewritten rather than replaced, so the event keeps the
		// same message instance.
		MetaMessage msg=(MetaMessage)track.getEvent().getMessage();
		try	{
			msg.setMessage(0x58,t,4);
		}
		catch(InvalidMidiDataException imde)	{ }
		// Both tick and time are updated, so the event reference's time stays equal to tick *
		// `msPerTick`.
		track.getEvent().setTick(tick);
		track.setTime(tick*msPerTick);

		// `confirmed` is set just before closing, so a caller sees true only after every step
		// above has run.
		confirmed=true;
		dispose();
	}
	else if(e.getSource()==cancelButton)	{
		// Cancel changes nothing on the event; only the flag and the window are affected.
		confirmed=false;
		dispose();
	}
	else if(e.getSource()==timeInput.getMinutesField())	{
		try	{
			i=(int)Float.parseFloat(timeInput.getMinutesField().getText());
			if(i<0)	{
				tickField.grabFocus();
				return;
			}
			// The tick field gets the rounded tick count, but the time field is rewritten from the
			// unrounded count. Example: time 1000 with `msPerTick` 2.5 gives 400 ticks.
			double ticks=timeInput.getTime()/msPerTick;
			tickField.setText(Long.toString((long)MathUtil.round(ticks,0)));
			timeInput.setTime(ticks*msPerTick);
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
	}
	else if(e.getSource()==timeInput.getSecondsField())	{
		try	{
			i=(int)Float.parseFloat(timeInput.getSecondsField().getText());
			if(i<0 || i>59)	{
				tickField.grabFocus();
				return;
			}
			double ticks=timeInput.getTime()/msPerTick;
			tickField.setText(Long.toString((long)MathUtil.round(ticks,0)));
			timeInput.setTime(ticks*msPerTick);
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
	}
	else if(e.getSource()==timeInput.getMillisField())	{
		try	{
			i=(int)Float.parseFloat(timeInput.getMillisField().getText());
			if(i<0 || i>999)	{
				tickField.grabFocus();
				return;
			}
			double ticks=timeInput.getTime()/msPerTick;
			tickField.setText(Long.toString((long)MathUtil.round(ticks,0)));
			timeInput.setTime(ticks*msPerTick);
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
	}
	else if(e.getSource()==tickField)	{
		long tick;
		try	{
			tick=Long.parseLong(tickField.getText());
		}
		catch(NumberFormatException nfe)	{
			timeInput.getMinutesField().grabFocus();
			return;
		}
		if(tick<0)	{
			timeInput.getMinutesField().grabFocus();
			return;
		}
		timeInput.setTime(tick*msPerTick);
	}
	else if(e.getSource()==clocksPerTickField)	{
		try	{
			i=(int)Float.parseFloat(clocksPerTickField.getText());
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
		if(i<=0)	{
			tickField.grabFocus();
			return;
		}
		// The accepted value becomes the one restored if later input in this field is rejected on
		// focus loss.
		clocksPerTick=i;
	}
	else if(e.getSource()==clocksPerQuarterField)	{
		try	{
			i=(int)Float.parseFloat(clocksPerQuarterField.getText());
		}
		catch(NumberFormatException nfe)	{
			tickField.grabFocus();
			return;
		}
		if(i<=0)	{
			tickField.grabFocus();
			return;
		}
		clocksPerQuarter=i;
	}
}

/**
 * Nothing happens on gaining focus; all checks run when focus leaves a field.
 */
@Override
public final void focusGained(FocusEvent e)	{
}

/**
 * Same checks as `actionPerformed`, but bad input shows a message, restores the field from the
 * last good value and takes focus back.
 */
@Override
public final void focusLost(FocusEvent e)	{

	int i;

	if(e.getSource()==timeInput.getMinutesField())	{
		// Checking the sibling subfields first means that when two subfields are out of range at
		// once, each focus loss reports at most one of them.
		try	{	//only validate if all other fields are in range
			i=(int)Float.parseFloat(timeInput.getSecondsField().getText());
			if(i<0 || i>59) return;
			i=(int)Float.parseFloat(timeInput.getMillisField().getText());
			if(i<0 || i>999) return;
		}
		catch(NumberFormatException nfe)	{ return; }

		try	{
			i=(int)Float.parseFloat(timeInput.getMinutesField().getText());
			if(i<0)	{
				JOptionPane.showMessageDialog(this,"Please enter a number greater than 0","Error",JOptionPane.ERROR_MESSAGE);
				// The time field is restored from the tick field, which holds the last position
				// that was accepted.
				timeInput.setTime(Long.parseLong(tickField.getText())*msPerTick);
				timeInput.getMinutesField().grabFocus();
				return;
			}
			// Same conversion as on Enter: the rounded tick goes to the tick field and the time
			// field is rewritten from the unrounded value.
			double ticks=timeInput.getTime()/msPerTick;
			tickField.setText(Long.toString((long)MathUtil.round(ticks,0)));
			timeInput.setTime(ticks*msPerTick);
		}
		catch(NumberFormatException nfe)	{
			JOptionPane.showMessageDialog(this,"Please enter a valid number","Error",JOptionPane.ERROR_MESSAGE);
			timeInput.setTime(Long.parseLong(tickField.getText())*msPerTick);
			timeInput.getMinutesField().grabFocus();
			return;
		}
	}
	else if(e.getSource()==timeInput.getSecondsField())	{
		try	{	//only validate if all other fields are in range
			i=(int)Float.parseFloat(timeInput.getMinutesField().getText());
			if(i<0) return;
			i=(int)Float.parseFloat(timeInput.getMillisField().getText());
			if(i<0 || i>999) return;
		}
		catch(NumberFormatException nfe)	{ return; }

		try	{
			i=(int)Float.parseFloat(timeInput.getSecondsField().getText());
			if(i<0 || i>59)	{
				JOptionPane.showMessageDialog(this,"Please enter a number between 0 and 59","Error",JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText())*msPerTick);
				timeInput.getSecondsField().grabFocus();
				return;
			}
			double ticks=timeInput.getTime()/msPerTick;
			tickField.setText(Long.toString((long)MathUtil.round(ticks, 0)));
			timeInput.setTime(ticks*msPerTick);
		}
		catch(NumberFormatException nfe)	{
			JOptionPane.showMessageDialog(this,"Please enter a valid number","Error",JOptionPane.ERROR_MESSAGE);
			timeInput.setTime(Long.parseLong(tickField.getText())*msPerTick);
			timeInput.getSecondsField().grabFocus();
			return;
		}
	}
	else if(e.getSource()==timeInput.getMillisField())	{
		try	{	//only validate if all other fields are in range
			i=(int)Float.parseFloat(timeInput.getMinutesField().getText());
			if(i<0) return;
			i=(int)Float.parseFloat(timeInput.getSecondsField().getText());
			if(i<0 || i>59) return;
		}
		catch(NumberFormatException nfe)	{ return; }

		try	{
			i=(int)Float.parseFloat(timeInput.getMillisField().getText());
			if(i<0 || i>999)	{
				JOptionPane.showMessageDialog(this,"Please enter a number between 0 and 999","Error",JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText())*msPerTick);
				timeInput.getMillisField().grabFocus();
				return;
			}
			double ticks=timeInput.getTime()/msPerTick;
			tickField.setText(Long.toString((long)MathUtil.round(ticks,0)));
			timeInput.setTime(ticks*msPerTick);
		}
		catch(NumberFormatException nfe)	{
			JOptionPane.showMessageDialog(this,"Please enter a valid number","Error",JOptionPane.ERROR_MESSAGE);
			timeInput.setTime(Long.parseLong(tickField.getText())*msPerTick);
			timeInput.getMillisField().grabFocus();
			return;
		}
	}
	else if(e.getSource()==tickField)	{
		long tick;
		try	{
			tick=Long.parseLong(tickField.getText());
		}
		catch(NumberFormatException nfe)	{
			JOptionPane.showMessageDialog(this,"Please enter a valid number","Error",JOptionPane.ERROR_MESSAGE);
			// Restores the tick from the current time by truncating, not rounding; 400.9 ticks
			// shows as 400.
			tickField.setText(Long.toString((long)(timeInput.getTime()/msPerTick)));
			tickField.grabFocus();
			return;
		}
		if(tick<0)	{
			JOptionPane.showMessageDialog(this,"Please enter a number greater than or equal to 0","Error",JOptionPane.ERROR_MESSAGE);
			tickField.setText(Long.toString((long)(timeInput.getTime()/msPerTick)));
			tickField.grabFocus();
			return;
		}
		timeInput.setTime(tick*msPerTick);
	}
	else if(e.getSource()==clocksPerTickField)	{
		try	{
			i=(int)Float.parseFloat(clocksPerTickField.getText());
		}
		catch(NumberFormatException nfe)	{
			JOptionPane.showMessageDialog(this,"Please enter a valid number","Error",JOptionPane.ERROR_MESSAGE);
			// Puts back the last accepted value, which is 0 if the event had no usable time
			// signature data and none has been accepted since.
			clocksPerTickField.setText(Integer.toString(clocksPerTick));
			clocksPerTickField.grabFocus();
			return;
		}
		if(i<=0)	{
			JOptionPane.showMessageDialog(this,"Please enter a number greater than 0","Error",JOptionPane.ERROR_MESSAGE);
			clocksPerTickField.setText(Integer.toString(clocksPerTick));
			clocksPerTickField.grabFocus();
			return;
		}
		clocksPerTick=i;
	}
	else if(e.getSource()==clocksPerQuarterField)	{
		try	{
			i=(int)Float.parseFloat(clocksPerQuarterField.getText());
		}
		catch(NumberFormatException nfe)	{
			JOptionPane.showMessageDialog(this,"Please enter a valid number","Error",JOptionPane.ERROR_MESSAGE);
			// Same restore rule as for clocks per tick, using the last accepted clocks per quarter
			// note.
			clocksPerQuarterField.setText(Integer.toString(clocksPerQuarter));
			clocksPerQuarterField.grabFocus();
			return;
		}
		if(i<=0)	{
			JOptionPane.showMessageDialog(this,"Please enter a number greater than 0","Error",JOptionPane.ERROR_MESSAGE);
			clocksPerQuarterField.setText(Integer.toString(clocksPerQuarter));
			clocksPerQuarterField.grabFocus();
			return;
		}
		clocksPerQuarter=i;
	}
}
}
