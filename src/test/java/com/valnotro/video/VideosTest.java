package com.valnotro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import com.valnotro.commerce.PurchaseManager;
import com.valnotro.config.YogiConfig;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityConfig;
import com.valnotro.util.ImageCacheManager;

import zok.android.numbers.AppTestCase;

public class VideosTest extends AppTestCase {

	@Before
	public void registeredDeviceWithItsConfig() throws Exception {
		SecurityConfig.getInstance(app).setAccessInfo("tok-smith", "sec-smith");
		YogiConfig.getInstance(app).refreshConfig();
	}

	private static String names(List<VideoChannel> channels) {
		StringBuilder sb = new StringBuilder();
		for (VideoChannel c : channels) {
			sb.append(c.getName()).append(":");
			for (YogiVideo v : c.getVideos()) {
				sb.append(" ").append(v.getId());
			}
			sb.append(";");
		}
		return sb.toString();
	}

	private File imageCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Valnotro/images");
	}

	@Test
	public void channelsAndPermissionsAreLoadedCachedAndRefreshed() throws Exception {
		VideoConfigManager videos = VideoConfigManager.getInstance(app);
		VideoChannelConfig config = videos.getVideoChannelConfig(app);
		assertEquals("Counting: v1 v2;Shapes: s1;", names(config.getChannels()));
		assertEquals(server.getUrl() + "/videos/v2_sd.mp4", config.getChannel("Counting").getVideos().get(1).getLowResStreamUrl());
		assertEquals("11,12", server.received("getvideos").get(0).get("children"));
		assertEquals(2, imageCacheFolder().list().length);

		assertEquals(2, config.getPermittedVideosIndex("11", "Counting"));
		assertEquals(1, config.getPermittedVideosIndex("11", "Shapes"));
		assertEquals(0, config.getPermittedVideosIndex("12", "Shapes"));
		List<ChannelPermission> ben = config.getChannelPermissionsForChild("12");
		assertEquals(1, ben.size());
		assertEquals("Counting", ben.get(0).getChannel().getName());
		assertEquals(Integer.valueOf(1), ben.get(0).getPermittedVideoIndex());

		assertSame(config, videos.getVideoChannelConfig(app));
		assertEquals(1, server.received("getvideos").size());
		// four hours later the cache has expired: the unchanged config is kept
		Field cachedSince = VideoConfigManager.class.getDeclaredField("cachedSince");
		cachedSince.setAccessible(true);
		cachedSince.setLong(videos, 0);
		assertSame(config, videos.getVideoChannelConfig(app));
		assertEquals("304", server.received("getvideos").get(1).get("status"));

		videos.clearCachedVideoChannelConfig();
		VideoChannelConfig reloaded = videos.getVideoChannelConfig(app);
		assertTrue(reloaded != config);
		assertEquals("200", server.received("getvideos").get(2).get("status"));
	}

	@Test
	public void refusedAccessTokenIsAnAuthorizationError() throws Exception {
		SecurityConfig.getInstance(app).setAccessInfo("tok-stolen", "sec-stolen");
		try {
			VideoConfigManager.getInstance(app).getVideoChannelConfig(app);
			fail("the refused token must not load videos");
		} catch (AuthorizationException expected) {
		}
	}

	@Test
	public void withoutAnSdCardImagesAreCachedInTheAppsOwnFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNotNull(ImageCacheManager.getInstance(app).getImage(server.getUrl() + "/images/thumb_hd.png"));
		assertEquals(1, new File(app.getDir("Valnotro", 0), "images").list().length);
	}

	@Test
	public void imagesComeFromMemoryThenDiskWhileFreshThenTheNetwork() throws Exception {
		String url = server.getUrl() + "/images/thumb_hd.png";
		int fetched = server.received("images").size();
		Bitmap first = ImageCacheManager.getInstance(app).getImage(url);
		assertEquals(160, first.getWidth());
		assertSame(first, ImageCacheManager.getInstance(app).getImage(url));
		assertEquals(fetched + 1, server.received("images").size());

		// a new process: from the disk cache
		setStatic("com.valnotro.util.ImageCacheManager", "instance", null);
		assertEquals(160, ImageCacheManager.getInstance(app).getImage(url).getWidth());
		assertEquals(fetched + 1, server.received("images").size());

		// 13 hours later the disk copy is stale
		setStatic("com.valnotro.util.ImageCacheManager", "instance", null);
		File[] cached = imageCacheFolder().listFiles();
		assertEquals(1, cached.length);
		cached[0].setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);
		assertNotNull(ImageCacheManager.getInstance(app).getImage(url));
		assertEquals(fetched + 2, server.received("images").size());

		try {
			ImageCacheManager.getInstance(app).getImage(server.getUrl() + "/feed/notification.json");
			fail("a JSON answer is no image");
		} catch (SystemException expected) {
		}
	}

	@Test
	public void purchasesTakeTheCostFromTheChildsCoinsUntilTooFewAreLeft() throws Exception {
		PurchaseManager shop = PurchaseManager.getInstance(app);
		assertEquals(7, shop.purchaseVideo("yt-123", 2, "Counting", "11"));
		Map<String, String> purchase = server.received("child_purchased_video").get(0);
		assertEquals("5", purchase.get("cost"));
		assertEquals("Counting", purchase.get("channel_id"));
		assertEquals("2", purchase.get("channel_index"));
		assertEquals("yt-123", purchase.get("video_ext_id"));
		assertEquals("11", purchase.get("child_id"));
		assertEquals(2, shop.purchaseVideo("yt-456", 3, "Counting", "11"));

		try {
			shop.purchaseVideo("yt-789", 4, "Counting", "11");
			fail("two coins don't buy a video");
		} catch (ServerErrorException refused) {
			assertEquals(5, refused.getErrorCode());
		}
		assertEquals(2, server.received("child_purchased_video").size());
	}
}
