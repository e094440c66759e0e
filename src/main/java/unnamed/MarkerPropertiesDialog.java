/*
 * Lets the user edit one marker's time and comment. The caller sets the starting values with
 * setTime and setComment, shows the dialog (MarkersDialog makes it modal), and after it closes
 * reads isConfirmed, getTime and getComment. The time is typed into a TimeField with three
 * sub-fields. Each sub-field is checked when Enter is pressed in it (actionPerformed) and when it
 * loses focus (focusLost), and the field time keeps the last value that passed. OK rechecks all
 * three sub-fields and only then copies the widgets into time and comment, sets confirmed and
 * disposes; Cancel closes with confirmed false. A MarkerPropertiesFocusPolicy reads the
 * package-private component fields to fix the Tab order.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * A dialog box for editing the properties of a marker
 */
 
public final class MarkerPropertiesDialog extends JDialog implements ActionListener, FocusListener
{
    /**
     * Components of the dialog box
     */
     
    TimeField      timeInput;
    
    
        
    /** 
     * Component which contains the marker comment
     */

     
    JTextArea           commentArea;
    
    /** 
     * A pair of OK and Cancel buttons
     */
     
    JButton             okButton, cancelButton;
    
    /**
     * The marker time and comment edited by this dialog
     */
     
    private double time;
    /**
     * time holds the last time that passed validation, set by setTime, Enter, focus loss or OK,
     * and focusLost hands it back to timeInput after a bad entry. Apart from the constructor's
     * empty string, comment changes only through setComment and a successful OK, so text typed and
     * then cancelled never reaches getComment.
     */
    private String comment;
    
    /**
     * Flag to indicate whether the dialog was exited by clicking
     * the OK button
     */

    boolean confirmed;
    
    /**
     * Constructor
     */
    
