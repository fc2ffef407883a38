package unnamed;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The offer screens' texts, by the keys the screens use, from unnamed/offer_strings.properties.
 */
public class OfferStrings {

	/**
	 * Loaded once, on the class's first use; a missing bundle makes that first use fail.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("unnamed.offer_strings");

	/**
	 * @return the text of the key; the key itself when the bundle has no such text
	 */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Showing the key keeps a screen readable when one of its texts is missing.
			return key;
		}
	}
}
