/*
 * Runs one session with the server: it opens the connection, logs in with args[0] as login and
 * args[1] as password, then sends each kind of question in turn, each setQ call followed by
 * doRead, and prints every answer. At the end it reads the menu file, and the finally block closes
 * the connection even when a RamExc stops the sequence.
 */
package ztcp;

// esempio: la parte del programma chiamante, con login e password come argomenti
public final class Esempio {

	public static void main(String[] args) {
		UseTcp tcp = new UseTcp();
		try {
			tcp.opentcp();
			// Fewer than two arguments throw ArrayIndexOutOfBoundsException here, which the catch
			// does not take, though the finally block still closes the connection.
			UseTcp.setQP('?', args[1], "", "UTENTI", args[0]);
			System.out.println("login, utente: " + UseTcp.doRead("P", null));
			UseTcp.setQReadTable('?', "CODICI", "", 1, 0, "ORDER BY CODICE", "");
			System.out.println("lettura: " + UseTcp.doRead("R", null));
			UseTcp.setQInsertTable('?', "CODICI", "CODICE", "99", "DESCRIZIONE", "Prova");
			System.out.println("inserite: " + UseTcp.doRead("I", null));
			UseTcp.setQUpdateTable('?', "CODICI", "CODICE", "99", "Prova modificata", "");
			System.out.println("modificate: " + UseTcp.doRead("M", null));
			UseTcp.setQCancRekord('?', "CODICI", "WHERE CODICE = '99'", 1, 0, "");
			System.out.println("cancellate: " + UseTcp.doRead("C", null));
			UseTcp.setQLanciaProgramma('?', "PGM001", "STAMPA", "01");
			System.out.println("lancio: " + UseTcp.doRead("L", null));
			UseTcp.setQA('?', "domanda ", "con dati");
			System.out.println("A: " + UseTcp.doRead("R", null));
			UseTcp.setQU('?', "");
			System.out.println("U: " + UseTcp.doRead("R", null));
			System.out.println("menu: " + UseTcp.leggeMenu("menu.txt"));
		} //end try
		catch (RamExc e) {
			System.out.println(e.getMessage());
		} //end catch
		finally {
			tcp.closetcp();
		} //end finally
	}
}//end of Esempio class
