package so.nice.pro.Widget.dlna.util;

import k.b.a.g.b;
import k.b.a.h.q.c_2;
import k.b.a.h.q.n;
import k.b.a.h.u.x;

import so.nice.pro.Widget.Dlna.service.manager.DlnaManager;
import so.nice.pro.Widget.dlna.device.DeviceProvider;
import so.nice.pro.Widget.dlna.device.ServiceProvider;

public class DlnaHelper {

    /**
     * 获取设备的服务
     */
    public static n findDeviceService(x serviceId) {
        // Returns null when no device is selected. The cast assumes the provider wraps a c_2.
        DeviceProvider provider = DlnaManager.getManager().getDeviceProvider();
        if (TimeUtils.isNull(provider)) {
            return null;
        }
        c_2 device = (c_2) provider.get();
        // May return null when the device has no service with this id.
        n localService = device.j(serviceId);
        return localService;
    }

    public static b getDeviceService() {
        ServiceProvider serviceProvider = DlnaManager.getManager().getServiceProvider();
        if (TimeUtils.isNull(serviceProvider)) {
            return null;
        }
        // The cast assumes the provider holds a b.
        return (b) serviceProvider.get();
    }
}
