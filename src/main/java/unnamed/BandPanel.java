/*
 * Builds one equalizer band as a vertical column: a frequency label on top, a vertical slider that
 * takes the spare height, and a gain text field below. The slider works in tenths, so -200 to 200
 * stands for gains of -20 to 20. Its tick label table is filled here but not painted.
 * GraphicsEqualizer sets the label text, wires the slider and field to itself through the getters,
 * and turns the labels on for one band.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public final class BandPanel extends JPanel {
    JSlider         slider;
    JTextField      gainField;
    JLabel          frequencyLabel;
    
    public BandPanel( GraphicsEqualizer owner ) {
    
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.setLayout( layout );
        
        // create the frequency label
        frequencyLabel = new JLabel( "frq" );
        frequencyLabel.setFont( Fonts.tickFont());
        constraints.gridx = 0;
        constraints.gridy = 0;
        layout.setConstraints( frequencyLabel, constraints );
        this.add( frequencyLabel );
        
        // create the slider
        Hashtable labels = new Hashtable();
        // Label keys are slider values in tenths, so key -200 carries the caption -20 and key 100
        // the caption 10.
        labels.put( new Integer( -200 ),
            new TickLabel( this, "-20" ));
        labels.put( new Integer( -100 ),
            new TickLabel( this, "-10" ));
        labels.put( new Integer( 0 ),
            new TickLabel( this, "0" ));
        labels.put( new Integer( 100 ),
            new TickLabel( this, "10" ));
        labels.put( new Integer( 200 ),
            new TickLabel( this, "20" ));
        slider = new JSlider( JSlider.VERTICAL, -200, 200, 0 );
        slider.setMajorTickSpacing(50);
        slider.setMinorTickSpacing(10);
        // Labels stay hidden so that a row of bands shows the scale only where the owning dialog
        // turns it on.
        slider.setPaintLabels( false );
        slider.setFont( Fonts.tickFont());
        slider.setLabelTable( labels );
        slider.setToolTipText(
            "Change magnitude of this frequency band");
        constraints.gridx = 0;
        constraints.gridy = 1;
        // Only the slider row gets vertical weight, so extra panel height goes to the slider and
        // not to the label or field.
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.VERTICAL;
        layout.setConstraints( slider, constraints );
        this.add( slider );
                
        // create the gain field
        gainField = new JTextField( 3 );
        gainField.setText( "0.0" );
        gainField.setFont( Fonts.tickFont() );
        gainField.setPreferredSize( new Dimension( 40, 20 ));
        gainField.setToolTipText(
            "Enter magnitude of this frequency band");
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weighty = 0.0;
        // The constraints object is reused, but the field is the last component added, so only it
        // gets this 5-pixel top gap and horizontal fill.
        constraints.insets.top = 5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints( gainField, constraints );
        this.add( gainField );
    }
    
    public final JSlider getSlider() { return this.slider; }
    public final JTextField getGainField() { return this.gainField; }
    public final JLabel getFrequencyLabel() { return this.frequencyLabel; }
}
