package welredex.qanywhere.client.j2se.res;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The library's string table: the texts of strings.properties, looked up by key.
 */
public class ResMan {

	private static final ResourceBundle _strings = 
		ResourceBundle.getBundle("welredex.qanywhere.client.j2se.res.strings");

	/**
	 * @return the text for the key, or the key itself if the table lacks it.
	 */
	public static String getString(String key) {
		try {
			return _strings.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * @return the text for the key with {0} replaced by arg.
	 */
	public static String getString(String key, String arg) {
		return MessageFormat.format(getString(key), arg);
	}
}
