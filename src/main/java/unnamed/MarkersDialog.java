/*
 * Shows the markers in a list sorted by time and lets the user edit, add and remove them before
 * choosing OK or Cancel. The constructor copies each caller marker's time and comment into a new
 * Marker with the given mouse listeners attached, and every change works on that private Vector.
 * After each change the JList labels are rebuilt from the Vector, so list row i always matches
 * markers.get(i). Editing and adding run a MarkerPropertiesDialog as a modal child and act only if
 * it was confirmed. After this dialog closes, the caller checks isConfirmed and takes getMarkers.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * A class that controls the Markers dialog box
 */
 
public final class MarkersDialog extends JDialog implements ActionListener
{
    /** 
     * A list displaying all markers
     */
     
    private JList           markerList;
    
    /** 
     * A pair of OK and Cancel buttons
     */
     
    private JButton         okButton, cancelButton;
    
    /**
     * Buttons to edit marker properties, add a new marker, and remove
     * an existing marker.
     */
     
    private JButton         propertiesButton, addButton, removeButton;
    
    /**
     * The Markers represented by this dialog
     */
     
    private Vector markers;
    
    /**
     * Flag to indicate whether the dialog was exited by clicking
     * the OK button
     */

    boolean confirmed;
    
    /**
     * Listeners added to newly created markers.
     */
    
    private MouseListener clickListener;
    /**
     * Kept for markers created by Add, so they get the same listeners the constructor gave to the
     * copies.
     */
    private MouseMotionListener motionListener;
    
    /**
     * Constructor
     */
    
    public MarkersDialog(Vector m, MouseListener cl, MouseMotionListener mm)
    {
        super(AppContext.frame);

        final MarkersCloseAction dismissAction =
            new MarkersCloseAction(this);

        setTitle("Markers");

        final GridBagLayout dialogLayout = new GridBagLayout();
        final GridBagConstraints c2 = new GridBagConstraints();

        getContentPane().setLayout(dialogLayout);
        
        /**
         * Sort the marker list in place.
         */
         
        // The dialog edits copies of the caller's markers, so Cancel leaves them as they were;
        // after OK the caller takes getMarkers().
        markers = new Vector();
        // Each element of m must be a Marker, or the cast throws. Only time and comment are copied
        // from each one, and the two listeners are added to the copy.
        for (int i = 0; i < m.size(); i += 1)
        {
            Marker copy = new Marker();
            copy.setTime(((Marker)m.get(i)).getTime());
            copy.setComment(((Marker)m.get(i)).getComment());
            copy.addMouseListener(cl);
            copy.addMouseMotionListener(mm);
            markers.add(copy);
        }
        // Sorting before the labels are built keeps list row i pointing at markers.get(i), which
        // Properties and Remove rely on.
        sortMarkers();
        
        /**
         * Now, turn this vector into an array of Strings
         */
         
        String[] markerStringArray = new String[markers.size()];
        
        for (int i = 0; i < markers.size(); i += 1)
        {
            // Each label is "Marker at " plus the time formatted by FirDesign.formatTime, so
            // markers with equal times get identical labels.
            markerStringArray[i] = "Marker at ";
            
            markerStringArray[i] += FirDesign.formatTime(
                ((Marker)markers.get(i)).getTime());
        }

        markerList = new JList(markerStringArray);
        // Single selection means getSelectedIndex names exactly one marker, or -1 when nothing is
        // selected.
        markerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        markerList.setToolTipText("Select a marker");
        
        // Preselects the earliest marker so Properties and Remove work at once; an empty list
        // starts with no selection.
        if (markers.size() > 0)
            markerList.setSelectedIndex(0);
        {
            final JScrollPane scrollPane =
                new JScrollPane();

            scrollPane.getViewport().setView(markerList);

            // Column 0 holds the scrolling list and takes all extra width and height. c2's insets,
            // weighty and fill carry over to the button column below.
            c2.gridx = 0;
            c2.gridy = 0;
            c2.weightx = 1.0;
            c2.weighty = 1.0;
            c2.fill = GridBagConstraints.BOTH;
            c2.insets.left = 5;
            c2.insets.top = 5;
            c2.insets.bottom = 5;
            dialogLayout.setConstraints(scrollPane, c2);

            getContentPane().add(scrollPane);
        }
        {   
            final JPanel buttonPanel = new JPanel();
            final GridBagLayout panelLayout = new GridBagLayout();
            final GridBagConstraints c = new GridBagConstraints();
            
            buttonPanel.setLayout(panelLayout);
            
            {   // "OK" button
                okButton = new JButton("OK");
                okButton.setFont(Fonts.getDefaultFont());
                okButton.addActionListener(this);

                // The buttons stack in rows 0-4 of a nested grid, all with weightx 1 and
                // HORIZONTAL fill so they share one width. c keeps these settings as gridy
                // advances.
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1.0;
                c.anchor = GridBagConstraints.NORTH;
                c.fill = GridBagConstraints.HORIZONTAL;
                
                panelLayout.setConstraints(okButton, c);

                buttonPanel.add(okButton);
            }
            {
                cancelButton = new JButton("Cancel");
                cancelButton.setFont(Fonts.getDefaultFont());
                cancelButton.addActionListener(this);
    
                /* Bind escape key */
                
                cancelButton.getInputMap(JComponent.
                    WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),
                             "pressed ESCAPE");
    
                // Escape runs the dialog's close action through Cancel's bindings whenever this
                // window has focus.
                cancelButton.getActionMap().put("pressed ESCAPE", dismissAction);
                
                c.gridy = 1;
                // From Cancel onward each button gets a 5-pixel gap above it, because insets.top
                // stays set in c.
                c.insets.top = 5;
                
                panelLayout.setConstraints(cancelButton, c);

                buttonPanel.add(cancelButton);
            }
            {   // "Marker properties" button
                
                propertiesButton = new JButton("Properties");
                // Alt+P presses Properties; Add and Remove likewise use A and R.
                propertiesButton.setMnemonic('P');
                propertiesButton.setFont(Fonts.getDefaultFont());
                propertiesButton.addActionListener(this);
                propertiesButton.setToolTipText("Click to show marker properties");
                
                c.gridy = 2;
                
                panelLayout.setConstraints(propertiesButton, c);
                
                buttonPanel.add(propertiesButton);
            }
            {   // "Add a new marker" button
                
                addButton = new JButton("Add");
                addButton.setMnemonic('A');
                addButton.setFont(Fonts.getDefaultFont());
                addButton.addActionListener(this);
                addButton.setToolTipText("Click to add a new marker");
                
                c.gridy = 3;
                
                panelLayout.setConstraints(addButton, c);
                
                buttonPanel.add(addButton);
            }
            {   // "Remove an existing marker" button
                
                removeButton = new JButton("Remove");
                removeButton.setMnemonic('R');
                removeButton.setFont(Fonts.getDefaultFont());
                removeButton.addActionListener(this);
                removeButton.setToolTipText("Click to remove selected marker");
                
                c.gridy = 4;
                
                panelLayout.setConstraints(removeButton, c);
                
                buttonPanel.add(removeButton);
            }
            {   // Dummy panel
                
                JPanel dummyPanel = new JPanel();
                
                // The empty panel at row 5 absorbs the extra height, keeping the buttons packed at
                // the top.
                c.gridy = 5;
                c.weighty = 1.0;
                c.fill = GridBagConstraints.BOTH;
                
                panelLayout.setConstraints(dummyPanel, c);
                
                buttonPanel.add(dummyPanel);
            }
            // The button column reuses c2 from the list, so it keeps row 0, weighty 1, BOTH fill
            // and the top, bottom and left insets. weightx 0 holds it at its preferred width, and
            // right inset 5 mirrors the list's left margin.
            c2.gridx = 1;
            c2.insets.right = 5;
            c2.weightx = 0.0;
            dialogLayout.setConstraints(buttonPanel, c2);

            getContentPane().add(buttonPanel);
        }

