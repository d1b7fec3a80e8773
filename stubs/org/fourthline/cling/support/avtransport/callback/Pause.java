package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling support's org.fourthline.cling.support.avtransport.callback.Pause: the
 * AVTransport Pause action.
 */
public abstract class Pause extends ActionCallback {

    public Pause(Service service) {
        // Unlike Cling, sends no InstanceID input.
        super(new ActionInvocation(service, "Pause"));
    }
}
