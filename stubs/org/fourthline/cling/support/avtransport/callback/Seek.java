package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling support's org.fourthline.cling.support.avtransport.callback.Seek: the
 * AVTransport Seek action to a relative time ("hh:mm:ss").
 */
public abstract class Seek extends ActionCallback {

    public Seek(Service service, String relativeTimeTarget) {
        super(new ActionInvocation(service, "Seek"));
        actionInvocation.setInput("Target", relativeTimeTarget);
    }
}
