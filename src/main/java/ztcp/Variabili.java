/*
 * Static holder for values shared across the program, kept in private fields that start blank,
 * empty or zero and are written through setters; the config location is fixed, and the user code
 * is read from UseTcp rather than stored here.
 */
package ztcp;

import org.eclipse.swt.widgets.Shell;

// valori comuni del programma
public final class Variabili {

	private static Shell shell = null;
	private static char errore = ' ';
	private static String separatoreDecimalDB = "";
	private static String gruppoPermessiMenu = "";
	private static String mailUtente = "";
	private static String annoServer = "";
	private static String meseServer = "";
	private static String giornoServer = "";
	private static long oraUltimoTcp = 0;

	public static Shell getShell() {
		return shell;
	}

	/**
	 * getPathConfig() + getFilenameConfig() gives config/tcp.cfg, which ServerStub reads for the
	 * server address on its first line and the port on its second.
	 */
	public static String getPathConfig() {
		return "config/";
	}

	public static String getFilenameConfig() {
		return "tcp.cfg";
	}

	// il codice utente e' quello dato dal server nella risposta P
	public static String getUtente() {
		// So it follows UseTcp's last login; ServerTest expects U001 here after logging in as
		// mario.
		return UseTcp.getUtente();
	}

	public static void setErrore(char errore) {
		Variabili.errore = errore;
	}

	public static void setSeparatoreDecimalDB(String separatoreDecimalDB) {
		Variabili.separatoreDecimalDB = separatoreDecimalDB;
	}

	public static void setGruppoPermessiMenu(String gruppoPermessiMenu) {
		Variabili.gruppoPermessiMenu = gruppoPermessiMenu;
	}

	public static void setMailUtente(String mailUtente) {
		Variabili.mailUtente = mailUtente;
	}

	public static void setAnnoServer(String annoServer) {
		Variabili.annoServer = annoServer;
	}

	public static void setMeseServer(String meseServer) {
		Variabili.meseServer = meseServer;
	}

	public static void setGiornoServer(String giornoServer) {
		Variabili.giornoServer = giornoServer;
	}

	public static void setOraUltimoTcp(long oraUltimoTcp) {
		Variabili.oraUltimoTcp = oraUltimoTcp;
	}
}//end of Variabili class
