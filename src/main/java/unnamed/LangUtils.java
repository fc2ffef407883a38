package unnamed;

import java.util.IllegalFormatException;

/**
 * Small language helpers of the offer wall.
 */
public class LangUtils {

	/**
	 * @return the printf-style text filled with the arguments; the text itself when they don't fit
	 */
	public static String format(String format, Object... args) {
		// A null format gives null.
		if (format == null) {
			return null;
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format;
		}
	}
}
