/*
 * Holds string codes for licence and sub-licence kinds in nested constant classes; the private
 * constructor stops instantiation.
 */
package app.outlink.gol;

public class Consts {

	private Consts() { }

	public static class Licenza {
		public final static String SERVICE = "PRM";
		public final static String SERVICE_BANCO = "NTB";
		public final static String STUDIO = "IPL";
	}

	public static class SottoLicenza {
		public final static String MANUTENZIONE = "MAN";
		public final static String IMPIANTI = "IMP";
	}
}
