package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

/**
 * Stand-in for Cling support's org.fourthline.cling.support.avtransport.callback.GetPositionInfo:
 * asks the renderer where it is and hands the answer to received.
 */
public abstract class GetPositionInfo extends ActionCallback {

    public GetPositionInfo(Service service) {
        super(new ActionInvocation(service, "GetPositionInfo"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Reads just TrackURI and RelTime; Cling fills PositionInfo from all the action's outputs.
        received(invocation, new PositionInfo((String) invocation.getOutput("TrackURI"),
                (String) invocation.getOutput("RelTime")));
    }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
