package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.registry.Registry;

/**
 * Stand-in for Cling's org.fourthline.cling.UpnpServiceImpl: no sockets, no multicast. The only
 * device it can find is one stand-in MediaRenderer with an AVTransport service, which its control
 * point's search puts into its registry.
 */
public class UpnpServiceImpl {

    private final Registry registry = new Registry();

    private final ControlPoint controlPoint = new ControlPoint(registry, new RemoteDevice(
            new DeviceType("schemas-upnp-org", "MediaRenderer", 1), "Stand-in MediaRenderer",
            new Service(new ServiceId("upnp-org", "AVTransport"))));

    public Registry getRegistry() {
        return registry;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }
}
