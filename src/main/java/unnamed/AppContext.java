package unnamed;

/**
 * What the whole program shares: the main window and the undo history.
 */
public final class AppContext {

   /**
    * Null until the main window is set.
    */
   public static MainFrame frame;
   public static UndoManager undoManager = new UndoManager();

   private AppContext() {
   }

   /** Brings the menus up to date, such as the label of Edit ▸ Undo. */
   public static void refreshMenus() {
      // Before the main window exists, a refresh does nothing.
      if (frame != null) {
         frame.refreshMenus();
      }
   }
}
