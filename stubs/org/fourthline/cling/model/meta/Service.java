package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.ServiceId;

/**
 * Stand-in for Cling's org.fourthline.cling.model.meta.Service. In the stand-in it is always the
 * AVTransport service of the stand-in renderer: it records what it is told (the URI, playing or
 * not, the position) and answers the actions sent to it.
 */
public class Service {

    private final ServiceId serviceId;

    private String uri;

    private boolean playing;

    private String relTime = "00:00:00";

    public Service(ServiceId serviceId) {
        this.serviceId = serviceId;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    /**
     * Carries out one action; returns null, or the UPnP error the renderer answers with.
     */
    public String execute(ActionInvocation invocation) {
        String name = invocation.getName();
        if (name.equals("GetPositionInfo")) {
            invocation.setOutput("TrackURI", uri);
            invocation.setOutput("RelTime", relTime);
            return null;
        }
        if (name.equals("SetAVTransportURI")) {
            String target = (String) invocation.getInput("CurrentURI");
            if (target == null || target.isEmpty()) {
                return "716 Resource not found";
            }
            uri = target;
        } else if (uri == null || name.equals("Pause") && !playing) {
            return "701 Transition not available";
        } else if (name.equals("Seek")) {
            relTime = (String) invocation.getInput("Target");
            return null;
        }
        playing = name.equals("Play");
        // A new URI and Stop start from the beginning; Play and Pause keep the position.
        if (!playing && !name.equals("Pause")) {
            relTime = "00:00:00";
        }
        return null;
    }
}
