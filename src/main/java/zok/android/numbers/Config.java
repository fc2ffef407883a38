package zok.android.numbers;

/**
 * Settings of the app's builds. The notification feed's URL of a build is the system property
 * "zok.numbers.<build>.notificationUrl" when a run sets it, else the build's own feed.
 */
public enum Config {

	STORE("https://feed.soltelix.example/numbers/notification.json");

	private final String mNotificationUrl;

	private Config(String notificationUrl) {
		mNotificationUrl = notificationUrl;
	}

	public String getNotificationUrl() {
		// E.g. STORE reads "zok.numbers.store.notificationUrl"; toLowerCase uses the default
		// locale.
		return System.getProperty("zok.numbers." + name().toLowerCase() + ".notificationUrl", mNotificationUrl);
	}
}
