package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling support's org.fourthline.cling.support.avtransport.callback.Play: the
 * AVTransport Play action.
 */
public abstract class Play extends ActionCallback {

    public Play(Service service) {
        // Unlike Cling, sends no InstanceID or Speed.
        super(new ActionInvocation(service, "Play"));
    }
}
