package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;

/**
 * Stand-in for Cling's org.fourthline.cling.model.meta.Device: a device type, a name to show and
 * the device's services.
 */
public class Device {

    private final DeviceType type;

    private final String displayString;

    private final Service[] services;

    public Device(DeviceType type, String displayString, Service... services) {
        this.type = type;
        this.displayString = displayString;
        this.services = services;
    }

    public DeviceType getType() {
        return type;
    }

    /**
     * Returns the string given at construction; Cling builds it from the device's details.
     */
    public String getDisplayString() {
        return displayString;
    }

    public Service findService(ServiceId serviceId) {
        for (Service service : services) {
            if (service.getServiceId().toString().equals(serviceId.toString())) {
                return service;
            }
        }
        return null;
    }
}
