package com.valnotro.event;

import com.valnotro.event.Achievement;
import com.valnotro.event.CheckpointEvent;

/** Binder interface of EventService: registers a checkpoint and hands back the child's achievement. */
interface IREventService {
    Achievement registerEvent(in CheckpointEvent event);
}
