-- tabelle del server sostituto (stubs/ztcp/ServerStub.java)
CREATE TABLE UTENTI (PS001 VARCHAR(20) PRIMARY KEY, PS002 VARCHAR(20), UTENTE VARCHAR(10), GRUPPO VARCHAR(10), MAIL VARCHAR(60));
INSERT INTO UTENTI VALUES ('mario', 'segreta', 'U001', 'AMM', 'mario@localhost');
CREATE TABLE CODICI (CODICE VARCHAR(10) PRIMARY KEY, DESCRIZIONE VARCHAR(60));
INSERT INTO CODICI VALUES ('01', 'Cliente'), ('02', 'Fornitore'), ('03', 'Agente'), ('09', 'Da cancellare');
