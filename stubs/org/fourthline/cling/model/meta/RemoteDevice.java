package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice: a device found on the network.
 */
public class RemoteDevice extends Device {

    public RemoteDevice(DeviceType type, String displayString, Service... services) {
        super(type, displayString, services);
    }
}
