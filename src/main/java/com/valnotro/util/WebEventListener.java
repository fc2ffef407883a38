/*
 * Callbacks for device registration, closing with a status code, and marketplace launches.
 */
package com.valnotro.util;

public interface WebEventListener
{
    public void onDeviceRegistration();
    public void onClose(final int statusCode);
    public void onLaunchedMarketPlace(String identifier);
}
