// STAND-IN for the business server, which can't be had here: it answers UseTcp's questions
// from an in-memory H2 database loaded from stubs/tabelle.sql, and runs no server program.
package ztcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerStub {

	private static final String TESTA = "000000"; // stato e 5 caratteri, poi la lettera della risposta

	private final String indirizzo;
	private final ServerSocket server;
	private final Connection db;
	private final Set<String> utenti = ConcurrentHashMap.newKeySet(); // codici dati nelle risposte P

	public ServerStub() throws Exception {
		List<String> cfg = Files.readAllLines(Paths.get(Variabili.getPathConfig() + Variabili.getFilenameConfig()));
		indirizzo = cfg.get(0);
		db = DriverManager.getConnection("jdbc:h2:mem:");
		try (Statement st = db.createStatement()) {
			st.execute("RUNSCRIPT FROM 'stubs/tabelle.sql'");
		}
		utenti.add("");
		server = new ServerSocket(Xutil.fromStringToInt(cfg.get(1)), 50, InetAddress.getByName(indirizzo));
	}

	public static void main(String[] args) throws Exception {
		ServerStub stub = new ServerStub();
		System.out.println("server sostituto in ascolto su " + stub.server.getLocalSocketAddress());
		stub.accetta();
	}

	public void accetta() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> servi(s)).start();
			} //end while
		} catch (IOException e) {
			// server chiuso da ferma()
		}
	}

	public void ferma() throws IOException {
		server.close();
	}

	private void servi(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String domanda;
			while ((domanda = leggi(in)) != null) {
				scrivi(out, rispondi(domanda));
			} //end while
		} catch (IOException e) {
		}
	}

	// righe come UseTcp: '+' in testa continua con la riga dopo, l'ultima porta lo stato
	private static String leggi(BufferedReader in) throws IOException {
		String dati = "", riga;
		while ((riga = in.readLine()) != null) {
			dati += riga.substring(1);
			if (riga.charAt(0) != '+') {
				return riga.charAt(0) + dati;
			} //end if
		} //end while
		return null;
	}

	private static void scrivi(PrintWriter out, String dati) {
		dati = dati.replace('\n', ' ').replace('\r', ' ');
		String resto = dati.substring(1);
		while (resto.length() > UseTcp.MAXLEN - 1) {
			out.println("+" + resto.substring(0, UseTcp.MAXLEN - 1));
			resto = resto.substring(UseTcp.MAXLEN - 1);
		} //end while
		out.println(dati.charAt(0) + resto);
	}

	private String rispondi(String domanda) {
		// '?', il codice utente (il piu' lungo tra quelli dati che e' seguito da una lettera di domanda), la lettera
		String utente = "";
		for (String u : utenti) {
			int i = u.length() + 1;
			if (u.length() >= utente.length() && domanda.startsWith(u, 1) && domanda.length() > i
					&& "PRIMCLAU".indexOf(domanda.charAt(i)) >= 0) {
				utente = u;
			} //end if
		} //end for
		char lettera = domanda.charAt(utente.length() + 1);
		String testo = domanda.substring(utente.length() + 2);
		String[] f = testo.split("\\|", -1);
		try {
			synchronized (db) {
				switch (lettera) {
					case 'P':
						return login(f[1], f[4]);
					case 'R':
						return TESTA + 'R' + leggiRighe(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4]);
					case 'I':
						String[] valori = f[4].split(",");
						try (PreparedStatement ps = db.prepareStatement("INSERT INTO " + f[0] + " (" + f[1] + ", " + f[3]
								+ ") VALUES (?" + ", ?".repeat(valori.length) + ")")) {
							ps.setString(1, f[2]);
							for (int i = 0; i < valori.length; i++) {
								ps.setString(i + 2, valori[i].trim());
							} //end for
							return TESTA + 'I' + ps.executeUpdate();
						}
					case 'M':
						try (PreparedStatement ps = db.prepareStatement("UPDATE " + f[0] + " SET DESCRIZIONE = ? WHERE " + f[1]
								+ " = ?" + (f[4].isBlank() ? "" : " AND " + f[4]))) {
							ps.setString(1, f[3]);
							ps.setString(2, f[2]);
							return TESTA + 'M' + ps.executeUpdate();
						}
					case 'C':
						try (Statement st = db.createStatement()) {
							return TESTA + 'C' + st.executeUpdate("DELETE FROM " + f[0] + " " + f[1]);
						}
					case 'L':
						return TESTA + 'L' + "programma " + f[0] + " routine " + f[1] + " parametri " + f[2];
					case 'A':
						return TESTA + 'R' + testo;
					case 'U':
						return TESTA + 'R' + "http://" + indirizzo + "/" + utente;
					default:
						return errore('A', "00001", "domanda sconosciuta " + lettera);
				} //end switch
			}
		} catch (Exception e) {
			return errore('A', "00020", e.getMessage());
		}
	}

	private String login(String tabella, String condizione) throws Exception {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tabella + " " + condizione)) {
			if (!rs.next()) {
				return errore('B', "00010", "utente o password errati");
			} //end if
			String codice = rs.getString("UTENTE");
			utenti.add(codice);
			return TESTA + 'P' + codice + '|' + DateTimeFormatter.ofPattern("yyyy|MM|dd").format(LocalDate.now()) + '|'
					+ DecimalFormatSymbols.getInstance().getDecimalSeparator() + '|' + rs.getString("GRUPPO") + '|'
					+ rs.getString("MAIL") + '|';
		}
	}

	// righe da rigaDa a rigaA (contate da 1, rigaA 0 fino alla fine), ogni campo seguito da '|'
	private String leggiRighe(String tabella, String condizione, int rigaDa, int rigaA, String sorting) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Statement st = db.createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM " + tabella + " " + condizione + " " + sorting)) {
			int colonne = rs.getMetaData().getColumnCount();
			for (int riga = 1; (rigaA == 0 || riga <= rigaA) && rs.next(); riga++) {
				for (int c = 1; riga >= rigaDa && c <= colonne; c++) {
					sb.append(rs.getString(c)).append('|');
				} //end for
			} //end for
		}
		return sb.toString();
	}

	private static String errore(char livello, String codice, String messaggio) {
		return TESTA + 'E' + livello + codice + messaggio;
	}
}//end of ServerStub class
