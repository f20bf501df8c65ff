// Stand-in for the second hidden-string decoder: it decodes nothing and returns its argument unchanged.
package unnamed;

public class a {

	public static String a(String text) {
		return text;
	}
}
