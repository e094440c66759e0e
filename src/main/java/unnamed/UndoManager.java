package unnamed;

import java.util.Stack;

/**
 * The undo history. addEdit is called before a change: it saves each target's state at once, and
 * undo reads the states back in the same order. There is no redo.
 */
public final class UndoManager {

   private static final class Entry {
      Object[] targets;
      String label;
      DataStream stream = new DataStream();
   }

   private final Stack<Entry> entries = new Stack<Entry>();

   public void addEdit(Object[] targets, String label) {
      Entry entry = new Entry();
      entry.targets = targets;
      entry.label = label;
      for (Object target : targets) {
         // Each target writes into one shared stream, one after another.
         if (!((Persistable) target).write(entry.stream)) {
            // If any target fails to write, the partly written entry is dropped and nothing is
            // pushed.
            return;
         }
      }
      entries.push(entry);
      // Lets the menus show the new undo label.
      AppContext.refreshMenus();
   }

   /** The label of the newest edit, or null when there is nothing to undo. */
   public String getLabel() {
      return entries.isEmpty() ? null : entries.peek().label;
   }

   public void undo() {
      if (entries.isEmpty()) {
         return;
      }
      // Popped before reading, and never kept, so there is no redo.
      Entry entry = entries.pop();
      // Each target must read exactly the bytes it wrote, in the same order, or the targets after
      // it read the wrong values.
      entry.stream.rewind();
      for (Object target : entry.targets) {
         ((Persistable) target).read(entry.stream);
      }
      AppContext.refreshMenus();
      if (AppContext.frame != null) {
         AppContext.frame.repaint();
      }
   }
}
