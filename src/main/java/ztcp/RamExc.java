package ztcp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

// errore del colloquio con il server: livello 'A', 'B' o 'C'; se e' per l'utente lo mostra sulla shell
public class RamExc extends Exception {

	public RamExc(Shell shell, boolean perUtente, char livello, String titolo, String dettaglio) {
		super(titolo + ": " + dettaglio);
		if (perUtente && shell != null) {
			MessageBox box = new MessageBox(shell, (livello == 'A' ? SWT.ICON_ERROR : SWT.ICON_WARNING) | SWT.OK);
			box.setText(titolo);
			box.setMessage(dettaglio);
			box.open();
		} //end if
	}
}//end of RamExc class
