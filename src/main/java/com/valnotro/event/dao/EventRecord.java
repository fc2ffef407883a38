/*
 * Holds one event together with its retry state: how many attempts have been made and the
 * timestamp after which another may start. Both start at 0, and no setter checks its input.
 */
package com.valnotro.event.dao;

import com.valnotro.event.Event;

public class EventRecord {

    private int mTryCount = 0; // number of attempts, 0 on first try
    private long mRetryAfter = 0; // timestamp after which we can retry
    private Event mEvent;

    public void setTryCount(int tryCount) {
        mTryCount = tryCount;
    }

    public int getTryCount()  {
        return mTryCount;
    }

    public void setRetryAfter(long retryAfter) {
        mRetryAfter = retryAfter;
    }

    public long getRetryAfter() {
        return mRetryAfter;
    }

    public void setEvent(Event evt) {
        mEvent = evt;
    }

    public Event getEvent() {
        return mEvent;
    }

}
