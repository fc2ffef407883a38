/*
 * Round-trips events, a reward and an achievement through an Android Parcel and compares the
 * copies field by field or through toString. The helper also checks that each creator reads
 * exactly as many bytes as writeToParcel wrote. A field that is written but not read, or read
 * twice, therefore fails even when the visible values match.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events, rewards and achievements cross processes in intents and binder calls as parcels. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	/**
	 * Writes the value, rewinds, reads it back through the creator, and checks that every byte was
	 * consumed.
	 */
	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// After writing, the position sits at the end, and createFromParcel reads from the current
		// position, so the parcel must be rewound to 0 first.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		// A data position equal to the data size means that reading consumed exactly the bytes
		// that were written.
		assertEquals("all read", parcel.dataSize(), parcel.dataPosition());
		parcel.recycle();
		return copy;
	}

	@Test
	public void eventsKeepTheirFieldsAcrossAParcel() {
		SessionEvent session = new SessionEvent();
		session.setId("7");
		session.setUserId("device-1");
		session.setChildId("11");
		session.setPackageName("zok.android.numbers");
		session.setApplicationName("Numbers");
		session.setStartDate(new Date(1000));
		session.setDuration(4200);
		SessionEvent copy = roundTrip(session, SessionEvent.CREATOR);
		// The unset end date must come back null rather than as some date.
		assertEquals(session.toString(), copy.toString());
		assertNull(copy.getEndDate());
		assertEquals(4200, copy.getDuration());

		CheckpointEvent checkpoint = new CheckpointEvent();
		checkpoint.setChildId("12");
		checkpoint.setEndDate(new Date(2000));
		checkpoint.setCurrentLevel(3);
		checkpoint.setSuccessRate(100);
		assertEquals(checkpoint.toString(), roundTrip(checkpoint, CheckpointEvent.CREATOR).toString());

		RewardReceivedEvent received = new RewardReceivedEvent();
		received.setChildId("11");
		received.setRewardId("r-11-1");
		received.setId("ev-5");
		received.setRewardValue("gold star");
		received.setSkill("counting");
		RewardReceivedEvent receivedCopy = roundTrip(received, RewardReceivedEvent.CREATOR);
		assertEquals("11", receivedCopy.getChildId());
		assertEquals("gold star", receivedCopy.getRewardValue());
		assertEquals("ev-5", receivedCopy.getId());
		// No expiration was set, so it comes back as 0 and is printed after the skill at the end
		// of toString.
		assertTrue(receivedCopy.toString().endsWith(";skill=counting;expiration=0"));
	}

	@Test
	public void achievementCarriesItsRewardAndItsExpiration() {
		Reward reward = new Reward();
		reward.setId("r-11-1");
		reward.setAudioUrl("");
		reward.setLongevity(600);
		// Expiration is an absolute time in epoch ms; here it is 600000 ms ahead, so the reward is
		// not expired, and setting it 1 ms in the past makes hasExpired true.
		reward.setExpiration(new Date().getTime() + 600000);
		Achievement achievement = new Achievement();
		achievement.setReward(reward);

		Reward copy = roundTrip(achievement, Achievement.CREATOR).getReward();
		assertEquals("r-11-1", copy.getId());
		assertEquals(600, copy.getLongevity());
		assertFalse(copy.hasExpired());
		copy.setExpiration(new Date().getTime() - 1);
		assertTrue(copy.hasExpired());
		// An achievement without a reward must survive the trip and come back with a null reward.
		assertNull(roundTrip(new Achievement(), Achievement.CREATOR).getReward());
	}
}
