/*
 * Keeps one static TCP connection to a server and trades line-based text requests and replies over
 * it. opentcp reads the server address, port and trace flags from a classpath configuration
 * resource, opens the socket, and wraps it in a reader and an auto-flushing writer that read and
 * write then share; closetcp closes them and clears the settings. The setQ methods each build a
 * request of '?', the current user from Variabili and a one-letter command followed by its fields,
 * and send it through write, which splits long text into lines continued with '+'. doRead collects
 * the reply through read and checks its seven-character header against the commands the caller
 * expects. It then returns the payload, stores the session values from a P reply, or turns an E
 * reply into a RamExc; write and read throw for a null stream until opentcp has run.
 */
package ztcp;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

public final class UseTcp {


	// MODULO PER COLLEGARSI AL SERVER

	public final static int MAXLEN = 0x1000;

	/**
	 * socket, in and out are static, so every instance and every static method shares one
	 * connection; opentcp returns at once while socket is non-null.
	 */
	private static Socket socket = null;
	
	private static URL urlbase = null;
	private static boolean TracciaScritta = false;

	private static String serverTCPIPAddress = "";
	private static BufferedReader in = null;
	private static PrintWriter out = null;
	private static int serverPort = 0;
	private static boolean traceTx = false;
	private static boolean traceRx = false;
	private static boolean securedMode = true;
	private static URL url = null;
	private DataInput serverCfg = null;
	private static DataInput letturaCombo = null;
	private static Vector vettoreFileTxt = new Vector();
	private static String loginName = "";
	
	private static char loginLevel = ' ';

	private static Thread maxInactivity = null;
	private static String utente = "";
	private static String anno = "";
	private static String mese = "";
	private static String giorno = "";
	private static String societa = "";

	/**
	 * Severity, five-character code and message of the last E reply, written by decodRispostaE and
	 * read by doRead right after to build the RamExc; severity is blank when the E reply has no
	 * body.
	 */
	private static char errore= ' ';
	private static String codErrore= "";
	private static String messaggioErrore= "";

	/**
	 * leggeFileConfig uses this class loader to find the configuration as a resource, so the file
	 * is looked up on the classpath rather than on the file system.
	 */
	public ClassLoader cl = this.getClass().getClassLoader();
					
				

	/**
	 * Clears the connection settings once closetcp has released the socket; address, port and
	 * trace flags are set again by leggeFileConfig on the next opentcp.
	 */
	private final void closeall() {
		socket = null;
		urlbase = null;
		TracciaScritta = true;
		serverTCPIPAddress = "";
		in = null;
		out = null;
		serverPort = 0;
		traceTx = false;
		traceRx = false;
		securedMode = true;
		url = null;
		serverCfg = null;
		loginName = "";
		loginLevel = ' ';


	}

	/**
	 * These getters return the values stored by the last P reply decoded in decodRispostaP, and
	 * stay empty until such a reply arrives.
	 */
	public static String getUtente() {
		return utente;
	}

	public static String getAnno() {
		return anno;
	}

	public static String getMese() {
		return mese;
	}

	public static String getGiorno() {
		return giorno;
	}

	/**
	 * Does nothing when no socket is open. Closes the reader, then the writer, then the socket;
	 * errors from closing the reader or socket are ignored, and the nested finally blocks still
	 * clear socket and run closeall.
	 */
	public final void closetcp() {
		if (socket != null) {
			if (getTracciaScritta()) {
				System.out.println("closing socket ...");
			} //end if

			try {
				in.close();
			} //end try
			catch (IOException e) {
			} //end catch
			finally {
				if (getTracciaScritta()) {
					System.out.println("...stream in closed");
				}

				out.close();
				if (getTracciaScritta()) {
					System.out.println("...stream out closed");
				} //end if


				try {
					socket.close();
				} //end try
				catch (IOException e) {
				} //end catch
				finally {
					socket = null;
					if (getTracciaScritta()) {
						System.out.println("...socket closed");
					} //end if
					closeall();
				} //end finally
			} //end finally
		} //end if



	} //end of closetcp

