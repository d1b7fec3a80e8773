package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice: a device this app would host
 * (the stand-in hosts none).
 */
public class LocalDevice extends Device {

    public LocalDevice(DeviceType type, String displayString, Service... services) {
        super(type, displayString, services);
    }
}
