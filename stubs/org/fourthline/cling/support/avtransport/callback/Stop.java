package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling support's org.fourthline.cling.support.avtransport.callback.Stop: the
 * AVTransport Stop action.
 */
public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        // Unlike Cling, sends no InstanceID input.
        super(new ActionInvocation(service, "Stop"));
    }
}
