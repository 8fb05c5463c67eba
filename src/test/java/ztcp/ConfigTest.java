/*
 * Checks UseTcp without the test server running: leggeMenu joins the lines of menu.txt with a '|'
 * after each, a missing menu file raises RamExc, and opentcp raises RamExc when nothing listens or
 * its configuration is missing or incomplete.
 */
package ztcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void opentcpConfigMancanteOIncompleta(@TempDir Path dir) throws Exception {
		UseTcp tcp = new UseTcp();
		// With no URLs and no parent this loader finds no resource at all, so opentcp cannot read
		// config/tcp.cfg.
		tcp.cl = new URLClassLoader(new URL[0], null);
		RamExc e = assertThrows(RamExc.class, tcp::opentcp);
		assertTrue(e.getMessage().contains("configurazione"));
		Files.createDirectories(dir.resolve("config"));
		// Only address and port are written, and opentcp still rejects this as an incomplete
		// configuration.
		Files.writeString(dir.resolve("config/tcp.cfg"), "localhost\n9470\n");
		tcp.cl = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null);
		e = assertThrows(RamExc.class, tcp::opentcp);
		assertTrue(e.getMessage().contains("configurazione"));
	}
}
