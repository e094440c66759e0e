package unnamed;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

/**
 * The mixer strip of an editor document, laid out by MixerLayout: volume (dB, slider in tenths) and
 * pan sliders, the VU meters with Play and Stop, the effect list with the selected effect's dry and
 * wet sliders, and a field for each of the four values. TrackDialog commits what they show to the
 * track; for undo, the strip's state is the four values it shows.
 */
public final class TrackControls extends JPanel implements Persistable {

   private final Project project;
   private final JSlider volumeSlider = new JSlider(JSlider.VERTICAL, -400, 400, 0);
   private final JSlider panSlider = new JSlider(JSlider.VERTICAL, -100, 100, 0);
   private final JSlider drySlider = new JSlider(-100, 100, 100);
   private final JSlider wetSlider = new JSlider(-100, 100, 100);
   private final JTextField volumeField = new JTextField();
   private final JTextField panField = new JTextField();
   private final JTextField dryField = new JTextField();
   private final JTextField wetField = new JTextField();
   private final EffectsList effectList = new EffectsList();
   private final VuMeterPanel meters = new VuMeterPanel();
   private float volume;
   private float pan;
   private float dry = 1;
   private float wet = 1;

   public TrackControls(Project project) {
      this.project = project;
      setLayout(new MixerLayout(this));
      JPanel mix = new JPanel(new GridLayout(2, 1));
      mix.add(drySlider);
      mix.add(wetSlider);
      JButton play = new JButton("\u25b6");
      play.setToolTipText("Play");
      play.addActionListener(e -> project.play());
      JButton stop = new JButton("\u25a0");
      stop.setToolTipText("Stop");
      stop.addActionListener(e -> project.stop());
      for (JButton button : new JButton[] {play, stop}) {
         button.setBorder(BorderFactory.createRaisedBevelBorder());
         button.setFont(Fonts.tickFont());
         button.setPreferredSize(new Dimension(20, 20));
      }
      for (JTextField field : fields()) {
         field.setBorder(BorderFactory.createLoweredBevelBorder());
         field.setFont(Fonts.tickFont());
         field.setHorizontalAlignment(JTextField.RIGHT);
      }
      // The slots of MixerLayout, in order.
      add(volumeSlider);
      add(panSlider);
      add(mix);
      add(meters);
      add(new TitleLabel(this, "Mixer"));
      add(new TitleLabel(this, "Value"));
      add(new JScrollPane(effectList));
      add(volumeField);
      add(panField);
      add(dryField);
      add(wetField);
      add(play);
      add(stop);
      add(new TitleLabel(this, "D"));
      add(new TitleLabel(this, "W"));
      volumeSlider.setToolTipText("Volume (dB)");
      panSlider.setToolTipText("Pan (%)");
      drySlider.setToolTipText("Dry mix of the selected effect (%)");
      wetSlider.setToolTipText("Wet mix of the selected effect (%)");
      effectList.setEffects(project.timeline.getTrack(0).effects);
      effectList.addListSelectionListener(e -> updateControls());
      refresh();
   }

   private JTextField[] fields() {
      return new JTextField[] {volumeField, panField, dryField, wetField};
   }

   private JSlider[] sliders() {
      return new JSlider[] {volumeSlider, panSlider, drySlider, wetSlider};
   }

   public void addActionListener(ActionListener listener) {
      for (JTextField field : fields()) {
         field.addActionListener(listener);
      }
   }

   public void addFieldFocusListener(FocusListener listener) {
      for (JTextField field : fields()) {
         field.addFocusListener(listener);
      }
   }

   public void addChangeListener(ChangeListener listener) {
      for (JSlider slider : sliders()) {
         slider.addChangeListener(listener);
      }
   }

   public void addSliderMouseListener(MouseListener listener) {
      for (JSlider slider : sliders()) {
         slider.addMouseListener(listener);
      }
   }

   public JTextField getVolumeField() {
      return volumeField;
   }

   public JTextField getPanField() {
      return panField;
   }

   public JTextField getDryField() {
      return dryField;
   }

   public JTextField getWetField() {
      return wetField;
   }

   public JSlider getVolumeSlider() {
      return volumeSlider;
   }

   public JSlider getPanSlider() {
      return panSlider;
   }

   public JSlider getDrySlider() {
      return drySlider;
   }

   public JSlider getWetSlider() {
      return wetSlider;
   }

   public EffectsList getEffectList() {
      return effectList;
   }

   public VuMeterPanel getVuMeter() {
      return meters;
   }

   /** Shows a volume in dB. */
   public void setVolume(float value) {
      volume = value;
      volumeField.setText(String.valueOf(MathUtil.round(value, 1)));
      volumeSlider.setValue(Math.round(value * 10));
   }

   /** Shows a pan from -1 to 1, in percent. */
   public void setPan(float value) {
      pan = value;
      panField.setText(String.valueOf(MathUtil.round(value * 100, 1)));
      panSlider.setValue(Math.round(value * 100));
   }

   public void setDry(float value) {
      dry = value;
      dryField.setText(String.valueOf(MathUtil.round(value * 100, 1)));
      drySlider.setValue(Math.round(value * 100));
   }

   public void setWet(float value) {
      wet = value;
      wetField.setText(String.valueOf(MathUtil.round(value * 100, 1)));
      wetSlider.setValue(Math.round(value * 100));
   }

   /** Shows the track's volume, pan and effects again. */
   public void refresh() {
      effectList.refresh();
      setVolume(project.timeline.getTrack(0).volume);
      setPan(project.timeline.getTrack(0).pan);
      updateControls();
   }

   /** Shows the selected effect's dry and wet mix; without one, their controls are off. */
   public void updateControls() {
      Vector<AudioEffect> effects = project.timeline.getTrack(0).effects;
      int index = effectList.getSelectedIndex();
      boolean on = effectList.isEnabled() && index >= 0 && index < effects.size();
      if (on) {
         setDry(effects.get(index).getDryMix());
         setWet(effects.get(index).getWetMix());
      }
      for (java.awt.Component control : new java.awt.Component[] {drySlider, wetSlider, dryField, wetField}) {
         control.setEnabled(on);
      }
   }

   public boolean writeSettings(ObjectOutputStream out) {
      try {
         out.writeFloat(volume);
         out.writeFloat(pan);
         out.writeFloat(dry);
         out.writeFloat(wet);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public boolean readSettings(ObjectInputStream in) {
      try {
         setVolume(in.readFloat());
         setPan(in.readFloat());
         setDry(in.readFloat());
         setWet(in.readFloat());
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public boolean write(DataStream out) {
      try {
         out.writeFloat(volume);
         out.writeFloat(pan);
         out.writeFloat(dry);
         out.writeFloat(wet);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public boolean read(DataStream in) {
      try {
         setVolume(in.readFloat());
         setPan(in.readFloat());
         setDry(in.readFloat());
         setWet(in.readFloat());
         return true;
      } catch (IOException e) {
         return false;
      }
   }
}
