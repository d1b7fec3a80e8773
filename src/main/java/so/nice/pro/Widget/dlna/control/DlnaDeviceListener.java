package so.nice.pro.Widget.dlna.control;

import k.b.a.h.q.c_2;
import k.b.a.h.q.g_2;
import k.b.a.h.q.k_2;
import k.b.a.j.d_2;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.Dlna.service.manager.DlnaManager;
import so.nice.pro.Widget.dlna.device.DeviceItem;
import so.nice.pro.Widget.dlna.device.DeviceList;
import so.nice.pro.Widget.dlna.util.TimeUtils;

/**
 * Registry listener that keeps DeviceList in step with discovered devices and forwards changes to
 * DeviceHandler.
 */
public class DlnaDeviceListener extends k.b.a.j.a_2 {

    private DeviceHandler listener;

    public void setListener(DeviceHandler listener) {
        this.listener = listener;
    }

    @Override
    public void d(d_2 registry, g_2 deviceDetails) {
    }

    @Override
    public void e(d_2 registry, k_2 device) {

    }

    @Override
    public void g(d_2 registry, k_2 device) {
        // A removed device is handled the same way as a failed discovery.
        handleDeviceGone(device);
    }

    @Override
    public void h(d_2 registry, k_2 device) {

        handleDeviceAlive(device);
    }

    /**
     * Reads device.o() while building a message, so a null device would throw here before the
     * removal runs.
     */
    @Override
    public void c(d_2 registry, k_2 device, Exception ex) {
        String mess = "remoteDeviceDiscoveryFailed device: " + device.o();
        handleDeviceGone(device);
    }

    /**
     * When no listener is set, DeviceList is left untouched, so the device stays in the list.
     */
    public void handleDeviceGone(c_2 device) {
        String mess = StringDecoder.decode("NwoYAAAAcjUfACUKCg==");
        if (TimeUtils.isNotNull(listener)) {
            DeviceItem find = DeviceList.getInstance().findByDevice(device);
            // A device that was never added, or was already removed, produces no callback.
            if (find != null) {
                DeviceList.getInstance().remove(find);
                listener.onRemoved(find);
            }
        }

    }

    private void handleDeviceAlive(c_2 device) {
        String mess = StringDecoder.decode("NwoYAAAAYTQWCjc=");
        // Devices whose type differs from DlnaManager.DEVICE_TYPE are ignored and never enter the
        // list.
        if (!device.v().equals(DlnaManager.DEVICE_TYPE)) {
            String mess2 = StringDecoder.decode("NwoYAAAAYTQWCjdPDQgPCUU0Xk8xGhpJDQpUcB8OJwwG");
            return;
        }
        // The device is added only while a listener is set. If the same device is reported alive
        // again, it is added again as a new item.
        if (TimeUtils.isNotNull(listener)) {
            DeviceItem item = new DeviceItem(device);
            DeviceList.getInstance().add(item);
            listener.onAdded(item);
        }

    }
}
