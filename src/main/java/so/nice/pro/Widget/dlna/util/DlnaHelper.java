package so.nice.pro.Widget.dlna.util;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;

import so.nice.pro.Widget.Dlna.service.manager.DlnaManager;
import so.nice.pro.Widget.dlna.device.DeviceProvider;
import so.nice.pro.Widget.dlna.device.ServiceProvider;

public class DlnaHelper {

    /**
     * 获取设备的服务
     */
    public static Service findDeviceService(ServiceId serviceId) {
        // Returns null when no device is selected or the provider has none. The cast assumes the
        // provider wraps a Device.
        DeviceProvider provider = DlnaManager.getManager().getDeviceProvider();
        if (TimeUtils.isNull(provider)) {
            return null;
        }
        Device device = (Device) provider.get();
        if (TimeUtils.isNull(device)) {
            return null;
        }
        // May return null when the device has no service with this id.
        return device.findService(serviceId);
    }

    public static ControlPoint getControlPoint() {
        ServiceProvider serviceProvider = DlnaManager.getManager().getServiceProvider();
        if (TimeUtils.isNull(serviceProvider)) {
            return null;
        }
        // The cast assumes the provider holds a ControlPoint.
        return (ControlPoint) serviceProvider.get();
    }
}