        /* Initialize local data */
        
        confirmed = false;
        
        /* Get click listener */
        
        clickListener = cl;
        
        /* Get motion listener */
        
        motionListener = mm;

        pack();
    }

    /**
     * Check if dialog was closed by clicking "OK".
     *
     * @return <code>true</code> if dialog was closed by clicking OK
     */

    public final boolean isConfirmed()
    {
        return(confirmed);
    }
    
    /**
     * Get modified markers vector
     */
    
    public final Vector getMarkers()
    {
        // Returns this dialog's own Vector of edited copies, sorted by time, not the Vector passed
        // to the constructor.
        return(markers);
    }
    
    /**
     * Button handler
     */

    public final void actionPerformed(final ActionEvent event)
    {
        // OK and Cancel only record the choice and close, because every edit has already been
        // applied to the copies in markers.
        if (event.getSource() == okButton)
        {
            confirmed = true;
            dispose();
        }
        else
        if (event.getSource() == cancelButton)
        {
            confirmed = false;
            dispose();
        }
        else
        if (event.getSource() == propertiesButton)
        {
            /* Get selected marker */
            
            int selected = markerList.getSelectedIndex();
            
            // Needs a selection whose index lies inside markers. Otherwise an error message says
            // whether the list is empty or just has nothing selected.
            if (selected >= 0 && selected < markers.size())
            {   // Get time and comment from selected marker
                
                // The marker is changed in place and only if confirmed; the list is then sorted
                // and rebuilt, so it shows the new time in order.
                Marker theMarker = (Marker)markers.get(selected);
                MarkerPropertiesDialog markerProperties = new MarkerPropertiesDialog();
                
                markerProperties.setTime(theMarker.getTime());
                markerProperties.setComment(theMarker.getComment());
                
                // setVisible(true) on a modal dialog blocks here until the properties dialog
                // disposes itself, so isConfirmed is read only after the user has finished.
                markerProperties.setModal(true);
                markerProperties.setLocationRelativeTo(this);
                markerProperties.setVisible(true);
                
                if (markerProperties.isConfirmed())
                {
                    theMarker.setTime(markerProperties.getTime());
                    theMarker.setComment(markerProperties.getComment());
                    
                    sortMarkers();
                    String[] markerStringArray = new String[markers.size()];
                    for (int i = 0; i < markers.size(); i += 1)
                        markerStringArray[i] = "Marker at " + FirDesign.formatTime(((Marker)markers.get(i)).getTime());
                    markerList.setListData(markerStringArray);
                    // setListData clears the selection, so the edited marker is reselected at the
                    // position indexOf reports after sorting.
                    markerList.setSelectedIndex(markers.indexOf(theMarker));
                }
            }
            else
            {
                // Example: with three markers and none selected, selected is -1 and the message is
                // "Invalid selection"; with no markers it is "There are no markers".
                if (markers.size() > 0)
                    JOptionPane.showMessageDialog(this, "Invalid selection", "Error",
                        JOptionPane.ERROR_MESSAGE);
                else
                    JOptionPane.showMessageDialog(this, "There are no markers", "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        else
        if (event.getSource() == addButton)
        {
            /* Add a new marker and display its properties dialog */
            
            Marker theMarker = new Marker();
            
            /* Get marker properties */
            
            MarkerPropertiesDialog markerProperties = new MarkerPropertiesDialog();
                
            // The properties dialog starts from a new Marker's own time and comment.
            markerProperties.setTime(theMarker.getTime());
            markerProperties.setComment(theMarker.getComment());
                
            markerProperties.setModal(true);
            markerProperties.setLocationRelativeTo(this);
            markerProperties.setVisible(true);
                
            // A cancelled add drops theMarker entirely. Listeners are attached only to markers
            // that join the vector.
            if (markerProperties.isConfirmed())
            {   // Add listeners and add marker to list
                
                theMarker.setTime(markerProperties.getTime());
                theMarker.setComment(markerProperties.getComment());
                
                theMarker.addMouseListener(clickListener);
                theMarker.addMouseMotionListener(motionListener);
                
                // The new marker is appended at the end and then moved into time order by
                // sortMarkers before the labels are rebuilt.
                markers.add(theMarker);
                
                /* Rebuild markerList */
                
                sortMarkers();
                markerList.removeAll();
                
                String[] markerStringArray = new String[markers.size()];
        
                for (int i = 0; i < markers.size(); i += 1)
                {
                    markerStringArray[i] = "Marker at ";
                    
                    markerStringArray[i] += FirDesign.formatTime(
                        ((Marker)markers.get(i)).getTime());
                }
                
                // The new model clears the selection, so after Add nothing is selected until the
                // user picks a row.
                markerList.setListData(markerStringArray);
            }
        }
        else
        if (event.getSource() == removeButton)
        {
            /* Get selected marker */
            
            int selected = markerList.getSelectedIndex();
            
            if (selected >= 0 && selected < markers.size())
            {   // Remove marker from list
                
                // Removing one element keeps the rest in time order, so no re-sort is needed
                // before relabelling.
                markers.remove(selected);
                
                /* Rebuild markerList */
                
                markerList.removeAll();
                
                String[] markerStringArray = new String[markers.size()];
        
                for (int i = 0; i < markers.size(); i += 1)
                {
                    markerStringArray[i] = "Marker at ";
                    
                    markerStringArray[i] += FirDesign.formatTime(
                        ((Marker)markers.get(i)).getTime());
                }
                
                // setListData clears the selection; the same row is then reselected if it still
                // exists, otherwise the one before it. Removing row 2 of 3 leaves length 2, so row
                // 1 is selected; removing row 0 of 3 selects the new row 0.
                markerList.setListData(markerStringArray);
                
                /* Select appropriate marker */
                
                if (markerStringArray.length > selected)
                    markerList.setSelectedIndex(selected);
                else
                if (markerStringArray.length > selected - 1)
                    markerList.setSelectedIndex(selected - 1);
            }
            else
            {
                if (markers.size() > 0)
                    JOptionPane.showMessageDialog(this, "Invalid selection", "Error",
                        JOptionPane.ERROR_MESSAGE);
                else
                    JOptionPane.showMessageDialog(this, "There are no markers", "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Helper function for sorting a vector of markers
     */
    
    private void sortMarkers()
    {
        // Bubble sort by time: each pass swaps every adjacent pair that is out of order, and the
        // loop repeats until a pass makes no swap. Equal times are never swapped, so markers with
        // the same time keep their order. Empty and one-element vectors finish after one pass.
        boolean sorted = false;
        
        while (sorted == false)
        {
            sorted = true;
            
            for (int i = 0; i < markers.size() - 1; i += 1)
            {
                Marker left = (Marker)markers.get(i);
                Marker right = (Marker)markers.get(i + 1);
                
                if (left.getTime() > right.getTime())
                {   // Swap these two markers
                    
                    sorted = false;
                    // The swap inserts a second reference to the right marker in front of the left
                    // one and then deletes the old entry, now two places on. Times [5, 3] become
                    // [3, 5, 3] and then [3, 5].
                    markers.insertElementAt(markers.get(i + 1), i);
                    markers.remove(i + 2);
                }
            }
        }
    }
}
