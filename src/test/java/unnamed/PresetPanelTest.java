/*
 * Checks, for each of twelve effect types, that PresetPanel's combo lists exactly the files in the
 * presets directory whose extension, compared without case, is "kp" followed by the effect's type
 * id, in any order. It also checks that the combo is enabled, that the title field shows the
 * effect's title, and that every listed preset, read into a freshly built effect, yields the same
 * preset values as the default-built effect. The relative path means the test must run from the
 * directory that holds presets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The preset panel of an effect's dialog lists that effect's presets from presets/, as shipped.
 */
public class PresetPanelTest {

   @Test
   public void listsExactlyItsEffectsPresets() throws IOException {
      // File.list returns null when presets is not a directory, which would fail at the loop
      // below.
      String[] shipped = new File("presets").list();
      for (String type : new String[] {"Delay", "Echo", "Graphic equalizer", "Simple compressor", "Limiter", "Bouncing echo",
            "Bass chorus", "Simple reverb", "Room reverb", "Compressor", "Noise gate", "Side chained compressor"}) {
         AudioEffect effect = MathUtil.createEffect(type, true);
         List<String> expected = new ArrayList<String>();
         for (String name : shipped) {
            // The extension is the text after the last dot; a name with no dot makes lastIndexOf
            // give -1, so the whole name is compared.
            if (name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase("kp" + effect.getTypeId())) {
               expected.add(name);
            }
         }
         PresetPanel panel = new PresetPanel("track.wav", effect);
         List<String> listed = new ArrayList<String>();
         for (int i = 0; i < panel.getPresetCombo().getItemCount(); i++) {
            listed.add((String) panel.getPresetCombo().getItemAt(i));
         }
         // Both lists are sorted because the combo's order is not part of the check.
         Collections.sort(expected);
         Collections.sort(listed);
         assertEquals(type, expected, listed);
         assertTrue(type, panel.getPresetCombo().isEnabled());
         assertEquals(type, effect.getTitle(), panel.getTitleField().getText());

         // each preset reads back into the effect as written from its defaults
         for (String name : listed) {
            AudioEffect loaded = MathUtil.createEffect(type, true);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("presets/" + name))) {
               assertTrue(name, loaded.readFrom(in));
            }
            // Each shipped preset must match the values of the default-built effect.
            assertArrayEquals(name, EffectStateTest.preset(effect), EffectStateTest.preset(loaded));
         }
      }
   }
}
