package ztcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigTest {

	@Test
	void leggeMenuUnisceLeRighe() throws RamExc {
		assertEquals("Anagrafiche|ANA|Ordini|ORD|Stampe|STA|", UseTcp.leggeMenu("menu.txt"));
	}

	@Test
	void leggeMenuMancante() {
		assertThrows(RamExc.class, () -> UseTcp.leggeMenu("nessuno.txt"));
	}

	@Test
	void opentcpSenzaServer() {
		RamExc e = assertThrows(RamExc.class, () -> new UseTcp().opentcp());
		assertTrue(e.getMessage().contains("Server non attivo"));
	}
}
