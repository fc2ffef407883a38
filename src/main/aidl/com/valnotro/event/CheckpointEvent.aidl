package com.valnotro.event;
parcelable CheckpointEvent;
