/*
 * STAND-IN for the push library's preferences: the tags the device is known by.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushPreferences {

	private Set<String> mTags = new HashSet<String>();

	public void setTags(Set<String> tags) {
		mTags = new HashSet<String>(tags);
	}

	public Set<String> getTags() {
		return new HashSet<String>(mTags);
	}
}
