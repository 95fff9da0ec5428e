/*
 * Reports whether the os.name property, lower-cased, starts with windows; a missing property gives
 * false.
 */
package welredex.qanywhere.client.j2se.util;

import java.util.Locale;

public class Platform {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}
}
