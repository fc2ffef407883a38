package unnamed;

import java.io.Serializable;

/**
 * One offer of the offer wall, as a list page gives it: an app to install (type 0) or an offer to
 * finish (type 1); status -1 not taken, 0 ongoing, 1 completed.
 */
public class Offer implements Serializable {

	/**
	 * Fixed, so a serialized Offer still reads back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	public int type;
	public String bonus;
	public String offerKey;
	public String brief;
	public String description;
	public String name;
	public String iconUrl;
	public int status;
	public String currency;
	public int paid;
}
