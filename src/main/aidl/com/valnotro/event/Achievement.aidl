package com.valnotro.event;
parcelable Achievement;
