/*
 * Lets the user edit six buffer settings kept in a Preferences2 object: the number and size of
 * disk buffers for playing and for recording, and the size of the play and record audio buffers.
 * The constructor builds one spinner or combo per setting, preloaded from the preferences, each
 * followed by its label, and then the OK and Cancel buttons. OK adds an undo entry over the
 * preferences and every listener, copies the controls into the preferences, and hands all six
 * values to each listener through applyBuffers. Cancel only closes the dialog.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

public final class BufferPreferencesDialog extends JDialog implements ActionListener {
    
    JButton okButton;
    JButton cancelButton;
    JSpinner playBuffersSpinner;
    JComboBox playSizeCombo;
    JSpinner recordBuffersSpinner;
    JComboBox recordSizeCombo;
    JSpinner playAudioSizeSpinner;
    JSpinner recordAudioSizeSpinner;
    
    /**
     * Fixed list of allowed disk buffer sizes; both size combos are built on it, so a combo's
     * selected index is also an index into this list.
     */
    private Vector sizeOptions;
    private Preferences2 prefs;
    /**
     * Listeners that receive the new values after OK; they are also placed in the undo entry.
     */
    private BufferListener[] targets;
    
    public BufferPreferencesDialog(BufferListener targets[], Preferences2 prefs) {
    
        super(AppContext.frame);
        
        BufferDismissAction action;
        int i;
        
        action = new BufferDismissAction(this);
        
        this.setTitle("Buffers");
        this.getContentPane().setLayout(new BufferLayout(this));
        // Count spinners start at 4 and step by 4 up to 128, so the arrows give 4, 8, 12 and so
        // on.
        playBuffersSpinner = new JSpinner(new SpinnerNumberModel(4, 4, 128, 4));
        playBuffersSpinner.setValue(new Integer(prefs.playBuffers));
        playBuffersSpinner.setToolTipText("Select number of disk access play buffers");
        this.getContentPane().add(playBuffersSpinner);
        JLabel label;
        
        label = new JLabel("Number of disk buffers for playing");
        label.setFont(Fonts.getDefaultFont());
        this.getContentPane().add(label);
        sizeOptions = new Vector(0);
        // Each size is double the one before, from 1536 up to 786432, ten entries in all.
        sizeOptions.add(new Integer(1536));
        sizeOptions.add(new Integer(3072));
        sizeOptions.add(new Integer(6144));
        sizeOptions.add(new Integer(12288));
        sizeOptions.add(new Integer(24576));
        sizeOptions.add(new Integer(49152));
        sizeOptions.add(new Integer(98304));
        sizeOptions.add(new Integer(196608));
        sizeOptions.add(new Integer(393216));
        sizeOptions.add(new Integer(786432));
        playSizeCombo = new JComboBox(sizeOptions);
        // Linear search for the stored size; if no entry matches, the loop ends with i equal to
        // the list size.
        for (i = 0; i < sizeOptions.size(); i++) {
            if (prefs.playBufferSize == ((Integer)sizeOptions.get(i)).intValue())
                break;
        }
        // A stored size that is not in the list falls back to index 4, which is 24576; a stored
        // 20000, for example, shows as 24576 and is saved as 24576 if OK is pressed.
        if (i < sizeOptions.size())
            playSizeCombo.setSelectedIndex(i);
        else
            playSizeCombo.setSelectedIndex(4);
        playSizeCombo.setToolTipText("Select size of disk access play buffers");
        this.getContentPane().add(playSizeCombo);
        label = new JLabel("Size of disk buffers for playing");
        label.setFont(Fonts.getDefaultFont());
        this.getContentPane().add(label);
        recordBuffersSpinner = new JSpinner(new SpinnerNumberModel(4, 4, 128, 4));
        recordBuffersSpinner.setValue(new Integer(prefs.recordBuffers));
        recordBuffersSpinner.setToolTipText("Select number of disk access recording buffers");
        this.getContentPane().add(recordBuffersSpinner);
        label = new JLabel("Number of disk buffers for recording");
        label.setFont(Fonts.getDefaultFont());
        this.getContentPane().add(label);
        recordSizeCombo = new JComboBox(sizeOptions);
        for (i = 0; i < sizeOptions.size(); i++) {
            if (prefs.recordBufferSize == ((Integer)sizeOptions.get(i)).intValue())
                break;
        }
        if (i < sizeOptions.size())
            recordSizeCombo.setSelectedIndex(i);
        else
            recordSizeCombo.setSelectedIndex(4);
        recordSizeCombo.setToolTipText("Select size of disk access recording buffers");
        this.getContentPane().add(recordSizeCombo);
        label = new JLabel("Size of disk buffers for recording");
        label.setFont(Fonts.getDefaultFont());
        this.getContentPane().add(label);
        // Audio buffers range from 4096 to 16777216 in steps of 4096.
        playAudioSizeSpinner = new JSpinner(new SpinnerNumberModel(303104, 4096, 16777216, 4096));
        playAudioSizeSpinner.setValue(new Integer(prefs.playAudioSize));
        playAudioSizeSpinner.setToolTipText("Select size of playback audio buffers");
        this.getContentPane().add(playAudioSizeSpinner);
        label = new JLabel("Size of audio buffer for playing");
        label.setFont(Fonts.getDefaultFont());
        this.getContentPane().add(label);
        recordAudioSizeSpinner = new JSpinner(new SpinnerNumberModel(303104, 4096, 16777216, 4096));
        recordAudioSizeSpinner.setValue(new Integer(prefs.recordAudioSize));
        recordAudioSizeSpinner.setToolTipText("Select size of recording audio buffers");
        this.getContentPane().add(recordAudioSizeSpinner);
        label = new JLabel("Size of audio buffer for recording");
        label.setFont(Fonts.getDefaultFont());
        this.getContentPane().add(label);
        okButton = new JButton("OK");
        okButton.setFont(Fonts.getDefaultFont());
        okButton.setPreferredSize(new Dimension(80, 25));
        okButton.addActionListener(this);
        this.getContentPane().add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.setFont(Fonts.getDefaultFont());
        cancelButton.setPreferredSize(new Dimension(80, 25));
        cancelButton.addActionListener(this);
        // Escape anywhere in the focused window runs the action built from this dialog at the top
        // of the constructor.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        cancelButton.getActionMap().put("pressed ESCAPE", action);
        this.getContentPane().add(cancelButton);
        this.setFocusTraversalPolicy(new BufferFocusPolicy(this, (byte) 0));
        // targets and prefs are assigned only after every control exists; actionPerformed is the
        // only method that reads them.
        this.targets = targets;
        this.prefs = prefs;
        this.pack();
    }
    
    public final void actionPerformed(ActionEvent evt) {
    
        Object[] ea;
        
        // OK and Cancel are told apart by event source; Cancel only disposes, leaving prefs, the
        // listeners and the undo history as they were.
        if (evt.getSource() == okButton) {
            // The undo entry holds the preferences first and then each listener in order, and it
            // is added while prefs still holds the old settings.
            ea = new Object[1 + targets.length];
            ea[0] = prefs;
            for (int i = 0; i < targets.length; i++)
                ea[i + 1] = targets[i];
            AppContext.undoManager.addEdit(ea, "Undo Buffer Preferences");
            prefs.playBuffers = ((Integer)playBuffersSpinner.getValue()).intValue();
            // Both combos share sizeOptions, so the selected index maps directly back to the
            // chosen size.
            prefs.playBufferSize = ((Integer)sizeOptions.get(playSizeCombo.getSelectedIndex())).intValue();
            prefs.recordBuffers = ((Integer)recordBuffersSpinner.getValue()).intValue();
            prefs.recordBufferSize = ((Integer)sizeOptions.get(recordSizeCombo.getSelectedIndex())).intValue();
            prefs.playAudioSize = ((Integer)playAudioSizeSpinner.getValue()).intValue();
            prefs.recordAudioSize = ((Integer)recordAudioSizeSpinner.getValue()).intValue();
            // Every listener receives the same six values in this order: play count, play size,
            // record count, record size, play audio size, record audio size.
            for (int i = 0; i < targets.length; i++)
                targets[i].applyBuffers(prefs.playBuffers, prefs.playBufferSize, prefs.recordBuffers, prefs.recordBufferSize, prefs.playAudioSize, prefs.recordAudioSize);
            
            this.dispose();
        } else if (evt.getSource() == cancelButton)
            this.dispose();
    }
}
