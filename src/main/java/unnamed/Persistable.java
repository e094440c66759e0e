package unnamed;

/**
 * An object whose state can be saved to and restored from a DataStream, as the undo manager does.
 * write returns false when the state cannot be saved; the edit is then not recorded.
 */
public interface Persistable {

   boolean write(DataStream stream);

   /**
    * Must read exactly what write wrote, field by field in the same order.
    */
   boolean read(DataStream stream);
}