	/**
	 * Expects a reply of at least seven characters: position 0 is a state character, 1 to 5 a
	 * five-character field, 6 the command letter, and the payload starts at 7. For example
	 * "S12345Rabc" with validCommandsFromServer "R" returns "abc", while a reply with letter M
	 * would raise the synchronization error.
	 */
	public final static String doRead(String validCommandsFromServer, Shell shell)
	throws RamExc {
		int ipag;
		String result = read(shell);
		if (result == null) {
			throw new RamExc(shell, true,'A', "Il server ha interrotto la comunicazione", "");
		} else {
				if (result.length() < 7) {
					throw new RamExc(shell, true,'A', "errore nella scomposizione", result);
				}
					
				ipag = 0;
				char chState = result.charAt(ipag);
				ipag += 1;
				String inviaRegola = result.substring(ipag, ipag + 5);
				ipag = ipag + 5;
				char chRichiesta = result.charAt(ipag);
				ipag += 1;
				// E is appended so an error reply is accepted whatever commands the caller
				// expects.
				if ((validCommandsFromServer + "E").indexOf(chRichiesta) < 0) {
					throw new RamExc(shell, true, 'A', "Errore di sincronia con il server", result);
				}

				else {
					switch (chRichiesta) {
						case 'I':
							result = decodRisposta(result);

							break;
						case 'M':
							result = decodRisposta(result);
							break;
						case 'P':
							// A P reply updates the session values and returns only the user name.
							result = decodRispostaP(result);
							break;
						case 'L':
							result = decodRisposta(result);							
							break;
						case 'R':
							result = decodRisposta(result);
							break;
						case 'E':
							// An E reply never returns: severities A, B and C raise a RamExc with
							// the server's code and message, A also marking the error in
							// Variabili; any other severity, including the blank set for a
							// header-only reply, raises RamExc with code 00001 and marks Variabili
							// with A.
							decodRispostaE(result);

							if(errore=='A'){
										Variabili.setErrore('A');
										throw new RamExc(shell, true,'A',"Codice errore " + codErrore,"Messaggio" +messaggioErrore );
										}
							if(errore=='B'){
										throw new RamExc(shell, true, 'B', "Codice errore " + codErrore, "Messaggio" + messaggioErrore);
										}
							if(errore=='C'){
										throw new RamExc(shell, true, 'C', "Codice errore " + codErrore, "Messaggio" + messaggioErrore);
										}
							else{
									Variabili.setErrore('A');
									throw new RamExc(shell, true, errore, "Codice errore 00001",
												"Messaggio domanda inaspettata");
										}

						case 'C':
							result = decodRisposta(result);
							break;
						// A letter the caller accepts but this switch does not handle yields the
						// literal "errore" instead of the payload.
						default:
							result = "errore";
					} //end switch
				}//end else
				return(result);
		}//end else
	
	}

	/**
	 * Reads from position 7 one severity character, a five-character code and the rest as message:
	 * "S12345EB00042Not found" gives B, "00042" and "Not found". A body of one to five characters
	 * cannot hold the code, so the index error becomes a RamExc.
	 */
	public final static void decodRispostaE(String italgassData)
		throws RamExc {
			int ipag0 = 7, ipag;
			if (italgassData.length() == ipag0) {
				errore = ' ';
				return;
			}
			try {
				ipag = ipag0;
				errore = italgassData.charAt(ipag);
				ipag++;
				codErrore = italgassData.substring(ipag, ipag + 5);
				messaggioErrore = italgassData.substring(ipag + 5);

			} //end try
			catch (StringIndexOutOfBoundsException e) {
				throw new RamExc(Variabili.getShell(), true, 'A',
					"Errore nella scomposizione della comunicazione con il server", "");
			} //end catch
		}

