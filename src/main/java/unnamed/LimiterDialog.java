/*
 * Edits a Limiter effect through four slider and text field pairs (ratio, threshold, attack,
 * release), a bypass box, a title field, and a preset panel that saves, deletes and loads
 * serialized presets under presets/. Sliders push each movement straight into the effect in
 * stateChanged. The undo step for a slider is recorded on focus loss, using the position that
 * focusGained saved in lastSliderValue. Text fields commit on Enter through actionPerformed and on
 * focus loss through focusLost; focusLost also reports bad input and sets ignoreEvents, so the
 * close and preset actions are skipped meanwhile. refresh copies the effect back into every
 * control after the constructor runs, after preset loads and after error reports.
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
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog registers itself as the action, focus and change listener of its own controls, and
 * each handler tells them apart by comparing the event source.
 */
public final class LimiterDialog extends BaseDialog
                 implements Refreshable,
                            ActionListener,
                            FocusListener,
                            ChangeListener

{
  /**
   * Slider positions map to effect values. Ratio is 20 minus the position (0..10 gives 20..10).
   * Threshold is the position itself (-5..0). Attack is the position divided by 10, in ms (0..200
   * gives 0.0..20.0). Release is the position in ms (0..500).
   */
  private JSlider    ratioSlider;
  private JSlider    thresholdSlider;
  private JSlider    attackSlider;
  private JSlider    releaseSlider;
  /**
   * Text views of the sliders. ratioField is disabled and has no listeners, so only threshold,
   * attack and release accept typed values.
   */
  private JTextField ratioField;
  private JTextField thresholdField;
  private JTextField attackField;
  private JTextField releaseField;
  private JCheckBox  bypassBox;
  private ButtonPanel buttonBar;
  private PresetPanel presetPanel;
  /**
   * Every change goes straight into this object, and each undo edit is handed it as the sole
   * element of an Object array.
   */
  private Limiter effect;
  /**
   * Either callback may be null; both are checked before use.
   */
  private ChangeCallback refreshCallback;
  private CloseCallback dismissCallback;
  /**
   * Set while focusLost is reporting bad input; the close, save, delete and preset-combo branches
   * return early while it is true.
   */
  private boolean ignoreEvents;
  /**
   * Position of whichever slider last gained focus. One field is enough because only one slider
   * holds focus at a time.
   */
  private int lastSliderValue;

  public LimiterDialog( Limiter input, String trackFileName,
                        ChangeCallback refreshHandler,
                        CloseCallback dismissHandler,
                        boolean reload )
  {
    super( AppContext.frame, input );
    DialogCloseAction2 closeAction;

    // Bound below to the Escape key of the close button.
    closeAction = new DialogCloseAction2( this );

    this.setTitle( "Limiter" );
    this.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
    GridBagLayout layout = new GridBagLayout();
    // This constraints object is reused for all four cells, so any value not reset carries over to
    // the next component.
    GridBagConstraints cons = new GridBagConstraints();
    this.getContentPane().setLayout( layout );

    // The title field listens for both Enter and focus loss, so either one commits the title.
    presetPanel = new PresetPanel( trackFileName, input );
    presetPanel.getTitleField().addActionListener( this );
    presetPanel.getTitleField().addFocusListener( this );
    presetPanel.getSaveButton().addActionListener( this );
    presetPanel.getDeleteButton().addActionListener( this );
    presetPanel.getPresetCombo().addActionListener( this );
    cons.gridx = 0; cons.gridy = 0;
    cons.weightx = 1.0; cons.weighty = 0.0;
    cons.fill = GridBagConstraints.BOTH;
    cons.anchor = GridBagConstraints.NORTHWEST;
    cons.insets.top = 5;
    cons.insets.left = 5;
    layout.setConstraints( presetPanel, cons );
    this.getContentPane().add( presetPanel );

    buttonBar = new ButtonPanel();
    buttonBar.getCloseButton().addActionListener( this );
    // WHEN_IN_FOCUSED_WINDOW makes Escape reach this binding from any component in the dialog, and
    // the binding runs DialogCloseAction2, which disposes the dialog.
    InputMap iMap = buttonBar.getCloseButton().getInputMap(
                              JComponent.WHEN_IN_FOCUSED_WINDOW );
    KeyStroke keyStroke = KeyStroke.getKeyStroke( "ESCAPE" );
    iMap.put( keyStroke, "pressed ESCAPE" );
    buttonBar.getCloseButton().getActionMap().put( "pressed ESCAPE",
                                                   closeAction );
    // The button bar keeps fill BOTH, anchor NORTHWEST and the left inset of 5 from the preset
    // panel's constraints.
    cons.gridx = 1; cons.gridy = 0;
    cons.weightx = 0.0; cons.weighty = 0.0;
    cons.insets.bottom = 0;
    cons.insets.right = 5;
    cons.insets.top = 5;
    layout.setConstraints( buttonBar, cons );
    this.getContentPane().add( buttonBar );

    JPanel knobPanel = new JPanel();
    GridBagLayout knobLayout = new GridBagLayout();
    // Reused for every row, so fill HORIZONTAL, anchor NORTHWEST and weighty 1.0 apply to all four
    // rows, and the top inset of 5 applies from the second row on.
    GridBagConstraints knobCons = new GridBagConstraints();
    knobPanel.setLayout( knobLayout );

    JLabel label = new JLabel( "Ratio:" );
    label.setFont( Fonts.getDefaultFont() );
    knobCons.gridx = 0; knobCons.gridy = 0;
    knobCons.weightx = 0.0; knobCons.weighty = 1.0;
    knobCons.fill = GridBagConstraints.HORIZONTAL;
    knobCons.anchor = GridBagConstraints.NORTHWEST;
    knobLayout.setConstraints( label, knobCons );
    knobPanel.add( label );
    ratioField = new JTextField( 8 );
    // Placeholder text only; stateChanged rewrites it whenever the ratio slider moves.
    ratioField.setText( "10.0:1.0" );
    ratioField.setEnabled( false );
    ratioField.setToolTipText( "Enter compression ratio" );
    knobCons.gridx = 1;
    knobCons.insets.left = 5;
    knobLayout.setConstraints( ratioField, knobCons );
    knobPanel.add( ratioField );
    // Keys are slider positions and text is the ratio; position 0 is labelled "20:1" because the
    // ratio is 20 minus the position.
    Hashtable<Integer, SliderLabel> labelTable = new Hashtable<Integer, SliderLabel>();
    labelTable.put( new Integer( 0 ), new SliderLabel( this, "20:1" ) );
    labelTable.put( new Integer( 5 ), new SliderLabel( this, "15:1" ) );
    labelTable.put( new Integer( 10 ), new SliderLabel( this, "10:1" ) );
    // The initial position is replaced by refresh at the end of the constructor.
    ratioSlider = new JSlider( JSlider.HORIZONTAL, 0, 10, 0 );
    ratioSlider.setMajorTickSpacing( 5 );
    ratioSlider.setMinorTickSpacing( 1 );
    ratioSlider.setPaintTicks( true );
    ratioSlider.setPaintLabels( true );
    ratioSlider.setFont( Fonts.tickFont() );
    ratioSlider.setLabelTable( labelTable );
    ratioSlider.addChangeListener( this );
    ratioSlider.addFocusListener( this );
    ratioSlider.setToolTipText( "Change compression ratio" );
    knobCons.gridx = 2;
    knobCons.weightx = 1.0;
    knobLayout.setConstraints( ratioSlider, knobCons );
    knobPanel.add( ratioSlider );

    label = new JLabel( "Threshold (VU):" );
    label.setFont( Fonts.getDefaultFont() );
    knobCons.gridx = 0; knobCons.gridy = 1;
    knobCons.weightx = 0.0;
    knobCons.insets.top = 5;
    knobCons.insets.left = 0;
    knobLayout.setConstraints( label, knobCons );
    knobPanel.add( label );
    thresholdField = new JTextField( 3 );
    thresholdField.setText( "-2" );
    thresholdField.addFocusListener( this );
    thresholdField.addActionListener( this );
    thresholdField.setToolTipText( "Enter limiter threshold" );
    knobCons.gridx = 1;
    knobCons.insets.left = 5;
    knobLayout.setConstraints( thresholdField, knobCons );
    knobPanel.add( thresholdField );
    labelTable = new Hashtable<Integer, SliderLabel>();
    // The threshold slider labels its positions directly, from -5 to 0.
    labelTable.put( new Integer( -5 ), new SliderLabel( this, "-5" ) );
    labelTable.put( new Integer( -4 ), new SliderLabel( this, "-4" ) );
    labelTable.put( new Integer( -3 ), new SliderLabel( this, "-3" ) );
    labelTable.put( new Integer( -2 ), new SliderLabel( this, "-2" ) );
    labelTable.put( new Integer( -1 ), new SliderLabel( this, "-1" ) );
    labelTable.put( new Integer( 0 ), new SliderLabel( this, "0" ) );
    thresholdSlider = new JSlider( JSlider.HORIZONTAL, -5, 0, -2 );
    thresholdSlider.setMajorTickSpacing( 5 );
    thresholdSlider.setMinorTickSpacing( 1 );
    thresholdSlider.setPaintTicks( true );
    thresholdSlider.setPaintLabels( true );
    thresholdSlider.setFont( Fonts.tickFont() );
    thresholdSlider.setLabelTable( labelTable );
    thresholdSlider.addChangeListener( this );
    thresholdSlider.addFocusListener( this );
    thresholdSlider.setToolTipText( "Change limiter threshold" );
    knobCons.gridx = 2;
    knobCons.weightx = 1.0;
    knobLayout.setConstraints( thresholdSlider, knobCons );
    knobPanel.add( thresholdSlider );

    label = new JLabel( "Attack (ms):" );
    label.setFont( Fonts.getDefaultFont() );
    knobCons.gridx = 0; knobCons.gridy = 2;
    knobCons.weightx = 0.0;
    knobCons.insets.left = 0;
    knobLayout.setConstraints( label, knobCons );
    knobPanel.add( label );
    attackField = new JTextField( 5 );
    attackField.setText( "1.0" );
    attackField.addFocusListener( this );
    attackField.addActionListener( this );
    attackField.setToolTipText( "Enter limiter attack" );
    knobCons.gridx = 1;
    knobCons.insets.left = 5;
    knobLayout.setConstraints( attackField, knobCons );
    knobPanel.add( attackField );
    // Attack positions are tenths of a millisecond, so position 50 carries the label "5".
    labelTable = new Hashtable<Integer, SliderLabel>();
    labelTable.put( new Integer( 0 ), new SliderLabel( this, "0" ) );
    labelTable.put( new Integer( 50 ), new SliderLabel( this, "5" ) );
    labelTable.put( new Integer( 100 ), new SliderLabel( this, "10" ) );
    labelTable.put( new Integer( 150 ), new SliderLabel( this, "15" ) );
    labelTable.put( new Integer( 200 ), new SliderLabel( this, "20" ) );
    // Position 5 would mean 0.5 ms, but refresh overwrites it with the effect's attack time.
    attackSlider = new JSlider( JSlider.HORIZONTAL, 0, 200, 5 );
    attackSlider.setMajorTickSpacing( 50 );
    attackSlider.setMinorTickSpacing( 10 );
    attackSlider.setPaintTicks( true );
    attackSlider.setPaintLabels( true );
    attackSlider.setFont( Fonts.tickFont() );
    attackSlider.setLabelTable( labelTable );
    attackSlider.addChangeListener( this );
    attackSlider.addFocusListener( this );
    attackSlider.setToolTipText( "Change limiter attack" );
    knobCons.gridx = 2;
    knobCons.weightx = 1.0;
    knobLayout.setConstraints( attackSlider, knobCons );
    knobPanel.add( attackSlider );

    label = new JLabel( "Release (ms):" );
    label.setFont( Fonts.getDefaultFont() );
    knobCons.gridx = 0; knobCons.gridy = 3;
    knobCons.weightx = 0.0;
    knobCons.insets.left = 0;
    knobLayout.setConstraints( label, knobCons );
    knobPanel.add( label );
    releaseField = new JTextField( 5 );
    releaseField.setText( "10" );
    releaseField.addFocusListener( this );
    releaseField.addActionListener( this );
    releaseField.setToolTipText( "Enter limiter release" );
    knobCons.gridx = 1;
    knobCons.insets.left = 5;
    knobLayout.setConstraints( releaseField, knobCons );
    knobPanel.add( releaseField );
    labelTable = new Hashtable<Integer, SliderLabel>();
    labelTable.put( new Integer( 0 ), new SliderLabel( this, "0" ) );
    labelTable.put( new Integer( 100 ), new SliderLabel( this, "100" ) );
    labelTable.put( new Integer( 200 ), new SliderLabel( this, "200" ) );
    labelTable.put( new Integer( 300 ), new SliderLabel( this, "300" ) );
    labelTable.put( new Integer( 400 ), new SliderLabel( this, "400" ) );
    labelTable.put( new Integer( 500 ), new SliderLabel( this, "500" ) );
    // Release positions are milliseconds directly, so no scaling is needed.
    releaseSlider = new JSlider( JSlider.HORIZONTAL, 0, 500, 0 );
    releaseSlider.setMajorTickSpacing( 100 );
    releaseSlider.setMinorTickSpacing( 20 );
    releaseSlider.setPaintTicks( true );
    releaseSlider.setPaintLabels( true );
    releaseSlider.setFont( Fonts.tickFont() );
    releaseSlider.setLabelTable( labelTable );
    releaseSlider.addChangeListener( this );
    releaseSlider.addFocusListener( this );
    releaseSlider.setToolTipText( "Change limiter release" );
    knobCons.gridx = 2;
    knobCons.weightx = 1.0;
    knobLayout.setConstraints( releaseSlider, knobCons );
    knobPanel.add( releaseSlider );

    // The knob panel gets weighty 1.0 so it takes the extra height, and the right inset left over
    // from the button bar is cleared.
    cons.gridx = 0; cons.gridy = 1;
    cons.weightx = 1.0; cons.weighty = 1.0;
    cons.fill = GridBagConstraints.BOTH;
    cons.anchor = GridBagConstraints.NORTHWEST;
    cons.insets.right = 0;
    cons.insets.left = 5;
    cons.insets.top = 10;
    cons.insets.bottom = 5;
    layout.setConstraints( knobPanel, cons );
    this.getContentPane().add( knobPanel );

    JPanel checkPanel = new JPanel();
    checkPanel.setLayout( new BoxLayout( checkPanel, BoxLayout.Y_AXIS ) );
    bypassBox = new JCheckBox( "Bypass" );
    bypassBox.setFont( Fonts.getDefaultFont() );
    bypassBox.addActionListener( this );
    bypassBox.setToolTipText( "Select to bypass this effect" );
    checkPanel.add( bypassBox );
    // An empty panel follows the check box in the vertical box.
    checkPanel.add( new JPanel() );
    cons.gridx = 1; cons.gridy = 1;
    cons.weightx = 0.0; cons.weighty = 1.0;
    cons.insets.top = 5;
    cons.insets.left = 5;
    cons.insets.bottom = 5;
    cons.insets.right = 5;
    layout.setConstraints( checkPanel, cons );
    this.getContentPane().add( checkPanel );

    // The effect is stored after all controls exist, because refresh below reads it into every one
    // of them.
    this.effect = input;
    this.refreshCallback = refreshHandler;
    this.dismissCallback = dismissHandler;
    lastSliderValue = 0;
    // With reload, the selected preset file is read into the effect without recording an undo
    // step. Either way the controls are then filled from the effect as it stands.
    if ( reload ) this.loadPreset( false );
    // Any slider whose position changes here fires stateChanged, which writes the same value back
    // into the effect and updates its field.
    this.refresh();
    ignoreEvents = false;

    // Sizes the dialog to the preferred sizes of the grid cells.
    this.pack();
    return;
  }

  /**
   * Dispatches on the event source. For a text field, Enter commits a value that is in range. Text
   * that is out of range or fails to parse moves focus to the matching slider instead; the field
   * then loses focus, and focusLost shows the error.
   */
  @Override
  public final void actionPerformed( ActionEvent event )
  {
    if ( event.getSource() == buttonBar.getCloseButton() )
    {
      // Suppressed while an input error is being reported.
      //
      if ( ignoreEvents ) return;
      this.dispose();
    }
    else if ( event.getSource() == presetPanel.getTitleField() )
    {
      // An undo step is recorded only when the text differs from the current title, so pressing
      // Enter on an unchanged title adds nothing.
      if ( effect.getTitle().equals( presetPanel.getTitleField().getText() )
           == false )
      {
        Object[] list = new Object[1];
        list[0] = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Title" );
      }
      effect.setTitle( presetPanel.getTitleField().getText() );
      // Both callbacks run after each title commit, even when the title is unchanged.
      if ( refreshCallback != null ) refreshCallback.onChange();
      if ( dismissCallback != null ) dismissCallback.onClose();
    }
    else if ( event.getSource() == thresholdField )
    {
      float newThreshold;

      try
      {
        newThreshold = Float.parseFloat( thresholdField.getText() );
        // Both bounds are inclusive, so -5 and 0 are accepted.
        if ( newThreshold < -5.0f || newThreshold > 0.0f )
        {
          // Taking focus away from the field makes focusLost run for it, and focusLost reports the
          // error and restores the text.
          thresholdSlider.grabFocus();
        }
        else
        {
          // The comparison happens before any change, so the undo step is added while the effect
          // still holds the old threshold.
          if ( effect.getThreshold() != newThreshold )
          {
            Object[] list = new Object[1];
            list[0] = effect;
            AppContext.undoManager.addEdit( list, "Undo Limiter Threshold" );
          }
          // The cast truncates toward zero, so "-2.7" becomes -2 and "-0.5" becomes 0. setValue
          // fires stateChanged when the position changes, which also sets the effect and rewrites
          // the field.
          thresholdSlider.setValue( (int)newThreshold );
          effect.setThreshold( (int)newThreshold );
        }
      }
      catch( NumberFormatException exception )
      {
        thresholdSlider.grabFocus();
      }
    }
    else if ( event.getSource() == attackField )
    {
      float newAttack;

      try
      {
        newAttack = Float.parseFloat( attackField.getText() );
        if ( newAttack < 0.0f || newAttack > 20.0f )
        {
          attackSlider.grabFocus();
        }
        else
        {
          if ( effect.getAttackTime() != newAttack )
          {
            Object[] list = new Object[1];
            list[0] = effect;
            AppContext.undoManager.addEdit( list, "Undo Limiter Attack" );
          }
          // "2.57" gives position 25. The effect is then set to 2.57 itself, so it can hold a
          // finer value than the slider shows.
          attackSlider.setValue( (int)(newAttack * 10.0f) );
          effect.setAttackTime( newAttack );
        }
      }
      catch( NumberFormatException exception )
      {
        attackSlider.grabFocus();
      }
    }
    else if ( event.getSource() == releaseField )
    {
      float newRelease;

      try
      {
        newRelease = Float.parseFloat( releaseField.getText() );
        if ( newRelease < 0.0f || newRelease > 500.0f )
        {
          releaseSlider.grabFocus();
        }
        else
        {
          if ( effect.getReleaseTime() != newRelease )
          {
            Object[] list = new Object[1];
            list[0] = effect;
            AppContext.undoManager.addEdit( list, "Undo Limiter Release" );
          }
          // The slider is set to the whole-number part; the effect gets the full typed value.
          releaseSlider.setValue( (int)newRelease );
          effect.setReleaseTime( newRelease );
        }
      }
      catch( NumberFormatException exception )
      {
        releaseSlider.grabFocus();
      }
    }
    else if ( event.getSource() == bypassBox )
    {
      // If the box already matches the effect, it returns before addEdit, so no empty undo step is
      // recorded.
      if ( effect.isBypassed() == bypassBox.isSelected() )
        return;
      Object[] list = new Object[1];
      list[0] = effect;
      AppContext.undoManager.addEdit( list, "Undo Limiter Bypass" );
      effect.setBypassed( bypassBox.isSelected() );
    }
    else if ( event.getSource() == presetPanel.getSaveButton() )
    {
      if ( ignoreEvents ) return;

      // The chooser opens in presets/ relative to the working directory, with the preset filter
      // available.
      JFileChooser fileChooser = new JFileChooser( "presets/" );
      fileChooser.addChoosableFileFilter(
                  new PresetFileFilter5( this, (byte)0 ) );
      int returnVal = fileChooser.showSaveDialog( this );
      // Becomes 1 when an existing file is overwritten; it then stops the combo from listing the
      // file twice or reselecting it.
      int replace = 0;
      if ( returnVal == JFileChooser.APPROVE_OPTION )
      {
        try
        {
          String path = fileChooser.getSelectedFile().getPath();
          String label = fileChooser.getSelectedFile().getName();
          String extension = null;
          int divider = path.lastIndexOf( '.' );
          // Built from "kp" and 11, giving "kp11"; PresetFileFilter5 builds the same extension.
          String magicValue =
                 new StringBuilder( "kp" ).append( Integer.toString( 11 ) )
                 .toString();

          // The extension is whatever follows the last dot, lowercased; a dot at index 0 or at the
          // very end yields none.
          if ( divider > 0 && divider < path.length() - 1 )
            extension = path.substring( divider + 1 ).toLowerCase();

          // "bright" becomes "bright.kp11", "bright.txt" becomes "bright.txt.kp11", and
          // "Bright.KP11" is kept as it is because the comparison uses lowercase.
          if ( extension == null )
          {
            path = new StringBuilder( path ).append( '.' )
                   .append( magicValue )
                   .toString();
            label = new StringBuilder( label ).append( '.' )
                   .append( magicValue )
                   .toString();
          }
          else if ( extension.equals( magicValue ) == false )
          {
            path = new StringBuilder( path ).append( '.' )
                   .append( magicValue )
                   .toString();
            label = new StringBuilder( label ).append( '.' )
                   .append( magicValue )
                   .toString();
          }

          File filePtr = new File( path );
          // Overwriting needs confirmation, and "No" is the default choice.
          if ( filePtr.exists() == true )
          {
            Object[] options = {"Yes", "No" };
            int n = JOptionPane.showOptionDialog( this,
                "The specified file already exists.  Do you want to save over it?",
                "Save",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1] );
            if ( n != JOptionPane.YES_OPTION )
              return;
            replace = 1;
          }

          // The effect serializes itself onto the stream; the stream is flushed and closed only if
          // writeTo returns normally.
          ObjectOutputStream fileOut = new ObjectOutputStream(
                                  new FileOutputStream( path ) );
          effect.writeTo( fileOut );
          fileOut.flush();
          fileOut.close();

          // Don't duplicate entries if we are replacing files.
          //
          if ( replace == 0 )
            presetPanel.getPresetCombo().addItem( label );
          presetPanel.getPresetCombo().setEnabled( true );

          // If a real preset was selected, the newly added entry, which is last, becomes the
          // selection.
          if ( !( (String)presetPanel.getPresetCombo()
                  .getSelectedItem() ).equals( "None" ) )
          {
            if ( replace == 0 )
              presetPanel.getPresetCombo().setSelectedIndex(
                          presetPanel.getPresetCombo().getItemCount() - 1 );
          }
          else
          {
            // The combo held only the "None" placeholder, and the new label sits behind it at
            // index 1. The label is selected first, then the placeholder is removed.
            presetPanel.getPresetCombo().setSelectedIndex( 1 );
            presetPanel.getPresetCombo().removeItemAt( 0 );
          }
        }
        catch( FileNotFoundException exception )
        {
          JOptionPane.showMessageDialog( this,
                                         "Detected an error when attempting to save the preset",
                                         "Error",
                                         JOptionPane.ERROR_MESSAGE );
        }
        catch( IOException exception )
        {
          JOptionPane.showMessageDialog( this,
                                         "Detected an error when attempting to save the preset",
                                         "Error",
                                         JOptionPane.ERROR_MESSAGE );

        }
      }
    }
    else if ( event.getSource() == presetPanel.getDeleteButton() )
    {
      if ( ignoreEvents ) return;

      // A null label means no preset is selected, so there is no file to delete.
      String label = presetPanel.getSelectedPreset();
      if ( label == null )
      {
        JOptionPane.showMessageDialog( this,
                                       "Cannot find preset file",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE );
      }
      else
      {
        // The preset is looked up under presets/ relative to the working directory, the same
        // folder the save branch starts in.
        File filePtr = new File( new StringBuilder( "presets/" )
                                    .append( label ).toString() );
        if ( filePtr.exists() == true )
        {
          Object[] options = {"Yes", "No" };
          int n = JOptionPane.showOptionDialog( this,
              "This preset will no longer be available.  Do you want to continue?",
              "Continue",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              options,
              options[1] );
          if ( n != JOptionPane.YES_OPTION )
            return;
          // A failed delete is reported, but the entry is still removed from the combo below.
          boolean result = filePtr.delete();
          if ( result == false )
          {
            JOptionPane.showMessageDialog( this,
                                           "Error deleting preset file",
                                           "Error",
                                           JOptionPane.ERROR_MESSAGE );
          }
          // With more than one preset, only the selected entry is removed.
          if ( presetPanel.getPresetCombo().getItemCount() > 1 )
          {
            int index =
                presetPanel.getPresetCombo().getSelectedIndex();
            presetPanel.getPresetCombo().removeItemAt( index );
          }
          else
          {
            // With the last preset gone, the combo is disabled, which makes loadPreset a no-op.
            // "None" is added before index 0 is removed so the combo never goes empty.
            presetPanel.getPresetCombo().setEnabled( false );
            presetPanel.getPresetCombo().addItem( "None" );
            presetPanel.getPresetCombo().removeItemAt( 0 );
          }
        }
        else
        {
          JOptionPane.showMessageDialog( this,
                                         "Cannot find preset file",
                                         "Error",
                                         JOptionPane.ERROR_MESSAGE );
        }
      }
    }
    else if ( event.getSource() == presetPanel.getPresetCombo() )
    {
      if ( ignoreEvents ) return;
      // A pick from the combo records an undo step, because it is passed true.
      loadPreset( true );
    }
    return;
  }

  /**
   * Saves the slider's position when it gains focus; focusLost uses it as the value the undo step
   * restores.
   */
  @Override
  public final void focusGained( FocusEvent event )
  {
    if ( event.getSource() == ratioSlider )
    {
      lastSliderValue = ratioSlider.getValue();
    }
    else if ( event.getSource() == thresholdSlider )
    {
      lastSliderValue = thresholdSlider.getValue();
    }
    else if ( event.getSource() == attackSlider )
    {
      lastSliderValue = attackSlider.getValue();
    }
    else if ( event.getSource() == releaseSlider )
    {
      lastSliderValue = releaseSlider.getValue();
    }
    return;
  }

  /**
   * Commits text fields and records slider undo steps. For a slider, the effect is first set back
   * to the position saved at focus gain, then addEdit is called, then the current position is
   * applied. stateChanged has already pushed every intermediate position, so this order makes the
   * edit see the value from before the drag.
   */
  @Override
  public final void focusLost( FocusEvent event )
  {
    float newReading = 0.0f;
    float lastReading = 0.0f;
    float newRatio = 0.0f;
    float lastRatio = 0.0f;

    // Each focus loss clears a flag left by an earlier error report; the flag is set again below
    // only if this loss finds bad input.
    ignoreEvents = false;

    if ( event.getSource() == presetPanel.getTitleField() )
    {
      // Same title commit as the Enter path in actionPerformed.
      if ( effect.getTitle().equals( presetPanel.getTitleField().getText() )
           == false )
      {
        Object[] list = new Object[1];
        list[0] = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Title" );
      }
      effect.setTitle( presetPanel.getTitleField().getText() );
      if ( refreshCallback != null ) refreshCallback.onChange();
      if ( dismissCallback != null ) dismissCallback.onClose();
    }
    else if ( event.getSource() == thresholdField )
    {
      float newThreshold;

      try
      {
        newThreshold = Float.parseFloat( thresholdField.getText() );
        if ( newThreshold < -5.0f || newThreshold > 0.0f )
        {
          // The flag is raised before the message dialog appears. grabFocus then returns focus to
          // the field, and refresh replaces the bad text with the effect's value.
          ignoreEvents = true;
          JOptionPane.showMessageDialog( this,
                                         "Please enter a number between -5 and 0",
                                         "Error",
                                         JOptionPane.ERROR_MESSAGE );
          thresholdField.grabFocus();
          // "-7" is replaced by the effect's threshold, written through Float.toString, for
          // example "-2.0".
          this.refresh();
        }
        else
        {
          if ( effect.getThreshold() != newThreshold )
          {
            Object[] list = new Object[1];
            list[0] = effect;
            AppContext.undoManager.addEdit( list, "Undo Limiter Threshold" );
          }
          // In range, this behaves like the Enter path, including truncation toward zero.
          thresholdSlider.setValue( (int)newThreshold );
          effect.setThreshold( (int)newThreshold );
        }
      }
      catch( NumberFormatException exception )
      {
        ignoreEvents = true;
        JOptionPane.showMessageDialog( this,
                                       "Please enter a valid number",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE );
        thresholdField.grabFocus();
        this.refresh();
      }
    }
    else if ( event.getSource() == attackField )
    {
      float newAttack;

      try
      {
        newAttack = Float.parseFloat( attackField.getText() );
        if ( newAttack < 0.0f || newAttack > 20.0f )
        {
          // Same error flow as the threshold field, with the 0 to 20 ms range.
          ignoreEvents = true;
          JOptionPane.showMessageDialog( this,
                                         "Please enter a number between 0 and 20",
                                         "Error",
                                         JOptionPane.ERROR_MESSAGE );
          attackField.grabFocus();
          this.refresh();
        }
        else
        {
          if ( effect.getAttackTime() != newAttack )
          {
            Object[] list = new Object[1];
            list[0] = effect;
            AppContext.undoManager.addEdit( list, "Undo Limiter Attack" );
          }
          // Position 25 for "2.57", while the effect keeps 2.57 itself.
          attackSlider.setValue( (int)(newAttack * 10.0f) );
          effect.setAttackTime( newAttack );
        }
      }
      catch( NumberFormatException exception )
      {
        ignoreEvents = true;
        JOptionPane.showMessageDialog( this,
                                       "Please enter a valid number",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE );
        attackField.grabFocus();
        this.refresh();
      }
    }
    else if ( event.getSource() == releaseField )
    {
      float newRelease;

      try
      {
        newRelease = Float.parseFloat( releaseField.getText() );
        if ( newRelease < 0.0f || newRelease > 500.0f )
        {
          // Same error flow, with the 0 to 500 ms range.
          ignoreEvents = true;
          JOptionPane.showMessageDialog( this,
                                         "Please enter a number between 0 and 500",
                                         "Error",
                                         JOptionPane.ERROR_MESSAGE );
          releaseField.grabFocus();
          this.refresh();
        }
        else
        {
          if ( effect.getReleaseTime() != newRelease )
          {
            Object[] list = new Object[1];
            list[0] = effect;
            AppContext.undoManager.addEdit( list, "Undo Limiter Release" );
          }
          releaseSlider.setValue( (int)newRelease );
          effect.setReleaseTime( newRelease );
        }
      }
      catch( NumberFormatException exception )
      {
        ignoreEvents = true;
        JOptionPane.showMessageDialog( this,
                                       "Please enter a valid number",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE );
        releaseField.grabFocus();
        this.refresh();
      }
    }
    else if ( event.getSource() == ratioSlider )
    {
      // Example: focus was gained at position 2 (ratio 18) and lost at position 6. The effect is
      // set to 18, addEdit is called, then the effect is set to 14.
      newReading = ratioSlider.getValue();
      // An unchanged position records nothing, so focusing a slider without moving it adds no undo
      // step.
      if ( newReading != lastSliderValue )
      {
        lastRatio = 20 - lastSliderValue;
        effect.setRatio( (int)lastRatio );
        Object[] list = new Object[1];
        list[0] = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Ratio" );
        newRatio = 20 - newReading;
        effect.setRatio( (int)newRatio );
 
      }
    }
    else if ( event.getSource() == thresholdSlider )
    {
      newReading = thresholdSlider.getValue();
      if ( newReading != lastSliderValue )
      {
        // Threshold positions are the values themselves, so the saved position is restored as it
        // is.
        lastReading = lastSliderValue;
        effect.setThreshold( (int)lastReading );
        Object[] list = new Object[1];
        list[0] = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Threshold" );
        effect.setThreshold( (int)newReading );
      }
    }
    else if ( event.getSource() == attackSlider )
    {
      newReading = attackSlider.getValue();
      if ( newReading != lastSliderValue )
      {
        // A saved position of 5 restores an attack time of 0.5 ms before the edit is recorded.
        lastReading = lastSliderValue / 10.0f;
        effect.setAttackTime( lastReading );
        Object[] list = new Object[1];
        list[0]  = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Attack" );
        effect.setAttackTime( newReading / 10.0f );
      }
    }
    else if ( event.getSource() == releaseSlider )
    {
      newReading = releaseSlider.getValue();
      if ( newReading != lastSliderValue )
      {
        // Release positions are milliseconds, so the saved position is restored without scaling.
        effect.setReleaseTime( lastSliderValue );
        Object[] list = new Object[1];
        list[0]  = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Release" );
        effect.setReleaseTime( (int)newReading );
      }
    }
    return;
  }

  /**
   * Runs on every slider movement, including setValue calls from refresh and actionPerformed. It
   * updates the field text and the effect but never records an undo step.
   */
  @Override
  public final void stateChanged( ChangeEvent event )
  {
    if ( event.getSource() == ratioSlider )
    {
      // Position 3 gives a ratio of 17.0 and the text "17.0:1.0".
      float reading = 20 - ratioSlider.getValue();
      String temp = Float.toString( reading );
      temp = new StringBuilder( temp ).append( ":1.0" ).toString();
      ratioField.setText( temp );
      effect.setRatio( (int)reading );
    }
    else if ( event.getSource() == thresholdSlider )
    {
      float reading = thresholdSlider.getValue();
      thresholdField.setText( Integer.toString( (int)reading ) );
      effect.setThreshold( (int)reading );
    }
    else if ( event.getSource() == attackSlider )
    {
      // Position 25 gives 2.5 ms and the text "2.5".
      float reading = attackSlider.getValue() / 10.0f;
      attackField.setText( Float.toString( reading ) );
      effect.setAttackTime( reading );
    }
    else if ( event.getSource() == releaseSlider )
    {
      float reading = releaseSlider.getValue();
      // The int is widened back to float, so position 120 shows "120.0", while refresh writes
      // "120".
      releaseField.setText( Float.toString( (int)reading ) );
      effect.setReleaseTime( reading );
    }
    return;
  }

  // Loads the selected preset into the effect; an undo step is recorded
  // only when the user picked the preset.
  //
  private void loadPreset( boolean userInitiated )
  {
    // The combo is disabled while it holds only the "None" placeholder, so a preset is loaded only
    // if one is listed.
    if ( presetPanel.getPresetCombo().isEnabled() == true )
    {
      if ( userInitiated == true )
      {
        // The undo step is added before readFrom, so it is recorded while the effect still holds
        // its state from before the load.
        Object[] list = new Object[1];
        list[0] = effect;
        AppContext.undoManager.addEdit( list, "Undo Limiter Preset" );
      }
      String label = presetPanel.getSelectedPreset();
      try
      {
        // The selected label is resolved under presets/, the same folder the save and delete
        // branches use.
        ObjectInputStream fileIn = new ObjectInputStream(
                                   new FileInputStream(
                                            new StringBuilder( "presets/" )
                                                .append( label ).toString() ) );
        effect.readFrom( fileIn );
        fileIn.close();
        // Refills every control from the newly loaded effect.
        this.refresh();
      }
      catch( IOException exception )
      {
        JOptionPane.showMessageDialog( this,
                        "Detected an error when attempting to read the preset",
                        "Error",
                        JOptionPane.ERROR_MESSAGE );
      }
    }
    return;
  }

  /**
   * Sliders are set before their fields because setValue fires stateChanged, which writes field
   * text; the field lines that follow then decide the final text. ratioField is not written here
   * and changes only through stateChanged. The threshold field shows Float text such as "-2.0",
   * and the release field shows integer text.
   */
  @Override
  public final void refresh()
  {
    presetPanel.getTitleField().setText( effect.getTitle() );
    ratioSlider.setValue( 20 - effect.getRatio() );
    thresholdSlider.setValue( effect.getThreshold() );
    thresholdField.setText( Float.toString( effect.getThreshold() ) );
    attackSlider.setValue( (int)( effect.getAttackTime() * 10.0f ) );
    attackField.setText( Float.toString( effect.getAttackTime() ) );
    releaseSlider.setValue( (int)( effect.getReleaseTime() ) );
    releaseField.setText( Integer.toString( (int)( effect.getReleaseTime() ) ) );
    bypassBox.setSelected( effect.isBypassed() );
    return;
  }
}
