/*
 * Listener for device-added and device-removed events, each carrying a typed device message.
 */
package so.nice.pro.Widget.dlna.callback;

import so.nice.pro.Widget.dlna.device.DeviceMessage;

public interface DeviceCallback<T> {

    public void onDeviceAdded(DeviceMessage<T> message);

    public void onDeviceRemoved(DeviceMessage<T> message);
}
