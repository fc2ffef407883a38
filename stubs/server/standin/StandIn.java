/*
 * STAND-IN setup: starts the stand-in server (StandInServer) and points the app's settings at it,
 * as the start command and the tests do before the SDK loads: the SDK's own settings file
 * (yogisdk.properties in its storage folder) and the feed and offer API URLs.
 */
package standin;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StandIn {

	/** The maker's notification feed URL setting (zok.android.numbers.Config.STORE). */
	public static final String FEED_URL_PROPERTY = "zok.numbers.store.notificationUrl";
	/** The offer wall API URL setting (unnamed.RequestUtils). */
	public static final String OFFERS_URL_PROPERTY = "unnamed.offers.apiUrl";

	public static StandInServer setUp() throws IOException {
		StandInServer server = StandInServer.start(new File("stubs/data"));
		File sdkFolder = new File(Environment.getExternalStorageDirectory(), "Valnotro");
		sdkFolder.mkdirs();
		String settings = "log.level=debug\n"
				+ "ws.server.url=" + server.getUrl() + "\n"
				+ "parent.server.url=" + server.getUrl() + "\n"
				+ "yogiworld.server.url=" + server.getUrl() + "\n";
		try (OutputStream out = new FileOutputStream(new File(sdkFolder, "yogisdk.properties"))) {
			out.write(settings.getBytes(StandardCharsets.UTF_8));
		}
		System.setProperty(FEED_URL_PROPERTY, server.getUrl() + "/feed/notification.json");
		System.setProperty(OFFERS_URL_PROPERTY, server.getUrl() + "/offers");
		return server;
	}
}