	/**
	 * Returns everything after the seven-character header, or an empty string when the reply is
	 * only the header.
	 */
	public final static String decodRisposta(String italgassData)
		throws RamExc {
			
			int ipag =  7;
			if (italgassData.length() == ipag) {
				return ("");
			}
			italgassData = italgassData.substring(ipag);
			return (italgassData);
	}

/**
 * Splits the payload on pipes through Xutil and expects exactly seven fields in order: user, year,
 * month, day, decimal separator, menu permission group and user mail. With seven fields the date
 * is also copied to Variabili as the server date and the user is returned.
 */
public final static String decodRispostaP(String italgassData)
		throws RamExc {
	int ipag0 = 7;
	if (italgassData.length() == ipag0) {
		return ("");
	}
	String[] fld = Xutil.fromPipedToArray(italgassData.substring(ipag0));
	for (int i = 0; i < fld.length; i++) {
		switch (i) {
			case 0 :
				utente= fld[i] ;
				break;
			case 1 :
				anno = fld[i];
				break;
				case 2 :
				mese = fld[i];
				break;
				case 3 :
				giorno = fld[i];
				break;
				case 4 :
				Variabili.setSeparatoreDecimalDB( fld[i]) ;
				break;
				case 5 :
				Variabili.setGruppoPermessiMenu(fld[i]) ;
				break;
				case 6 :
				Variabili.setMailUtente(fld[i]) ;
				break;
				default :
				break;
		}
	}
	if (fld.length != 7) {
		throw new RamExc(Variabili.getShell(), true, 'A',
			"numero parametri errato in domanda P", italgassData);
	}
	Variabili.setAnnoServer(anno);
			Variabili.setMeseServer(mese);
				Variabili.setGiornoServer(giorno);

	return(utente);

	}
	private final static char getLoginLevel() {
		return (loginLevel);
	}

	public final static String getLoginName() {
		return loginName;
	}

	private final static boolean getSecuredMode() {
		return (securedMode);
	}

	private final static int getServerPort() {
		return (serverPort);
	}

	public final static String getServerTCPIPAddress() {
		return (serverTCPIPAddress);
	}

	private final static boolean getTracciaScritta() {
		return TracciaScritta;

	}

	private final static boolean getTraceRx() {
		return (traceRx);
	}

	private final static boolean getTraceTx() {
		return (traceTx);
	}

	/**
	 * The resource path is the Variabili config path plus filename. Seven lines are read: address,
	 * port, one skipped, written trace, transmit trace, receive trace, one skipped. A trace line
	 * turns its flag on when it starts with S or s and off for any other text; an IOException
	 * while reading is ignored and keeps the earlier values.
	 */
	private final void leggeFileConfig() throws RamExc {
		String s1, s3, traceW = "N", traceJS = "N", traceR = "N";
		s3 = "";
		DataInput lettura = null;
		String fileConfig = Variabili.getPathConfig() + Variabili.getFilenameConfig();
		InputStream cfg = cl.getResourceAsStream(fileConfig);
		if (cfg == null) {
			throw new RamExc(Variabili.getShell(), true, 'A', "Errore nella lettura del file di configurazione",
				fileConfig);
		} //end if
		try {
			lettura = new DataInputStream(cfg);
		} catch (Exception e) {
		} finally {
			try {
				s1 = lettura.readLine();
				s3 = lettura.readLine();
				lettura.readLine();
				traceW = lettura.readLine();
				traceJS = lettura.readLine();
				traceR = lettura.readLine();
				lettura.readLine();
				// Only the sixth line is checked: once the stream ends every further readLine
				// gives null, so this catches any file with fewer than six lines.
				if (traceR == null) {
					throw new RamExc(Variabili.getShell(), true, 'A', "Errore nella lettura del file di configurazione",
						"righe mancanti in " + fileConfig);
				} //end if

				setServerTCPIPAddress(s1);
				setServerPort(Xutil.fromStringToInt(s3));

				//Tracciamento scritto
				if (traceW.startsWith("S") || traceW.startsWith("s")) {
					TracciaScritta = true;
				} else {
					TracciaScritta = false;
				}
				//Tracciamento tx TCP/IP
				if (traceJS.startsWith("S") || traceJS.startsWith("s")) {
					traceTx = true;
				} else {
					traceTx = false;
				}
				//Tracciamento rx TCP/IP
				if (traceR.startsWith("S") || traceR.startsWith("s")) {
					traceRx = true;
				} else {
					traceRx = false;
				}

			} catch (IOException e) {
			} //end catch
			finally {
				try {
					((FilterInputStream) lettura).close();
				} catch (IOException e1) {
				}
			} //end finally

		}

	}

