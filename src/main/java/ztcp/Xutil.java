package ztcp;

// utilita' sulle stringhe
public final class Xutil {

	// campi separati da '|': un '|' finale chiude l'ultimo campo, i campi vuoti restano
	public static String[] fromPipedToArray(String s) {
		if (s == null) {
			return (null);
		} //end if
		if (s.endsWith("|")) {
			s = s.substring(0, s.length() - 1);
		} //end if
		return (s.split("\\|", -1));
	}

	public static int fromStringToInt(String s) {
		try {
			return (Integer.parseInt(s.trim()));
		} //end try
		catch (NumberFormatException e) {
			return (0);
		} //end catch
	}

	public static String fromIntToString(int i) {
		return (String.valueOf(i));
	}

	// riempie fino a lunghezza con il carattere dato, a sinistra ('S') o a destra ('D')
	public static String fillString(String s, int lunghezza, char lato, char riempi) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < lunghezza) {
			if (lato == 'S') {
				sb.insert(0, riempi);
			} else {
				sb.append(riempi);
			} //end if
		} //end while
		return (sb.toString());
	}
}//end of Xutil class
