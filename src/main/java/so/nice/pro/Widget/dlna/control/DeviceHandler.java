/*
 * Receives notice when a device provider is added or removed.
 */
package so.nice.pro.Widget.dlna.control;

import so.nice.pro.Widget.dlna.device.DeviceProvider;

public interface DeviceHandler {

    public void onRemoved(DeviceProvider device);

    public void onAdded(DeviceProvider device);
}