	/**
	 * Reads the menu from the file system at the config path plus nomeMenu and joins its lines
	 * without separators, so lines "A|B" and "C" give "A|BC". Any IOException, a missing file
	 * included, becomes a RamExc, and the stream is closed in finally.
	 */
	public final static String leggeMenu(String nomeMenu)
		throws RamExc {
		String menu="";
		letturaCombo = null;
		String riga;
		try {
			letturaCombo = new DataInputStream(new FileInputStream(Variabili.getPathConfig() + nomeMenu));
			while ((riga = letturaCombo.readLine()) != null) {
			menu += riga;
			} //end while
		} //end try
		catch (IOException e) {
			throw new RamExc(Variabili.getShell(), true, 'A', "Errore nella lettura del menu", "");
		} //end catch
		finally {
			try {
				if (letturaCombo != null) {
					((FilterInputStream) letturaCombo).close();
				}
			} //end try
			catch (IOException e1) {
			} //end catch
		} //end finally
	return(menu);
	} //end leggeMenu

	/**
	 * myLogin must be "name|password"; any other field count returns null and leaves loginName
	 * null. Only login level '0' produces a reply, through algorithm 0; every other level gives
	 * null.
	 */
	private final static String loginPrepare(String nonce, String myLogin)
		throws RamExc {
			String s1 = "";
			loginName = null;
			String[] svt;
			svt = Xutil.fromPipedToArray(myLogin);
			if (svt == null) {
				return (null);
			}
			if (svt.length != 2) {
				return (null);
			}
			loginName = svt[0];
			String password = svt[1];
			char level = getLoginLevel();
			switch (level) {
				case '0' :
					s1 = ramLoginPrepareAlgoritmo0(nonce, password);
					break;
				default :
					s1 = null;
			} //end switch
		
		return (s1);
	} //end of loginPrepare

	/**
	 * Runs only when no socket is open: reads the configuration, resolves the address and connects
	 * to the configured port. Socket, host and I/O failures all become the same "Server non
	 * attivo" RamExc; the streams are built afterwards, and the writer flushes on each println.
	 */
	public final void opentcp()
		throws RamExc {
		try {
			if (socket != null) {
				return;
			}

			leggeFileConfig();

			if (getTracciaScritta()) {
				System.out.println("begin socket creation ...");
			} //end if

			// vuole InetAddress...
			InetAddress ia = InetAddress.getByName(getServerTCPIPAddress());
			if (getTracciaScritta()) {
				System.out.println("Indirizzo server : " + getServerTCPIPAddress());
			} //end if

			socket = new Socket(ia, getServerPort());

		} //end try
		catch (SocketException se){
			// SocketException and UnknownHostException are subclasses of IOException, so their
			// handlers must come before the general one.
			System.out.println("Piero"+ se);
			throw new RamExc(Variabili.getShell(), true, 'A',
					"java.net.UnknownHostException", "Server non attivo");
		}
		catch (UnknownHostException e) {
			System.out.println("PIero"+e);
			throw new RamExc(Variabili.getShell(), true, 'A',
				"java.net.UnknownHostException", "Server non attivo");
		} //end catch
		catch (IOException e) {
			System.out.println("PIero"+e);
			throw new RamExc(Variabili.getShell(), true, 'A',
				"java.net.UnknownHostException", "Server non attivo");
		} //end catch

		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
		}
		catch (IOException e) {
			throw new RamExc(Variabili.getShell(), true, 'A',
				"java.io.IOException", "nella creazione del socket e canali IN e OUT");
		} //end catch

