package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * What a list tab has loaded so far: the last page (-1 before the first), the page count, the
 * currency and the offers of all loaded pages.
 */
public class OfferPage {

	public int type;
	public int page = -1;
	/**
	 * Stays 0 until the first page is loaded.
	 */
	public int totalPages;
	public String currency;
	public List<Offer> offers = new ArrayList<Offer>();
}
