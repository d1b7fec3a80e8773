package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Stand-in for Cling's org.fourthline.cling.registry.Registry: keeps the devices found and tells
 * its listeners about each new one.
 */
public class Registry {

    private final List<DefaultRegistryListener> listeners = new ArrayList<>();

    private final List<RemoteDevice> devices = new ArrayList<>();

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public void addDevice(RemoteDevice device) {
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        // Unlike Cling, listeners are called synchronously here.
        for (DefaultRegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }
}
