/*
 * Wraps the note edit's MidiEventRecord as a Persistable undo performer; write and read delegate
 * to the record, and a successful read also refreshes the dialog's editor.
 */
package unnamed;

final class NoteMoveListener implements Persistable
{
	MidiEventRecord moveEdit;
	private NoteEditDialog dialog;
	
	NoteMoveListener(NoteEditDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public final boolean write(DataStream data)
	{
		return moveEdit.write(data);
	}
	
	@Override
	public final boolean read(DataStream data)
	{
		if (!moveEdit.read(data))
		{
			return false;
		}
		dialog.editor.refresh();
		return true;
	}
}