		if (getTracciaScritta()) {
			System.out.println("end socket creation ...");
		} //end if

		}

	/**
	 * Worked example: nonce "AB" and password "c" sum to 65 + 66 + 99 = 230, giving "230" followed
	 * by 125 spaces; a sum of 1097 leaves 97, padded to "097".
	 */
	private final static String ramLoginPrepareAlgoritmo0(String nonce, String password)
		{
					
		//fase uno, calcolo algoritmo ram, sommando tutti i caratteri di nonce e password:
		int s = 0;
		String s1 = nonce + password;
		for (int i = 0; i < s1.length(); i++) {
			s += s1.charAt(i);
		} //end for
		String algoritmoRam = Xutil.fromIntToString(s % 1000);
				
		//fase due, zeri a sinistra fino a 3 cifre e completo a 128 caratteri con spazi:
		algoritmoRam = Xutil.fillString(algoritmoRam, 3, 'S', '0');
		algoritmoRam = Xutil.fillString(algoritmoRam, 128, 'D', ' ');
		return (algoritmoRam);
	} //end ramLoginPrepareAlgoritmo0

	/**
	 * Reads lines until one does not start with '+'. Each line loses its first character and is
	 * appended, and the first character of the final line goes in front of the whole text, so
	 * "+abc" then "Sdef" gives "Sabcdef". A closed stream or an IOException raises a RamExc.
	 */
	private final static String read(Shell shell) throws RamExc {
		if (in == null) {
			throw new RamExc(Variabili.getShell(), true, 'A', "null input stream", "");
		} //end if
		if (getTracciaScritta()) {
			System.out.println("begin tcpip read ...");
		} //end if
		String dati = "";
		String s1 = "";
		char ch = 0x20;
		boolean continuaLettura = true;
		while (continuaLettura) {
			try {
			s1 = in.readLine();
			} //end try
			catch (IOException e) {
			throw new RamExc(Variabili.getShell(), false,'A', "java.io.IOException", "in lettura canale IN" + e );
			} //end catch
			if (s1 == null) {
				throw new RamExc(Variabili.getShell(), false, 'A', "TCP IP error:",
					"read null (connection broken)");
			} //end if
			if (getTraceRx()) {
				System.out.println("read >" + s1 + "<");
			} //end if
			ch = s1.charAt(0);
			s1 = s1.substring(1);
			dati += s1;
			if (ch == '+') { // continuaLettura
				continuaLettura = true;
			} else {
				continuaLettura = false;
				dati = ch + dati;
			} //end if
		} //end while
		
		if (getTracciaScritta()) {
			System.out.println("end tcpip read ...");
		} //end if
		return dati;

		}//end of read

		
		/**
		 * The request is '?', the current user and 'A', followed by domanda and dati with no
		 * separator between them.
		 */
		public final static void setQA(char statoDomanda, String domanda,String dati)
		throws RamExc {
			String s3 = "?"+Variabili.getUtente()+ "A";
			String s2 = domanda+dati;
			write(s3+s2);
	}

/**
 * Command M followed by five pipe-separated fields, with no trailing pipe.
 */
