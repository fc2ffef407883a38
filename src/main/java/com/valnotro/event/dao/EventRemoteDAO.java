/*
 * Declares operations that take a general event, a checkpoint event or a purchase event and return
 * a String, a Reward or an int respectively, plus close. Each send operation can fail with
 * application, communication, server-error, system or authorization exceptions, so callers must
 * handle all five.
 */
package com.valnotro.event.dao;

import com.valnotro.event.CheckpointEvent;
import com.valnotro.event.Event;
import com.valnotro.event.PurchaseVideoEvent;
import com.valnotro.event.Reward;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.SystemException;

public interface EventRemoteDAO {

    public String sendEvent(Event evt) throws SystemException,
            ApplicationException, CommunicationException,
            ServerErrorException, AuthorizationException;

    public Reward sendCheckPointEvent(CheckpointEvent evt)
            throws ApplicationException, CommunicationException,
            ServerErrorException, SystemException, AuthorizationException;

    public int sendPurchaseEvent(PurchaseVideoEvent evt)
            throws ApplicationException, CommunicationException,
            ServerErrorException, SystemException, AuthorizationException;

    public void close();

}
