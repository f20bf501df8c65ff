// Stand-in for the hidden-string decoder: it decodes nothing and returns its argument unchanged.
package unnamed;

public class StringDecoder {

	public static String decode(String text) {
		return text;
	}
}