    public MarkerPropertiesDialog()
    {
        super(AppContext.frame);

        // Built before the components so that the Escape binding on the Cancel button below can
        // use it.
        final MarkerPropertiesCloseAction dismissAction =
            new MarkerPropertiesCloseAction(this);

        setTitle("Marker Properties");

        // One constraints object c is reused for every cell of the content pane.
        // GridBagLayout.setConstraints stores a copy, so later changes to c do not disturb cells
        // already placed, but every field not reset carries over to the next cell.
        final GridBagLayout dialogLayout = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();

        // The content pane is a 2x2 grid: time panel at (0,0), comment area at (0,1), OK at (1,0)
        // and the Cancel panel at (1,1). Only column 0 takes extra width and only row 1 takes
        // extra height.
        getContentPane().setLayout(dialogLayout);
        
        {
            // A nested grid puts the label and the TimeField side by side, and the field takes all
            // extra width (weightx 1).
            final JPanel timePanel = new JPanel();
            
            final GridBagLayout panelLayout = new GridBagLayout();
            final GridBagConstraints c2 = new GridBagConstraints();
            
            timePanel.setLayout(panelLayout);
            
            {
                final JLabel timeLabel = new JLabel("Time:");
    
                timeLabel.setFont(Fonts.getDefaultFont());
    
                c2.gridx = 0;
                c2.gridy = 0;
                c2.anchor = GridBagConstraints.WEST;
                panelLayout.setConstraints(timeLabel, c2);
    
                timePanel.add(timeLabel);
            }
                
            timeInput = new TimeField();
            
            timeInput.setToolTipText("Enter marker time");
            
            // The dialog listens to each sub-field directly: Enter fires actionPerformed and
            // leaving a sub-field fires focusLost, and both methods branch on which sub-field sent
            // the event.
            timeInput.getMinutesField().addActionListener(this);
            timeInput.getSecondsField().addActionListener(this);
            timeInput.getMillisField().addActionListener(this);
            
            timeInput.getMinutesField().addFocusListener(this);
            timeInput.getSecondsField().addFocusListener(this);
            timeInput.getMillisField().addFocusListener(this);
            
            // c2 keeps gridy 0 and the WEST anchor from the label; gridx 1 puts the field to the
            // right of the label with a 5-pixel gap.
            c2.gridx = 1;
            c2.weightx = 1.0;
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.insets.left = 5;
            panelLayout.setConstraints(timeInput, c2);
            
            timePanel.add(timeInput);
            
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            // These left and top insets stay set in c for the comment area, the OK button and the
            // Cancel panel, giving every cell a 5-pixel left and top margin.
            c.insets.left = 5;
            c.insets.top = 5;
            dialogLayout.setConstraints(timePanel, c);
            
            getContentPane().add(timePanel);
        }
        {            
            // The comment area inherits gridx 0, weightx 1 and the insets from the time panel.
            // weighty 1 with BOTH fill makes it take all extra height when the dialog is resized.
            commentArea = new JTextArea();
            
            commentArea.setBorder(BorderFactory.createLoweredBevelBorder());
            commentArea.setToolTipText("Enter marker comment");
            
            c.gridy = 1;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            // The bottom inset is cleared again for the OK button and set back to 5 for the Cancel
            // panel, which shares row 1 with this area.
            c.insets.bottom = 5;
            dialogLayout.setConstraints(commentArea, c);
            
            getContentPane().add(commentArea);            
        }
        {   // "OK" button
            okButton = new JButton("OK");
            okButton.setFont(Fonts.getDefaultFont());
            okButton.addActionListener(this);

            // weightx and weighty are reset to 0 so OK keeps its preferred width and the time row
            // stays at its preferred height. insets.right 5 carries on to the Cancel panel.
            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.insets.right = 5;
            c.insets.bottom = 0;
            dialogLayout.setConstraints(okButton, c);

            getContentPane().add(okButton);
        }
        {
            // Cancel sits in a nested grid with an empty panel beneath it. The empty panel takes
            // weighty 1, so Cancel stays at the top of its cell while the comment area makes the
            // row tall.
            final JPanel buttonPanel = new JPanel();
            
            final GridBagLayout panelLayout = new GridBagLayout();
            final GridBagConstraints c2 = new GridBagConstraints();
            
            buttonPanel.setLayout(panelLayout);
            
            {   // "Cancel" button
                cancelButton = new JButton("Cancel");
                cancelButton.setFont(Fonts.getDefaultFont());
                cancelButton.addActionListener(this);
    
                /* Bind escape key */
                
                cancelButton.getInputMap(JComponent.
                    WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),
                             "pressed ESCAPE");
    
                // Escape closes through the dialog's close action, which clears confirmed as
                // Cancel does.
                cancelButton.getActionMap().put("pressed ESCAPE", dismissAction);
    
                c2.gridx = 0;
                c2.gridy = 0;
                c2.fill = GridBagConstraints.HORIZONTAL;
                panelLayout.setConstraints(cancelButton, c2);
    
                buttonPanel.add(cancelButton);
            }
            {   // Dummy panel
                JPanel dummyPanel = new JPanel();
                
                c2.gridy = 1;
                c2.weighty = 1.0;
                c2.fill = GridBagConstraints.BOTH;
                panelLayout.setConstraints(dummyPanel, c2);
                
                buttonPanel.add(dummyPanel);
            }
            // The panel keeps gridx 1, weightx 0 and right inset 5 from the OK button. VERTICAL
            // fill stretches it down the row so the dummy panel can push Cancel to the top.
            c.gridy = 1;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.VERTICAL;
            c.insets.bottom = 5;
            dialogLayout.setConstraints(buttonPanel, c);
                    
            getContentPane().add(buttonPanel);
        }
        /* Setup focus traversal policy */
        final MarkerPropertiesFocusPolicy focusPolicy =
                    new MarkerPropertiesFocusPolicy(this);
        
        // Installed only after every component exists, because the policy reads okButton,
        // cancelButton, timeInput and commentArea straight from this dialog whenever focus moves.
        this.setFocusTraversalPolicy(focusPolicy);

        /* Initialize local data */
        
        time = 0.0;
        // A fresh dialog counts as not confirmed until OK passes validation, so closing it any
        // other way leaves isConfirmed false.
        confirmed = false;
        comment = "";
        
