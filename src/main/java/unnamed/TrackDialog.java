/*
 * Dialog that edits the volume, pan and per-effect dry and wet mix of track 0 of one timeline
 * through a TrackControls panel, shown below three bevelled caption labels and above a status
 * strip. The dialog registers itself as the panel's action, focus, change and slider mouse
 * listener. Typed values are committed on Enter or on focus loss, and slider values are previewed
 * while dragging and committed on mouse release. Each commit adds an undo edit before changing the
 * track, and only when the value differs from the stored one. Settings I/O, refreshes and VU meter
 * calls are delegated to the panel.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TrackDialog
extends JDialog
implements ActionListener,
FocusListener,
MouseListener,
ChangeListener {
   private TrackControls controls;
   private Timeline2 track;

   public TrackDialog(Project project, Timeline2 t) {
      JLabel marker = new JLabel("Markers:  ");
      // 4 is SwingConstants.RIGHT, so caption text sits against the right edge.
      marker.setHorizontalAlignment(4);
      marker.setFont(Fonts.getDefaultFont());
      marker.setBorder(BorderFactory.createRaisedBevelBorder());
      JLabel timesig = new JLabel("Time signature:  ");
      timesig.setHorizontalAlignment(4);
      timesig.setFont(Fonts.getDefaultFont());
      timesig.setBorder(BorderFactory.createRaisedBevelBorder());
      JLabel timecode = new JLabel("Time:  ");
      timecode.setHorizontalAlignment(4);
      timecode.setFont(Fonts.getDefaultFont());
      timecode.setBorder(BorderFactory.createRaisedBevelBorder());
      // Every listener callback compares event sources against this panel's fields and sliders, so
      // the registrations below route all of its edits into this dialog.
      this.controls = new TrackControls(project);
      this.controls.addActionListener((ActionListener)this);
      this.controls.addFieldFocusListener((FocusListener)this);
      this.controls.addChangeListener((ChangeListener)this);
      this.controls.addSliderMouseListener(this);
      JPanel status = new JPanel();
      // A minimum height of 16 keeps the status strip visible even though it has no content.
      status.setMinimumSize(new Dimension(0, 16));
      status.setBorder(BorderFactory.createRaisedBevelBorder());
      this.getContentPane().setLayout(new DialogLayout(this));
      this.getContentPane().add(marker);
      this.getContentPane().add(timesig);
      this.getContentPane().add(timecode);
      this.getContentPane().add(this.controls);
      this.getContentPane().add(status);
      this.track = t;
   }

   public final void refreshControls() {
      this.controls.refresh();
   }

   public final TrackControls getControls() {
      return this.controls;
   }

   /**
    * Returns whatever the controls report; this dialog adds nothing to the stream itself.
    */
   public final boolean writeSettings(ObjectOutputStream o) {
      return this.controls.writeSettings(o);
   }

   public final boolean readSettings(ObjectInputStream o) {
      return this.controls.readSettings(o);
   }

   public final void focusGained(FocusEvent e) {
   }

   public final void focusLost(FocusEvent e) {
      Object[] undoArray;
      int effect;
      float value2;
      // Volume is used as typed, with no scaling, so "12.5" commits 12.5 and "41" is rejected; on
      // bad or out-of-range text the field is reset from track 0 and focus is pulled back, so the
      // user cannot leave the field holding invalid text.
      if (e.getSource() == this.controls.getVolumeField()) {
         try {
            value2 = Float.parseFloat(this.controls.getVolumeField().getText());
            if (value2 < -40.0f || value2 > 40.0f) {
               JOptionPane.showMessageDialog(AppContext.frame, "Please enter a number between -40 and 40", "Error", 0);
               this.controls.setVolume(this.track.getTrack(0).volume);
               this.controls.getVolumeField().grabFocus();
               return;
            }
            // Leaving the field without editing finds an equal value and adds no undo entry.
            if (this.track.getTrack(0).volume != value2) {
               undoArray = new Object[]{this.controls, this.track.getTrack(0)};
               AppContext.undoManager.addEdit(undoArray, "Undo Volume");
            }
            this.controls.setVolume(value2);
            this.track.getTrack(0).setVolume(value2);
         }
         catch (NumberFormatException exc) {
            JOptionPane.showMessageDialog(AppContext.frame, "Please enter a valid number", "Error", 0);
            this.controls.setVolume(this.track.getTrack(0).volume);
            this.controls.getVolumeField().grabFocus();
         }
      } else if (e.getSource() == this.controls.getPanField()) {
         try {
            // Pan is typed as a percentage and stored as a fraction: "50" becomes 0.5, "-100"
            // becomes -1.0, and "150" becomes 1.5 and fails the range check.
            value2 = Float.parseFloat(this.controls.getPanField().getText()) / 100.0f;
            if (value2 < -1.0f || value2 > 1.0f) {
               JOptionPane.showMessageDialog(AppContext.frame, "Please enter a number between -100 and 100", "Error", 0);
               this.controls.setPan(this.track.getTrack(0).pan);
               this.controls.getPanField().grabFocus();
               return;
            }
            if (this.track.getTrack(0).pan != value2) {
               undoArray = new Object[]{this.controls, this.track.getTrack(0)};
               AppContext.undoManager.addEdit(undoArray, "Undo Pan");
            }
            this.controls.setPan(value2);
            this.track.getTrack(0).setPan(value2);
         }
         catch (NumberFormatException exc) {
            JOptionPane.showMessageDialog(AppContext.frame, "Please enter a valid number", "Error", 0);
            this.controls.setPan(this.track.getTrack(0).pan);
            this.controls.getPanField().grabFocus();
         }
      } else if (e.getSource() == this.controls.getDryField()) {
         // Read before parsing because the error branches use it to restore the stored mix; they
         // skip the restore when no real effect is selected.
         effect = this.controls.getEffectList().getSelectedIndex();
         try {
            value2 = Float.parseFloat(this.controls.getDryField().getText()) / 100.0f;
            if (value2 < -1.0f || value2 > 1.0f) {
               JOptionPane.showMessageDialog(AppContext.frame, "Please enter a number between -100 and 100", "Error", 0);
               if ((effect >= 0) && (effect < this.track.getTrack(0).effects.size())) this.controls.setDry(this.track.getTrack(0).effects.get(effect).getDryMix());
               this.controls.getDryField().grabFocus();
               return;
            }
            // Unlike volume and pan, a valid value is applied only while the effect list is
            // enabled and its selection indexes an existing effect of track 0; a selected index of
            // -1 fails this check, and then the typed text stays in the field with no change and
            // no undo entry.
            if (this.controls.getEffectList().isEnabled() && (effect >= 0) && (effect < this.track.getTrack(0).effects.size())) {
               if (this.track.getTrack(0).effects.get(effect).getDryMix() != value2) {
                  undoArray = new Object[]{this.controls, this.track.getTrack(0).effects.get(effect)};
                  AppContext.undoManager.addEdit(undoArray, "Undo Dry Mix");
               }
               this.controls.setDry(value2);
               this.track.getTrack(0).effects.get(effect).setDryMix(value2);
            }
         }
         catch (NumberFormatException exc) {
            JOptionPane.showMessageDialog(AppContext.frame, "Please enter a valid number", "Error", 0);
            if ((effect >= 0) && (effect < this.track.getTrack(0).effects.size())) this.controls.setDry(this.track.getTrack(0).effects.get(effect).getDryMix());
            this.controls.getDryField().grabFocus();
         }
      } else if (e.getSource() == this.controls.getWetField()) {
         // Same handling as the dry field, applied to the selected effect's wet mix; the index is
         // read before the try so that the error branches can restore from it.
         effect = this.controls.getEffectList().getSelectedIndex();
         try {
            value2 = Float.parseFloat(this.controls.getWetField().getText()) / 100.0f;
            if (value2 < -1.0f || value2 > 1.0f) {
               JOptionPane.showMessageDialog(AppContext.frame, "Please enter a number between -100 and 100", "Error", 0);
               if ((effect >= 0) && (effect < this.track.getTrack(0).effects.size())) this.controls.setWet(this.track.getTrack(0).effects.get(effect).getWetMix());
               this.controls.getWetField().grabFocus();
               return;
            }
            if (this.controls.getEffectList().isEnabled() && (effect >= 0) && (effect < this.track.getTrack(0).effects.size())) {
               if (this.track.getTrack(0).effects.get(effect).getWetMix() != value2) {
                  undoArray = new Object[]{this.controls, this.track.getTrack(0).effects.get(effect)};
                  AppContext.undoManager.addEdit(undoArray, "Undo Wet Mix");
               }
               this.controls.setWet(value2);
               this.track.getTrack(0).effects.get(effect).setWetMix(value2);
            }
         }
         catch (NumberFormatException exc) {
            JOptionPane.showMessageDialog(AppContext.frame, "Please enter a valid number", "Error", 0);
            if ((effect >= 0) && (effect < this.track.getTrack(0).effects.size())) this.controls.setWet(this.track.getTrack(0).effects.get(effect).getWetMix());
            this.controls.getWetField().grabFocus();
         }
      }
   }

   /**
    * Handles Enter in a field with the same parsing, range checks and commit as focusLost, but
    * without message dialogs. Bad or out-of-range text only hands focus to the partner field,
    * volume to pan and dry to wet and back, so focusLost on the source field is what reports and
    * restores. A valid commit leaves focus in place, and the later focusLost parses an equal value
    * and adds no second undo entry.
    */
   public final void actionPerformed(ActionEvent e) {
      Object[] undoArray;
      int effect;
      float value2;
      if (e.getSource() == this.controls.getVolumeField()) {
         try {
            value2 = Float.parseFloat(this.controls.getVolumeField().getText());
            if (value2 < -40.0f || value2 > 40.0f) {
               this.controls.getPanField().grabFocus();
               return;
            }
            if (this.track.getTrack(0).volume != value2) {
               undoArray = new Object[]{this.controls, this.track.getTrack(0)};
               AppContext.undoManager.addEdit(undoArray, "Undo Volume");
            }
            this.controls.setVolume(value2);
            this.track.getTrack(0).setVolume(value2);
         }
         catch (NumberFormatException exc) {
            this.controls.getPanField().grabFocus();
         }
      } else if (e.getSource() == this.controls.getPanField()) {
         try {
            value2 = Float.parseFloat(this.controls.getPanField().getText()) / 100.0f;
            if (value2 < -1.0f || value2 > 1.0f) {
               this.controls.getVolumeField().grabFocus();
               return;
            }
            if (this.track.getTrack(0).pan != value2) {
               undoArray = new Object[]{this.controls, this.track.getTrack(0)};
               AppContext.undoManager.addEdit(undoArray, "Undo Pan");
            }
            this.controls.setPan(value2);
            this.track.getTrack(0).setPan(value2);
         }
         catch (NumberFormatException exc) {
            this.controls.getVolumeField().grabFocus();
         }
      } else if (e.getSource() == this.controls.getDryField()) {
         try {
            // Read inside the try because the error paths here only move focus and never restore
            // from the selected effect.
            effect = this.controls.getEffectList().getSelectedIndex();
            value2 = Float.parseFloat(this.controls.getDryField().getText()) / 100.0f;
            if (value2 < -1.0f || value2 > 1.0f) {
               this.controls.getWetField().grabFocus();
               return;
            }
            if (this.controls.getEffectList().isEnabled() && (effect >= 0) && (effect < this.track.getTrack(0).effects.size())) {
               if (this.track.getTrack(0).effects.get(effect).getDryMix() != value2) {
                  undoArray = new Object[]{this.controls, this.track.getTrack(0).effects.get(effect)};
                  AppContext.undoManager.addEdit(undoArray, "Undo Dry Mix");
               }
               this.controls.setDry(value2);
               this.track.getTrack(0).effects.get(effect).setDryMix(value2);
            }
         }
         catch (NumberFormatException exc) {
            this.controls.getWetField().grabFocus();
         }
      } else if (e.getSource() == this.controls.getWetField()) {
         try {
            effect = this.controls.getEffectList().getSelectedIndex();
            value2 = Float.parseFloat(this.controls.getWetField().getText()) / 100.0f;
            if (value2 < -1.0f || value2 > 1.0f) {
               this.controls.getDryField().grabFocus();
               return;
            }
            if (this.controls.getEffectList().isEnabled() && (effect >= 0) && (effect < this.track.getTrack(0).effects.size())) {
               if (this.track.getTrack(0).effects.get(effect).getWetMix() != value2) {
                  undoArray = new Object[]{this.controls, this.track.getTrack(0).effects.get(effect)};
                  AppContext.undoManager.addEdit(undoArray, "Undo Wet Mix");
               }
               this.controls.setWet(value2);
               this.track.getTrack(0).effects.get(effect).setWetMix(value2);
            }
         }
         catch (NumberFormatException exc) {
            this.controls.getDryField().grabFocus();
         }
      }
   }

   /**
    * Runs while a slider moves and updates only the panel's display; the track is written in
    * mouseReleased.
    */
   public final void stateChanged(ChangeEvent e) {
      float value;
      if (e.getSource() == this.controls.getVolumeSlider()) {
         // The volume slider counts tenths, so 125 shows 12.5, while the pan, dry and wet sliders
         // count hundredths, so -50 shows -0.5.
         value = (float)this.controls.getVolumeSlider().getValue() / 10.0f;
         this.controls.setVolume(value);
      } else if (e.getSource() == this.controls.getPanSlider()) {
         value = (float)this.controls.getPanSlider().getValue() / 100.0f;
         this.controls.setPan(value);
      } else if (e.getSource() == this.controls.getDrySlider()) {
         value = (float)this.controls.getDrySlider().getValue() / 100.0f;
         this.controls.setDry(value);
      } else if (e.getSource() == this.controls.getWetSlider()) {
         value = (float)this.controls.getWetSlider().getValue() / 100.0f;
         this.controls.setWet(value);
      }
   }

   public final void mousePressed(MouseEvent e) {
   }

   /**
    * Commits a slider's value to track 0 or to the selected effect, using the same scaling as
    * stateChanged.
    */
   public final void mouseReleased(MouseEvent e) {
      float val;
      Object[] undoArray;
      int effect;
      float val2;
      float val3;
      if (e.getSource() == this.controls.getVolumeSlider()) {
         val2 = (float)this.controls.getVolumeSlider().getValue() / 10.0f;
         // When the value changed, the panel is set back to the stored value around addEdit, so
         // the edit is recorded while the panel still shows the old value, and then the new value
         // is shown again before the track is written.
         if (this.track.getTrack(0).volume != val2) {
            this.controls.setVolume(this.track.getTrack(0).volume);
            undoArray = new Object[]{this.controls, this.track.getTrack(0)};
            AppContext.undoManager.addEdit(undoArray, "Undo Volume");
            this.controls.setVolume(val2);
         }
         this.track.getTrack(0).setVolume(val2);
      } else if (e.getSource() == this.controls.getPanSlider()) {
         val3 = (float)this.controls.getPanSlider().getValue() / 100.0f;
         // Set before the comparison as well; if the value is unchanged, the track is still
         // written with the same value.
         this.controls.setPan(val3);
         if (this.track.getTrack(0).pan != val3) {
            this.controls.setPan(this.track.getTrack(0).pan);
            undoArray = new Object[]{this.controls, this.track.getTrack(0)};
            AppContext.undoManager.addEdit(undoArray, "Undo Pan");
            this.controls.setPan(val3);
         }
         this.track.getTrack(0).setPan(val3);
      } else if (e.getSource() == this.controls.getDrySlider()) {
         val = (float)this.controls.getDrySlider().getValue() / 100.0f;
         // With the list disabled or no valid effect selected, the slider keeps its new position
         // but nothing is committed and no undo entry is made.
         if (this.controls.getEffectList().isEnabled()) {
            effect = this.controls.getEffectList().getSelectedIndex();
            if ((effect >= 0) && (effect < this.track.getTrack(0).effects.size())) {
               if (this.track.getTrack(0).effects.get(effect).getDryMix() != val) {
                  this.controls.setDry(this.track.getTrack(0).effects.get(effect).getDryMix());
                  undoArray = new Object[]{this.controls, this.track.getTrack(0).effects.get(effect)};
                  AppContext.undoManager.addEdit(undoArray, "Undo Dry Mix");
                  this.controls.setDry(val);
               }
               this.track.getTrack(0).effects.get(effect).setDryMix(val);
            }
         }
      } else if (e.getSource() == this.controls.getWetSlider()) {
         val = (float)this.controls.getWetSlider().getValue() / 100.0f;
         // Unlike the dry branch, the panel shows the slider value even when the effect list is
         // disabled or the selection is out of range.
         this.controls.setWet(val);
         if (this.controls.getEffectList().isEnabled()) {
            effect = this.controls.getEffectList().getSelectedIndex();
            if ((effect >= 0) && (effect < this.track.getTrack(0).effects.size())) {
               if (this.track.getTrack(0).effects.get(effect).getWetMix() != val) {
                  this.controls.setWet(this.track.getTrack(0).effects.get(effect).getWetMix());
                  undoArray = new Object[]{this.controls, this.track.getTrack(0).effects.get(effect)};
                  AppContext.undoManager.addEdit(undoArray, "Undo Wet Mix");
                  this.controls.setWet(val);
               }
               this.track.getTrack(0).effects.get(effect).setWetMix(val);
            }
         }
      }
   }

   public final void mouseClicked(MouseEvent e) {
   }

   public final void mouseEntered(MouseEvent e) {
   }

   public final void mouseExited(MouseEvent e) {
   }

   /**
    * Moves the VU meters to the levels the timeline played up to the given seconds.
    */
   public final void applyValue(double val, Timeline2 t) {
      this.controls.getVuMeter().updateLevels(val, t, 0);
   }

   public final void updateControls() {
      // Delegates entirely to the panel.
      this.controls.updateControls();
   }

   public final void showEffects() {
      // Only resets the VU meter levels; no effect settings are read or changed.
      this.controls.getVuMeter().resetLevels();
   }
}
