/*
 * Dialog that edits a GraphicEqualizer through twenty band sliders with matching gain fields, a
 * response graph, a precision slider, bypass and reset controls, and a panel for saving, loading
 * and deleting preset files under presets/. The dialog itself listens to every control, so
 * actionPerformed, focusGained, focusLost and stateChanged each find the control by comparing the
 * event source. Slider moves are applied to the equalizer at once. Undo steps for sliders are
 * recorded when focus leaves them, using lastValue saved when they gained focus. refresh copies
 * the equalizer's state back into the controls after a preset load or a rejected entry, and
 * suppressed makes the close, save, delete and preset actions return while a gain-field error is
 * being handled.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class GraphicsEqualizer extends BaseDialog
    implements Refreshable,
               ActionListener,
               FocusListener,
               ChangeListener
{
    private BandPanel[]     bands;
    private ButtonPanel     buttonPanel;
    private PresetPanel     presetPanel;
    private JCheckBox       bypassBox;
    private JButton         resetButton;
    private GraphPanel      graph;
    final static Color      DARK_GRAY = new Color(100, 100, 100);
    private JSlider         precisionSlider;
    /**
     * Model the controls edit; it is assigned only after every control is built, and refresh and
     * the listeners read it.
     */
    GraphicEqualizer        equalizer;
    private ChangeCallback  titleCallback;
    private CloseCallback   presetCallback;
    /**
     * While true, the close, save, delete and preset-combo actions return without acting;
     * focusLost sets it just before reporting a rejected gain entry and clears it at the start of
     * every call.
     */
    private boolean         suppressed;
    /**
     * Slider value recorded by focusGained, in the slider's own units, so focusLost can tell
     * whether the slider moved while focused and build an undo step around the old value.
     */
    private int             lastValue;
    
    public GraphicsEqualizer(GraphicEqualizer
        equalizer, String trackFileName,
        ChangeCallback titleCallback,
        CloseCallback presetCallback, boolean reload)
    {
        super( AppContext.frame, equalizer );
        
        JPanel                controlsPanel;
        JLabel                precisionTitle;
        // Bound below to the Escape key, so pressing it anywhere in the window disposes the
        // dialog.
        EscapeAction3         escape = new EscapeAction3( this );
        
        setTitle( "Graphics Equalizer" );
        setDefaultCloseOperation( 
            WindowConstants.DISPOSE_ON_CLOSE );
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        // Column 0 stacks the preset panel, graph and band row; column 1 holds the button panel,
        // bypass box and precision controls beside them. One constraints object is reused
        // throughout, so later components inherit earlier settings such as insets unless those are
        // reset; setConstraints takes a copy at each call.
        getContentPane().setLayout( layout );
        
        // add the preset panel
        presetPanel = new PresetPanel( trackFileName, equalizer );
        // Pressing Enter in the title field and moving focus out of it both commit the title,
        // through actionPerformed and focusLost.
        presetPanel.getTitleField().addActionListener( this );
        presetPanel.getTitleField().addFocusListener( this );
        presetPanel.getSaveButton().addActionListener( this );
        presetPanel.getDeleteButton().addActionListener( this );
        presetPanel.getPresetCombo().addActionListener( this );
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.left = 5;
        constraints.insets.top = 5;
        layout.setConstraints( presetPanel, constraints );
        getContentPane().add( presetPanel );
        
        
        // add the graph
        graph = new GraphPanel( this );
        graph.setPreferredSize( new Dimension( 100, 120));
        constraints.gridy = 1;
        // The band row gets weight 1.0, so extra height is split two to one between the graph and
        // the band row.
        constraints.weighty = 2.0;
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints( graph, constraints );
        getContentPane().add( graph );
        
        // add the bands panel
        JPanel bandsPanel = new JPanel();
        bandsPanel.setLayout(
            new BoxLayout( bandsPanel, BoxLayout.X_AXIS ));
        // Twenty bands are built, and every loop in this class runs over indexes 0 to 19.
        bands = new BandPanel[ 21 ];
        for ( int band = 0; band < 20; band++ ) {
            bands[ band ] = new BandPanel( this );
            bands[ band ].getSlider().addChangeListener( this );
            bands[ band ].getSlider().addFocusListener( this );
            bands[ band ].getGainField().addActionListener( this );
            bands[ band ].getGainField().addFocusListener( this );
            // This text is the band's upper edge as a whole number; the formatting loop below
            // writes every band's label again.
            bands[ band ].getFrequencyLabel().setText(
                Integer.toString(
                (int) equalizer.getBand( band ).upperEdge) );
            bandsPanel.add( bands[ band ] );
        }
        // Only the last band paints ticks and the -20 to 20 captions, which gives the row a single
        // scale at its right end.
        bands[ 19 ].getSlider()
            .setPaintTicks( true );
        bands[ 19 ].slider
            .setPaintLabels( true );
        for ( int band = 0; band < 20; band++ )
        {
            // The first band shows its edge with a '<' prefix and Hz, e.g. an edge of 25 reads
            // <25Hz; edges below 1000 are shown as whole numbers.
            if ( band == 0 ) {
                bands[ band ].frequencyLabel.setText(
                    "<" + Integer.toString(
                        (int) GraphicEqualizer.bandEdges[ band ]) + "Hz" );
            }
            else if ( GraphicEqualizer.bandEdges[ band ] < 1000 ) {
                bands[ band ].frequencyLabel.setText(
                    Integer.toString(
                        (int) GraphicEqualizer.bandEdges[ band ]) );
            }
            else if ( GraphicEqualizer.bandEdges[ band - 1 ] < 1000 ) {
                // The first band whose edge reaches 1000 shows kilohertz with one truncated
                // decimal and a K suffix, e.g. 1250 gives (int) 12.5 = 12, then 1.2, then 1.2K.
                bands[ band ].frequencyLabel.setText(
                    Float.toString(
                        (int) ( GraphicEqualizer.bandEdges[ band ] /
                            100.0F ) / 10.0F) + "K" );
            }
            else if ( band == 19 ) {
                // The last band shows '>' with the previous band's edge in kilohertz; other bands
                // at or above 1000 show their own edge in kilohertz with no suffix.
                bands[ band ].frequencyLabel.setText(
                    ">" + Float.toString(
                        (int) ( GraphicEqualizer.bandEdges[ band - 1 ] /
                            100.0F ) / 10.0F));
            }
            else {
                bands[ band ].frequencyLabel.setText(
                    Float.toString(
                        (int) ( GraphicEqualizer.bandEdges[ band ] /
                            100.0F ) / 10.0F));
            }
        }
        // The band row inherits the 5-pixel left and top insets set for the preset panel and adds
        // a bottom one.
        constraints.gridy = 2;
        constraints.weighty = 1.0;
        constraints.insets.bottom = 5;
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints( bandsPanel, constraints );
        getContentPane().add( bandsPanel );
                
        buttonPanel = new ButtonPanel();
        buttonPanel.getCloseButton().addActionListener( this );
        // WHEN_IN_FOCUSED_WINDOW lets Escape fire the bound action whichever component in the
        // dialog has focus.
        buttonPanel.getCloseButton().getInputMap(
            JComponent.WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( "ESCAPE" ), "pressed ESCAPE" );
        buttonPanel.getCloseButton().getActionMap().put(
            "pressed ESCAPE", escape );
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        // The bottom inset is cleared, so the button panel in row 0 keeps the left and top insets
        // and gains a right one.
        constraints.insets.bottom = 0;
        constraints.insets.right = 5;
        layout.setConstraints( buttonPanel, constraints );
        getContentPane().add( buttonPanel );
        
        controlsPanel = new JPanel();
        controlsPanel.setLayout( new BoxLayout(
            controlsPanel, BoxLayout.Y_AXIS ));
        bypassBox = new JCheckBox( "Bypass" );
        bypassBox.setFont( Fonts.getDefaultFont() );
        bypassBox.addActionListener( this );
        bypassBox.setToolTipText(
            "Select to bypass this effect");
        controlsPanel.add( bypassBox );
        controlsPanel.add( new JPanel() );
        constraints.gridy = 1;
        constraints.weighty = 2.0;
        layout.setConstraints( controlsPanel, constraints );
    
        getContentPane().add( controlsPanel );
        
        // The variable now holds a second panel with its own grid for the precision slider and
        // reset button; the first panel has already been added.
        controlsPanel = new JPanel();
        GridBagLayout layout2 = new GridBagLayout();
        GridBagConstraints constraints2 = new GridBagConstraints();
        controlsPanel.setLayout( layout2 );
        
        precisionTitle = new JLabel( "Precision (Hz):" );
        precisionTitle.setFont( Fonts.getDefaultFont() );
        constraints2.gridx = 0;
        constraints2.gridy = 0;
        constraints2.weightx = 1.0;
        constraints2.weighty = 0.0;
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        layout2.setConstraints( precisionTitle, constraints2 );
        controlsPanel.add( precisionTitle );
        
        Hashtable labels = new Hashtable();
        // Label keys are slider values: the top end, 800, is captioned Max and the bottom end, 50,
        // Min.
        labels.put( new Integer( 800 ),
            new ScaleLabel( this, "Max" ));
        labels.put( new Integer( 50 ),
            new ScaleLabel( this, "Min"));
        // Slider value v maps to an equalizer window frequency of 850 - v, so the range 50 to 800
        // gives 800 down to 50, and the start value 425 gives 425; Max precision is the smallest
        // window frequency.
        precisionSlider = new JSlider(
            JSlider.VERTICAL, 50, 800, 425);
        precisionSlider.setMajorTickSpacing(50);
        precisionSlider.setMinorTickSpacing(25);
        precisionSlider.setPaintTicks( true );
        precisionSlider.setPaintLabels( true );
        precisionSlider.setFont( Fonts.tickFont() );
        precisionSlider.setLabelTable( labels );
        precisionSlider.setToolTipText(
            "Set the precision of the equalizer");
        precisionSlider.addChangeListener( this );
        precisionSlider.addFocusListener( this );
        constraints2.gridy = 1;
        constraints2.insets.top = 5;
        constraints2.insets.left = 5;
        constraints2.fill = GridBagConstraints.VERTICAL;
        layout2.setConstraints( precisionSlider, constraints2 );
        controlsPanel.add( precisionSlider );
        
        resetButton = new JButton( "Reset" );
        resetButton.setFont( Fonts.getDefaultFont() );
        resetButton.setMnemonic( 'R' );
        resetButton.addActionListener( this );
        resetButton.setToolTipText(
            "Click to set all bands to zero" );
        // GridBagLayout gives empty rows no height, so rows 2 to 4 take no space and only the
        // 25-pixel top inset separates the button from the slider.
        constraints2.gridy = 5;
        constraints2.insets.top = 25;
        layout2.setConstraints( resetButton, constraints2 );
        controlsPanel.add( resetButton );
        
        JPanel panel = new JPanel();
        constraints2.gridy = 6;
        // Filler in the last row takes all spare height, which keeps the slider and button at the
        // top.
        constraints2.weighty = 1.0;
        constraints2.fill = GridBagConstraints.BOTH;
        layout2.setConstraints( panel, constraints2 );
        controlsPanel.add( panel );
        
        constraints.gridy = 2;
        constraints.weighty = 1.0;
        constraints.insets.bottom = 5;
        layout.setConstraints( controlsPanel, constraints );
        getContentPane().add( controlsPanel );
        
        this.equalizer = equalizer;
        this.titleCallback = titleCallback;
        this.presetCallback = presetCallback;
        // Read the selected preset from disk without an undo step if asked, then show the
        // equalizer's current state, also when no preset was read.
        if ( reload ) {
            loadPreset( false );
        }
        refresh();
        suppressed = false;
        pack();
    }
    
    @Override
    public final void actionPerformed( ActionEvent a ) {
    
        File                    file;
        ObjectOutputStream      outObStream;
        JFileChooser            chooser;
        int                     returnVal;
        String                  path, name, presetExt;
        boolean                 passed;
        float                   value;
        GraphicsEqualizer       dialog = this;
        
        if ( a.getSource() == buttonPanel.getCloseButton() ) {
        
            // Returns while suppressed, so a click that follows a rejected gain entry does
            // nothing; the save, delete and preset branches check the same flag.
            if ( suppressed ) return;
            dispose();
        }
        else if ( a.getSource() == presetPanel.getSaveButton() )
        {
            if ( suppressed ) return;

            // Starts in the presets directory relative to the working directory, the same place
            // loadPreset and the delete branch use.
            chooser = new JFileChooser( "presets/" );
            chooser.addChoosableFileFilter(
                new PresetFileFilter4( dialog ));
            returnVal = chooser.showSaveDialog( dialog );
            if( returnVal == JFileChooser.APPROVE_OPTION ) {
                try {
                    path = chooser.getSelectedFile().getPath();
                    name = chooser.getSelectedFile().getName();
                    String extension = null;
                    
                    int i = path.lastIndexOf( '.' );
                    // A name whose text after the last dot is not kp6, ignoring case, gets .kp6
                    // appended: rock becomes rock.kp6, rock.txt becomes rock.txt.kp6, and Rock.KP6
                    // is kept. A dot at the very start or end of the path counts as no extension.
                    presetExt = "kp" + Integer.toString( 6 );
                    if ( i > 0 &&  i < path.length() - 1 ) {
                        extension = path.substring( i+1 ).toLowerCase( );
                    }
                    if ( extension == null ) {
                        path = path + "." + presetExt;
                        name = name + "." + presetExt;
                    }
                    else if ( !extension.equals( presetExt ))
                    {
                        path = path + "." + presetExt;
                        name = name + "." + presetExt;
                    }
                    
                    file = new File( path );
                    // Saving over an existing file needs a Yes; the default is No, and any other
                    // answer, including closing the dialog, returns without writing.
                    if ( file.exists()) {
                        Object[] options = { "Yes", "No" };
                        i = JOptionPane.showOptionDialog( dialog,
                            "The specified file already exists.  " +
                            "Do you want to save over it?", "Save",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null, options, options[ 1 ]);
                        if ( i != JOptionPane.YES_OPTION ) {
                            return;
                        }
                        // passed marks an overwrite, so the combo below gains no new entry for
                        // this name.
                        passed = true;
                    }
                    else passed = false;
                    // write the file
                    outObStream = new 
                        ObjectOutputStream(
                        new FileOutputStream( path ));
                    // The preset file holds whatever equalizer.writeTo puts on the object stream;
                    // loadPreset reads it back with readFrom.
                    dialog.equalizer.writeTo( outObStream );
                    outObStream.flush();
                    outObStream.close();
                                        
                    // update the preset pull down menu
                    if ( !passed ) {
                        dialog.presetPanel.getPresetCombo().addItem( name );
                    }
                    dialog.presetPanel.getPresetCombo().setEnabled( true );
                    // When 'None' is selected, index 1 is selected and the placeholder at index 0
                    // removed; otherwise a newly added name is selected as the last item, and an
                    // overwrite leaves the selection as it is.
                    if ( !(( String )
                        dialog.presetPanel.getPresetCombo().getSelectedItem())
                        .equals( "None"))
                    {
                        if ( !passed ) {
                            dialog.presetPanel.getPresetCombo().setSelectedIndex(
                                dialog.presetPanel.getPresetCombo().getItemCount() - 1 );
                        }
                    }
                    else {
                        dialog.presetPanel.getPresetCombo().setSelectedIndex( 1 );
                        dialog.presetPanel.getPresetCombo().removeItemAt( 0 );
                    }
                }
                catch ( FileNotFoundException f ) {
                    JOptionPane.showMessageDialog( dialog,
                        "Detected an error when attempting to " +
                        "save the preset", "Error", JOptionPane.ERROR_MESSAGE );
                }
                catch ( IOException f ) {
                    JOptionPane.showMessageDialog( dialog,
                        "Detected an error when attempting to " +
                        "save the preset", "Error", JOptionPane.ERROR_MESSAGE );
                }
            }
        }
        else if ( a.getSource() == 
            presetPanel.getDeleteButton() ) 
        {
            if ( suppressed ) return;
            
            // A null preset name and a missing file both end in the same error message, and the
            // combo is left unchanged.
            name = presetPanel.getSelectedPreset();
            if ( name == null ) {
                JOptionPane.showMessageDialog( dialog,
                    "Cannot find preset file", "Error",
                    JOptionPane.ERROR_MESSAGE );
            }
            else {
                file = new File( "presets/" + name );
                if ( file.exists()) {
                    Object[] options = { "Yes", "No" };
                    
                    int i;
                    i = JOptionPane.showOptionDialog( dialog, 
                        "This preset will no longer be available.  " +
                        "Do you want to continue?", "Continue",
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.WARNING_MESSAGE,
                        null, options, options[ 1 ]);
                    if ( i != JOptionPane.YES_OPTION ) {
                        return;
                    }
                    if ( !file.delete()) {        
                        JOptionPane.showMessageDialog( dialog,
                            "Error deleting preset file", "Error",
                            JOptionPane.ERROR_MESSAGE );
                    }

                    // update the preset menu
                    if ( dialog.presetPanel.getPresetCombo().getItemCount() > 1 ) {
                        // With more than one entry, the selected entry, the name just deleted, is
                        // removed from the combo.
                        dialog.presetPanel.getPresetCombo().removeItemAt(
                            dialog.presetPanel.getPresetCombo().getSelectedIndex() );
                    }
                    else {
                        // Deleting the last preset disables the combo and swaps in 'None'. Adding
                        // it before removing the old entry keeps the combo from being empty, and a
                        // disabled combo makes loadPreset do nothing.
                        dialog.presetPanel.getPresetCombo().setEnabled( false );
                        dialog.presetPanel.getPresetCombo().addItem( "None" );
                        dialog.presetPanel.getPresetCombo().removeItemAt( 0 );
                    }
                }
                else {
                    JOptionPane.showMessageDialog( dialog,
                        "Cannot find preset file", "Error",
                        JOptionPane.ERROR_MESSAGE );
                }
            }
        }
        else if ( a.getSource() == 
            presetPanel.getPresetCombo()) 
        {
            if ( suppressed ) return;
            // Choosing a preset reads it from disk with an undo step.
            loadPreset( true );
        }
        else if ( a.getSource() == bypassBox ) {
        
            // Does nothing when the box already matches the equalizer, so no empty undo step is
            // recorded.
            if ( equalizer.isBypassed() ==
                bypassBox.isSelected() )
            {
                return;
            }
            AppContext.undoManager.addEdit( new Object[] { equalizer },
                "Undo Equalizer Bypass" );
            equalizer.setBypassed( bypassBox.isSelected() );        	
        }
        else if ( a.getSource() == 
            presetPanel.getTitleField()) 
        {
            // The undo step is added only when the text differs, but the title is set and both
            // callbacks run every time. focusLost repeats this path, so pressing Enter and then
            // leaving the field records a single step.
            if ( !equalizer.getTitle().equals(
                presetPanel.getTitleField().getText()) )
            {
                AppContext.undoManager.addEdit( new Object[] { equalizer },
                    "Undo Equalizer Title" );
            }
            equalizer.setTitle(
                presetPanel.getTitleField().getText() );
            if ( titleCallback != null ) {
                titleCallback.onChange();
            }
            if ( presetCallback != null ) {
                presetCallback.onClose();
            }
        }
        else if ( a.getSource() == resetButton )
        {
            // One undo step covers the whole reset. Setting a slider fires stateChanged only when
            // its value changes, and that handler also updates the gain field; the setGain call
            // covers sliders already at zero.
            AppContext.undoManager.addEdit( new Object[] { equalizer },
                "Undo Equalizer Reset" );
            for ( int band=0; band < 20; band++ ) {
                bands[band].getSlider().setValue(0);
                equalizer.setGain( 0, band );
            }
            // The graph is redrawn and the response invalidated once, after all twenty gains are
            // zero.
            graph.revalidate();
            graph.repaint();
            equalizer.invalidateResponse();
        }
        else {
            // Otherwise the source may be a band gain field, after Enter was pressed in it; other
            // sources fall through with no effect.
            for ( int band=0; band < 20; band++ ) {
                if ( a.getSource() == bands[ band ].getGainField() ) {
                    try {
                        value = Float.parseFloat( bands[band].getGainField().getText() );
                        // Entries outside -20 to 20, and text that does not parse, move focus to
                        // the band's slider without a message. Leaving the field then makes
                        // focusLost show the error, and its refresh puts the text back.
                        if ( value < -20.0F ||
                            value > 20.0F )
                        {
                            bands[band].getSlider().grabFocus();
                            return;
                        }
                        else {
                            // A repeated value, as when focusLost follows an Enter, adds no undo
                            // step.
                            if ( equalizer.getGain( band ) != value ) {
                                AppContext.undoManager.addEdit( new Object[] { equalizer },
                                    "Undo Equalizer Band Gain" );
                            }
                            // The slider holds tenths and the cast truncates toward zero, e.g.
                            // 2.57 gives 25 and -2.57 gives -25. If the slider changes,
                            // stateChanged first writes 2.5 into the field and the equalizer, and
                            // setGain below then stores the typed 2.57.
                            bands[band].getSlider().setValue( (int) ( value *
                                10.0F ) );
                            equalizer.setGain( value, band );
                            graph.revalidate();
                            graph.repaint();
                            equalizer.invalidateResponse();
                            return;
                        }
                    }
                    catch ( NumberFormatException e ) {
                        bands[band].slider.grabFocus();
                        return;
                    }
                }
            }
        }
    }
    
    @Override
    public final void focusGained( FocusEvent f ) {
    
        // Records the starting value of the precision slider, or of whichever band slider gained
        // focus; other components leave lastValue unchanged.
        if ( f.getSource() == precisionSlider) {
            lastValue = precisionSlider.getValue();
        }
        else {
            for ( int band=0; band < 20; band++ ) {
                if ( f.getSource() == bands[band].getSlider()) {
                    lastValue = bands[band].getSlider().getValue();
                    return;
                }
            }
        }
    }
    
    @Override
    public final void focusLost( FocusEvent focusEvent ) {
    
        int         i;
        float       value;
        
        // Cleared on every focus loss; only the rejected-entry branches below set it again.
        suppressed = false;
        if ( focusEvent.getSource() == 
            presetPanel.getTitleField()) 
        {
            if ( !equalizer.getTitle().equals( presetPanel.getTitleField().getText())) {
                AppContext.undoManager.addEdit( new Object[] { equalizer },
                    "Undo Equalizer Title" );
            }
            equalizer.setTitle( presetPanel.getTitleField().getText());
            
            if ( titleCallback != null ) {
                titleCallback.onChange();
            }
            if ( presetCallback != null ) {
                presetCallback.onClose();
            }
        }
        else if ( focusEvent.getSource() == precisionSlider ) {
            // Stepping back to lastValue before adding the edit means the undo step is recorded
            // while the equalizer holds the value from before the drag, since stateChanged had
            // already applied each new value as the slider moved.
            i = precisionSlider.getValue();
            if ( i != lastValue ) { 
                equalizer.setWindowFrequency( 
                    (float) ( 850 - lastValue ));
                AppContext.undoManager.addEdit( new Object[] { equalizer },
                    "Undo Equalizer Precision" );
                equalizer.setWindowFrequency( 
                    (float) ( 850 - precisionSlider.getValue()));
                equalizer.invalidateFilters();
            }
        }
        else {
            for( int band=0; band < 20; band++ ) {
                if ( focusEvent.getSource() == 
                    bands[band].getGainField() ) 
                {
                    try {
                        value = Float.parseFloat(
                            bands[band].getGainField().getText() );
                        // Out-of-range or unparsable text shows an error and returns focus to the
                        // field, and refresh puts back the equalizer's current values, so the
                        // rejected text is discarded.
                        if ( value < -20.0F ||
                            value > 20.0F )
                        {
                            // Set before the modal message, so the guarded actions fired while it
                            // is handled are ignored until the next focusLost.
                            suppressed = true;
                            JOptionPane.showMessageDialog( this,
                                "Please enter a number between -20 and 20",
                                "Error", JOptionPane.ERROR_MESSAGE );
                            bands[band].getGainField().grabFocus();
                            refresh();
                            return;
                        }
                        else {
                            if ( equalizer.getGain( band ) != value ) {
                                AppContext.undoManager.addEdit( new Object[] { equalizer },
                                    "Undo Equalizer Band Gain" );
                            }
                            // Uses the same tenths conversion and order as the Enter path in
                            // actionPerformed.
                            bands[band].getSlider().setValue( 
                                (int) ( value * 10.0F ) );
                            equalizer.setGain( value, band );
                            graph.revalidate();
                            graph.repaint();
                            equalizer.invalidateResponse();
                            return;
                        }
                    }
                    catch ( NumberFormatException e ) {
                        suppressed = true;
                        JOptionPane.showMessageDialog( this,
                            "Please enter a valid number", 
                            "Error", JOptionPane.ERROR_MESSAGE );
                        bands[band].gainField.grabFocus();
                        refresh();
                        return;
                    }
                }
                else if ( focusEvent.getSource() == bands[band].getSlider() ) {
                    // Leaving a band slider after a drag records one undo step for the whole drag:
                    // the old gain lastValue / 10 is set back, the edit is added, then the current
                    // value is reapplied, e.g. 35 then 50 gives gains 3.5 then 5.0.
                    value = bands[band].getSlider().getValue();
                    if ( value != lastValue ) {
                        equalizer.setGain( 
                            (float) lastValue / 
                            10.0F, band );
                        AppContext.undoManager.addEdit( new Object[] { equalizer },
                            "Undo Equalizer Band Gain" );
                        equalizer.setGain( 
                            value / 
                            10.0F, band );
                    }
                    return;
                }
            }
        }
    }
    
    @Override
    public final void stateChanged( ChangeEvent changeEvent ) {
     
        int                i;
        
        // Precision changes apply while the slider moves, e.g. value 600 gives window frequency
        // 250, and the filters are invalidated on each change.
        if ( changeEvent.getSource() == precisionSlider ) {
            equalizer.setWindowFrequency( 
                (float) ( 850 - precisionSlider.getValue()));
            equalizer.invalidateFilters();
        }
        else {
            for ( int band=0; band < 20; band++ ) {
                if ( changeEvent.getSource() == 
                    bands[band].getSlider()) 
                {
                    // A band slider change rewrites the gain field and the equalizer gain as value
                    // / 10, e.g. -35 gives -3.5, then redraws the graph; no undo step is added
                    // here, because focusLost does that.
                    i = bands[band].getSlider().getValue();
                    bands[band].getGainField().setText(
                        Float.toString(
                        (float) i / 10.0F ));
                    equalizer.setGain( 
                        (float) i / 
                        10.0F, band );
                    graph.revalidate();
                    graph.repaint();
                    equalizer.invalidateResponse();
                }
            }
        }
    }
    
    /**
     * Reads the combo's selected preset from the presets directory into the equalizer, optionally
     * after an undo step, and refreshes the controls on success; a read error shows a message and
     * skips the refresh.
     */
    private void loadPreset( boolean undo ) {
    
        String                 presetName;
        ObjectInputStream      inObStream;
        
        // A disabled combo, as after the last preset is deleted, means there is nothing to read,
        // so nothing happens.
        if ( presetPanel.getPresetCombo().isEnabled()) {
            if ( undo ) {
                AppContext.undoManager.addEdit( new Object[] { equalizer },
                    "Undo Equalizer Preset" );
            }
            presetName = presetPanel.getSelectedPreset();
            try {
                inObStream = new ObjectInputStream( 
                    new FileInputStream( 
                    "presets/" + presetName ));
                equalizer.readFrom( inObStream );
                inObStream.close();
                refresh();
            }
            catch ( IOException e ) {
                JOptionPane.showMessageDialog( this,
                    "Detected an error when attempting to " +
                    "read the preset", "Error", 
                    JOptionPane.ERROR_MESSAGE );
            }
        }
    }
    
    /**
     * Copies the title, precision, gains and bypass state from the equalizer into the controls,
     * with no undo step.
     */
    @Override
    public final void refresh() {
    
        presetPanel.getTitleField().setText(
            equalizer.getTitle());
        // Inverse of the 850 - value mapping, e.g. window frequency 250 sets the slider to 600; if
        // that changes the slider, stateChanged writes the value back and invalidates the filters.
        precisionSlider.setValue( 850 - 
            (int) equalizer.getWindowFrequency());
        for ( int band=0; band < 20; band++ ) {
            // If the slider value changes, stateChanged writes value / 10 back into the equalizer,
            // so a gain of 2.57 becomes 2.5 before the next line reads it for the text field.
            bands[band].getSlider().setValue( 
                (int) ( equalizer.getGain( band ) * 
                10.0F ) );
            bands[band].gainField.setText(
                Float.toString( equalizer.getGain( band )));
        }
        // setSelected does not fire an action event, so the bypass branch of actionPerformed does
        // not run here.
        bypassBox.setSelected(
            equalizer.isBypassed());
    }
}