        // The window is sized once here, from the preferred sizes of the still-empty components.
        pack();
    }

    /**
     * Check if dialog was closed by clicking "OK".
     *
     * @return <code>true</code> if dialog was closed by clicking OK
     */

    public final boolean isConfirmed()
    {
        // Meant to be read after the dialog has closed. It is true only after OK passed all three
        // checks, or after setConfirmed(true).
        return(confirmed);
    }
    
    /**
     * Set whether the dialog counts as closed by clicking "OK"
     */
    
    public final void setConfirmed(boolean confirmed)
    { this.confirmed = confirmed; }
    
    /**
     * Get marker time
     */
    
    public final double getTime()
    { return(time); }
    
    /**
     * Set marker time
     */
     
    public final void setTime(double time)
    { this.time = time; timeInput.setTime(time); }

    /**
     * Get marker comment
     */
    
    public final String getComment()
    { return(comment); }
    
    /**
     * Set marker comment
     */
     
    public final void setComment(String comment)
    { this.comment = comment; commentArea.setText(comment); }
    
    /**
     * Button handler
     */

    public final void actionPerformed(final ActionEvent event)
    {
        // The sender is identified by reference: OK, Cancel, or one of the three time sub-fields
        // when Enter is pressed in it. Any other source does nothing.
        if (event.getSource() == okButton)
        {
            /* Check for valid input */
            
            try
            {
                // Each check parses the text as a float and truncates it toward zero, so "12.7"
                // counts as 12 and "-0.5" counts as 0 and passes. Empty or non-numeric text throws
                // NumberFormatException, which is handled like an out-of-range value.
                int hours = (int)Float.parseFloat(timeInput.getMinutesField().getText());
                
                if (hours < 0)
                {
                    // Any failed check moves focus to the comment area and returns with the dialog
                    // still open and confirmed unchanged, so OK never stores a time while a
                    // sub-field is out of range.
                    commentArea.grabFocus(); 
                    return;
                }
            }
            catch (NumberFormatException nfe)
            {
                commentArea.grabFocus();
                return;
            }
            
            try
            {
                int minutes = (int)Float.parseFloat(timeInput.getSecondsField().getText());
                
                // The second sub-field must lie in 0..59 after truncation: "59.9" passes as 59 and
                // "60" fails.
                if (minutes < 0 || minutes > 59)
                {
                    commentArea.grabFocus();
                    return;
                }
            }
            catch (NumberFormatException nfe)
            {
                commentArea.grabFocus();
                return;
            }
            
            try
            {
                // The third sub-field must lie in 0..999 after truncation.
                int seconds = (int)Float.parseFloat(timeInput.getMillisField().getText());
                
                if (seconds < 0 || seconds > 999)
                {
                    commentArea.grabFocus();
                    return;
                }
            }
            catch (NumberFormatException nfe)
            {
                commentArea.grabFocus();
                return;
            }
            
            // The widgets are copied into comment and time only after all three checks pass. The
            // stored time comes from TimeField.getTime, not from the truncated values parsed
            // above.
            comment = commentArea.getText();
            
            time = timeInput.getTime();
            confirmed = true;
            
            // dispose closes the window, which lets a caller blocked in setVisible(true) on the
            // modal dialog continue and read the results.
            dispose();
        }
        else
        if (event.getSource() == cancelButton)
        {
            // Cancel clears confirmed even if setConfirmed(true) was called earlier; time and
            // comment keep their last accepted values.
            confirmed = false;
            dispose();
        }
        else
        if (event.getSource() == timeInput.getMinutesField())
        {
            // Enter in a sub-field checks only that sub-field. On success, time takes the whole
            // TimeField value. On failure, focus jumps to the comment area, which fires focusLost
            // for this sub-field, where the error is reported if the other two sub-fields are
            // valid.
            try
            {
                int hours = (int)Float.parseFloat(timeInput.getMinutesField().getText());
                
                if (hours < 0)
                {
                    commentArea.grabFocus(); 
                    return;
                }
                
                // Update time
                
                time = timeInput.getTime();
            }
            catch (NumberFormatException nfe)
            {
                commentArea.grabFocus();
                return;
            }
        }
        else
        if (event.getSource() == timeInput.getSecondsField())
        {
            try
            {
                // Same 0..59 range as the OK path.
                int minutes = (int)Float.parseFloat(timeInput.getSecondsField().getText());
                
                if (minutes < 0 || minutes > 59)
                {
                    commentArea.grabFocus();
                    return;
                }
                
                // Update time
                
                time = timeInput.getTime();
            }
            catch (NumberFormatException nfe)
            {
                commentArea.grabFocus();
                return;
            }
        }
        else
        if (event.getSource() == timeInput.getMillisField())
        {
            try
            {
                // Same 0..999 range as the OK path.
                int seconds = (int)Float.parseFloat(timeInput.getMillisField().getText());
                
                if (seconds < 0 || seconds > 999)
                {
                    commentArea.grabFocus();
                    return;
                }
                
                // Update time
                
                time = timeInput.getTime();
            }
            catch (NumberFormatException nfe)
            {
                commentArea.grabFocus();
                return;
            }
        }
    }
    
    /**
     * Focus implementation
     */
    
    public final void focusGained(FocusEvent event) { }
    
    /**
     * The other two sub-fields are checked first without any message, and if either is invalid the
     * method returns silently. So an error is reported only for the sub-field being left, and only
     * when the rest of the time is valid. That sub-field is checked last: on success time is
     * updated from the TimeField; on failure a message box is shown, the last accepted time is
     * handed back to timeInput and focus returns to the same sub-field.
     */
    public final void focusLost(FocusEvent event)
    {
        if (event.getSource() == timeInput.getMinutesField())
        {
            /* Check for valid input */
            
            try
            {
                // Silent pre-check: a bad second or third sub-field is reported when that
                // sub-field itself loses focus, not here.
                int minutes = (int)Float.parseFloat(timeInput.getSecondsField().getText());
                
                if (minutes < 0 || minutes > 59)
                    return;
            }
            catch (NumberFormatException nfe)
            {
                return;
            }
            
            try
            {
                int seconds = (int)Float.parseFloat(timeInput.getMillisField().getText());
                
                if (seconds < 0 || seconds > 999)
                    return;
                
            }
            catch (NumberFormatException nfe)
            {
                return;
            }
            
            try
            {
                int hours = (int)Float.parseFloat(timeInput.getMinutesField().getText());
                
                if (hours < 0)
                {
                    // The message box blocks until it is dismissed. Then timeInput.setTime(time)
                    // discards the bad text in favour of the last accepted time, and grabFocus
                    // puts the user back in this sub-field.
                    JOptionPane.showMessageDialog(this, "Please enter a " +
                            "number greater than 0", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                    
                    timeInput.setTime(time);
                    timeInput.getMinutesField().grabFocus();
                    return;
                }
                
                // Update time
                
                time = timeInput.getTime();
            }
            catch (NumberFormatException nfe)
            {
                // Unparseable text, including an empty sub-field, goes through the same reset and
                // refocus with a different message.
                JOptionPane.showMessageDialog(this, "Please enter a " +
                            "valid number", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                
                timeInput.setTime(time);
                timeInput.getMinutesField().grabFocus();
                return;
            }
        }
        else
        if (event.getSource() == timeInput.getSecondsField())
        {
            /* Check for valid input */
            
            try
            {
                int hours = (int)Float.parseFloat(timeInput.getMinutesField().getText());
                
                if (hours < 0)
                    return;
            }
            catch (NumberFormatException nfe)
            {
                return;
            }
            
            try
            {
                int seconds = (int)Float.parseFloat(timeInput.getMillisField().getText());
                
                if (seconds < 0 || seconds > 999)
                    return;
                
            }
            catch (NumberFormatException nfe)
            {
                return;
            }
            
            try
            {
                // Example: leaving the second sub-field with "75" while the others are valid shows
                // the 0-59 message, puts back the previous time and returns focus to that
                // sub-field.
                int minutes = (int)Float.parseFloat(timeInput.getSecondsField().getText());
                
                if (minutes < 0 || minutes > 59)
                {
                    JOptionPane.showMessageDialog(this, "Please enter a " +
                            "number between 0 and 59", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                    
                    timeInput.setTime(time);
                    timeInput.getSecondsField().grabFocus();
                    return;
                }
                
                // Update time
                
                time = timeInput.getTime();
            }
            catch (NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "Please enter a " +
                            "valid number", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                
                timeInput.setTime(time);
                timeInput.getSecondsField().grabFocus();
                return;
            }
        }
        else
        if (event.getSource() == timeInput.getMillisField())
        {
            /* Check for valid input */
            
            try
            {
                int hours = (int)Float.parseFloat(timeInput.getMinutesField().getText());
                
                if (hours < 0)
                    return;
            }
            catch (NumberFormatException nfe)
            {
                return;
            }
            
            try
            {
                int minutes = (int)Float.parseFloat(timeInput.getSecondsField().getText());
                
                if (minutes < 0 || minutes > 59)
                    return;
            }
            catch (NumberFormatException nfe)
            {
                return;
            }
            
            try
            {
                int seconds = (int)Float.parseFloat(timeInput.getMillisField().getText());
                
                // Example: "1000" in the third sub-field shows the 0-999 message, while "999.9"
                // truncates to 999 and is accepted.
                if (seconds < 0 || seconds > 999)
                {
                    JOptionPane.showMessageDialog(this, "Please enter a " +
                            "number between 0 and 999", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                    
                    timeInput.setTime(time);
                    timeInput.getMillisField().grabFocus();
                    return;
                }
                
                // Update time
                
                time = timeInput.getTime();
            }
            catch (NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "Please enter a " +
                            "valid number", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                
                timeInput.setTime(time);
                timeInput.getMillisField().grabFocus();
                return;
            }
        }
    }
}