public final static void setQUpdateTable(char statoDomanda, String tabella, String campoKey, String condizioneKey,String descrizione,String filtro)
		throws RamExc {

			String s3 = "?"+Variabili.getUtente()+ "M";
			String s2 = tabella + '|' + campoKey + '|' + condizioneKey + '|' + descrizione +'|' +filtro;
			write(s3 + s2);
		}

		public final static void setQInsertTable(char statoDomanda, String tabella, String campoKey, String condizioneKey,String parte1,String parte2)
		throws RamExc {

			String s3 = "?"+Variabili.getUtente()+ "I";

			String s2 = tabella + '|' + campoKey + '|' + condizioneKey+'|'+ parte1+'|'+ parte2;
			write(s3 + s2);

		}

		/**
		 * Command R; the row bounds are written as decimal text, so rigaDa 1 and rigaA 50 give
		 * "|1|50|".
		 */
		public final static void setQReadTable(char statoDomanda, String tabella, String condizione, int rigaDa, int rigaA,String sorting, String vettoreAltriCampi)
		throws RamExc {

			String s3 = "?"+Variabili.getUtente()+ "R";

			String s2 = tabella+'|'+condizione+'|'+rigaDa+'|'+rigaA+'|'+sorting+'|'+vettoreAltriCampi;

			write(s3 + s2);

		}


		/**
		 * Command C; unlike the update, insert and read requests, the payload ends with a trailing
		 * pipe.
		 */
		public final static void setQCancRekord(char statoDomanda, String tabella, String condizione, int rigaDa, int rigaA,String vettoreAltriCampi)
		throws RamExc {

			String s3 = "?"+Variabili.getUtente()+ "C";

			String s2 = tabella+'|'+condizione + '|' + rigaDa+'|'+ rigaA+'|'+ vettoreAltriCampi+'|';

			write(s3 + s2);

		}

		/**
		 * Command L with program name, routine and parameters separated by pipes.
		 */
		public final static void setQLanciaProgramma(char statoDomanda, String nomeRPG, String routine, String parametri)
		throws RamExc {

		String s3 = "?"+Variabili.getUtente()+ "L";

		String s2 = nomeRPG+'|'+routine+'|' + parametri;

			write(s3 + s2);

	}

		public final static void setQP(char statoDomanda, String ps002,String party,String tabella,String ps001)
		throws RamExc {

			String s3 = "?"+Variabili.getUtente()+ "P";
			// apici raddoppiati per l'uso come letterali SQL nella condizione
			String ps001Sql = (ps001 == null) ? null : ps001.replace("'", "''");
			String ps002Sql = (ps002 == null) ? null : ps002.replace("'", "''");
			// Command P payload: fixed "004", the table, 1 and 0, then the where condition on
			// ps001 and ps002, then party and both raw values, all pipe-separated with a trailing
			// pipe.
			String s2 = "004"+'|'+ tabella +'|'+'1'+'|'+'0'+'|'+' '+"where "+" "+"ps001 = "+"'"+ ps001Sql+"'"+" and ps002 = "+"'"+ps002Sql+"'"+'|'+ party+'|'+ ps001 +'|'+ ps002+'|';
			write(s3 + s2);
		}

		public final static void setQU(char statoDomanda, String urlGenerato)
		throws RamExc {

			// Command U with the generated URL appended as it is.
			String s2 = "?"+Variabili.getUtente()+ "U";
			write(s2 + urlGenerato);
		}
	private final static void setServerPort(int serverPort) {
		UseTcp.serverPort = serverPort;
	}

	private final static void setServerTCPIPAddress(
		String serverTCPIPAddress) {
		UseTcp.serverTCPIPAddress = serverTCPIPAddress;
	}

	// spezza i dati in righe di al massimo MAXLEN - 1 caratteri, le intermedie marcate con '+'
	private final static void write(String dati)
		throws RamExc {

			// The first character, '?' for every request built here, marks the last line, and
			// earlier lines carry '+', the framing read expects: '?' plus 5000 characters goes out
			// as "+" with 4095 characters, then "?" with the last 905.
			if (out == null) {
				throw new RamExc(Variabili.getShell(), false,'A', "null output stream", "");
			} //end if
			if (dati == null) {
				return;
			} //end if
			if (dati.equals(null)) {
				return;
			} //end if
			String resto = dati.substring(1);
			char ch = dati.charAt(0);
			String s = "";
			// The test is strictly greater, so a remainder of exactly 4095 characters goes out as
			// the final line instead of leaving an empty last line.
			while (resto.length() > MAXLEN - 1) {
				s = "+" + resto.substring(0, MAXLEN - 1);
				resto = resto.substring(MAXLEN - 1);
				writeInternal(s);
			} //end while
			s = ch + resto;
			writeInternal(s);
			// The send time is recorded in Variabili only after every line has been written.
			Variabili.setOraUltimoTcp(System.currentTimeMillis());
	} //end write

	/**
	 * Sends one line with println on the auto-flushing writer, so it leaves at once with its line
	 * terminator; the trace flags decide what is echoed to the console around it.
	 */
	private final static void writeInternal(String data)
		throws RamExc {
		if (getTracciaScritta()) {
			System.out.println("begin tcpip write ...");

		} //end if
		out.println(data);
		if (getTraceTx()) {
			System.out.println("write >" + data + "<");
		} //end if
		if (getTracciaScritta()) {
			System.out.println("end tcpip write ...");
		} //end if

	}
}//end of UseTcp class
