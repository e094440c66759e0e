package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EscapeAction4 extends AbstractAction {
	private CompressorDialog	compressor;

	EscapeAction4(CompressorDialog compressor) {
		super();
		this.compressor = compressor;
	}

	public final void actionPerformed(ActionEvent e) {
		compressor.dispose();
	}
}
