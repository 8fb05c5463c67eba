/*
 * Starts one ServerStub for the whole class and closes its socket at the end, while each test gets
 * a connection opened before it and closed after it. Each test sets a question with a setQ call,
 * reads it with doRead, and checks the returned text or the RamExc raised. The stub's in-memory
 * tables live for the whole class, so changes to CODICI persist, but no assertion rests on another
 * test's change.
 */
package ztcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// ogni lavoro di UseTcp contro il server sostituto di stubs/, avviato sulla porta del file di configurazione
class ServerTest {

	private static ServerStub stub;
	private final UseTcp tcp = new UseTcp();

	@BeforeAll
	static void avvia() throws Exception {
		stub = new ServerStub();
		// accetta loops on accept until ferma closes the socket, so it needs its own thread for
		// avvia to return.
		new Thread(stub::accetta).start();
	}

	@AfterAll
	static void ferma() throws Exception {
		stub.ferma();
	}

	@BeforeEach
	void apri() throws RamExc {
		tcp.opentcp();
	}

	@AfterEach
	void chiudi() {
		tcp.closetcp();
	}

	private static void login(String password) throws RamExc {
		UseTcp.setQP('?', password, "", "UTENTI", "mario");
		assertEquals("U001", UseTcp.doRead("P", null));
	}

	@Test
	void chiudeERiapre() throws RamExc {
		tcp.closetcp();
		// With the connection closed, even setQA throws RamExc; reopening makes the next exchange
		// work.
		assertThrows(RamExc.class, () -> UseTcp.setQA('?', "prima", ""));
		tcp.opentcp();
		UseTcp.setQA('?', "dopo", "");
		assertEquals("dopo", UseTcp.doRead("R", null));
	}

	@Test
	void loginEPasswordErrata() throws RamExc {
		login("segreta");
		assertEquals("U001", Variabili.getUtente());
		// The stub dates its login answer with today's date, so the year is compared with the
		// current one.
		assertEquals(String.valueOf(LocalDate.now().getYear()), UseTcp.getAnno());
		RamExc e = assertThrows(RamExc.class, () -> login("sbagliata"));
		assertTrue(e.getMessage().contains("00010"));
	}

	@Test
	void leggeUnIntervalloDiRighe() throws RamExc {
		// rigaDa 2 and rigaA 3 over rows ordered by CODICE keep only the second and third, 02 and
		// 03, each field followed by '|'.
		UseTcp.setQReadTable('?', "CODICI", "WHERE CODICE < '09'", 2, 3, "ORDER BY CODICE", "");
		assertEquals("02|Fornitore|03|Agente|", UseTcp.doRead("R", null));
	}

	@Test
	void inserisceEChiaveDoppia() throws RamExc {
		UseTcp.setQInsertTable('?', "CODICI", "CODICE", "50", "DESCRIZIONE", "Nuovo");
		assertEquals("1", UseTcp.doRead("I", null));
		UseTcp.setQInsertTable('?', "CODICI", "CODICE", "50", "DESCRIZIONE", "Doppio");
		assertThrows(RamExc.class, () -> UseTcp.doRead("I", null));
	}

	@Test
	void modifica() throws RamExc {
		UseTcp.setQUpdateTable('?', "CODICI", "CODICE", "01", "Cliente modificato", "");
		assertEquals("1", UseTcp.doRead("M", null));
		UseTcp.setQReadTable('?', "CODICI", "WHERE CODICE = '01'", 1, 0, "", "");
		assertEquals("01|Cliente modificato|", UseTcp.doRead("R", null));
	}

	@Test
	void cancella() throws RamExc {
		UseTcp.setQCancRekord('?', "CODICI", "WHERE CODICE = '09'", 1, 0, "");
		assertEquals("1", UseTcp.doRead("C", null));
	}

	@Test
	void lanciaProgramma() throws RamExc {
		UseTcp.setQLanciaProgramma('?', "PGM001", "STAMPA", "01");
		assertEquals("programma PGM001 routine STAMPA parametri 01", UseTcp.doRead("L", null));
	}

	@Test
	void domandeAEU() throws RamExc {
		login("segreta");
		UseTcp.setQA('?', "domanda", "dati");
		assertEquals("domandadati", UseTcp.doRead("R", null));
		UseTcp.setQU('?', "");
		// The U answer ends with the logged-in user code, so it needs the login above.
		assertEquals("http://localhost/U001", UseTcp.doRead("R", null));
	}

	@Test
	void domandaPiuLungaDiMaxlen() throws RamExc {
		String lunga = "x".repeat(2 * UseTcp.MAXLEN + 5);
		UseTcp.setQA('?', lunga, "fine");
		assertEquals(lunga + "fine", UseTcp.doRead("R", null));
	}

	@Test
	void rispostaNonAttesa() throws RamExc {
		UseTcp.setQReadTable('?', "CODICI", "", 1, 0, "", "");
		RamExc e = assertThrows(RamExc.class, () -> UseTcp.doRead("I", null));
		assertTrue(e.getMessage().contains("Errore di sincronia con il server"));
	}
}
