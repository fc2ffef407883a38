/*
 * Base fixture for the event tests. Before each test, and after AppTestCase's own set-up, it
 * stores access credentials. It then starts EventService through the shared host, builds a bare
 * activity to act as the game screen and takes the ValnoTro instance bound to that screen.
 */
package com.valnotro.event;

import android.app.Activity;

import org.junit.Before;
import org.robolectric.Robolectric;

import com.valnotro.config.YogiChild;
import com.valnotro.security.SecurityConfig;

import zok.android.numbers.AppTestCase;

/** A registered device (the Smiths' access token), EventService running, and a game screen. */
public abstract class EventTestCase extends AppTestCase {

	/**
	 * The first constructor argument becomes the child id that the server sees, which is why 11
	 * and 12 appear in the session and score assertions.
	 */
	protected static final YogiChild ANNA = new YogiChild(11, 5, null, "Anna", null);
	protected static final YogiChild BEN = new YogiChild(12, 7, null, "Ben", null);

	protected Activity game;
	protected ValnoTro play;

	@Before
	public void setUpPlay() throws Exception {
		SecurityConfig.getInstance(app).setAccessInfo("tok-smith", "sec-smith");
		host.service(EventService.class);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		play = ValnoTro.getInstance(game);
	}
}
