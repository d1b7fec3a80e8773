/*
 * Bridges registry events from the Cling UPnP library to the shared DeviceList and an optional
 * DeviceHandler. A remote device that appears is wrapped in a DeviceItem, added to the list and
 * reported, but only when its type equals DlnaManager.DEVICE_TYPE. Removals and failed discoveries
 * look up the matching item, drop it from the list and report it. Local-device and discovery-start
 * events are ignored. The handler comes from setListener, and each notification is skipped while
 * it is null.
 */
package so.nice.pro.Widget.dlna.control;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.Dlna.service.manager.DlnaManager;
import so.nice.pro.Widget.dlna.device.DeviceItem;
import so.nice.pro.Widget.dlna.device.DeviceList;
import so.nice.pro.Widget.dlna.util.TimeUtils;

public class DlnaDeviceListener extends DefaultRegistryListener {

    /**
     * May stay null, and every notification checks it first, so events still update DeviceList
     * when no handler is set.
     */
    private DeviceHandler listener;

    public void setListener(DeviceHandler listener) {
        this.listener = listener;
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice deviceDetails) {
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {

    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        // Removal and failed discovery share the same cleanup path.
        handleDeviceGone(device);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {

        handleDeviceAlive(device);
    }

    /**
     * Reads device.getDisplayString() while building a message, so a null device would throw here
     * before the removal runs.
     */
    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        String mess = "remoteDeviceDiscoveryFailed device: " + device.getDisplayString();
        handleDeviceGone(device);
    }

    /**
     * A device that was never added, or was already removed, finds no item, so nothing changes and
     * nothing is reported.
     */
    public void handleDeviceGone(Device device) {
        String mess = StringDecoder.decode("NwoYAAAAcjUfACUKCg==");
        // Matching compares each stored item's wrapped device with Device.equals and takes the
        // first hit.
        DeviceItem item = DeviceList.getInstance().findByDevice(device);
        if (item != null) {
            DeviceList.getInstance().remove(item);
            if (TimeUtils.isNotNull(listener)) {
                listener.onRemoved(item);
            }
        }

    }

    private void handleDeviceAlive(Device device) {
        String mess = StringDecoder.decode("NwoYAAAAYTQWCjc=");
        // Any other device type returns here with no list change and no callback.
        if (!device.getType().equals(DlnaManager.DEVICE_TYPE)) {
            String mess2 = StringDecoder.decode("NwoYAAAAYTQWCjdPDQgPCUU0Xk8xGhpJDQpUcB8OJwwG");
            return;
        }
        // If the same device is reported alive again, it is added again as a new item.
        DeviceItem item = new DeviceItem(device);
        DeviceList.getInstance().add(item);
        if (TimeUtils.isNotNull(listener)) {
            listener.onAdded(item);
        }

    }
}
