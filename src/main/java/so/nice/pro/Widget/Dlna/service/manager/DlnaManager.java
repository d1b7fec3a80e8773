package so.nice.pro.Widget.Dlna.service.manager;

import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.types.DeviceType;

import so.nice.pro.Widget.dlna.control.DlnaDeviceListener;
import so.nice.pro.Widget.dlna.device.DeviceProvider;
import so.nice.pro.Widget.dlna.device.ServiceHolder;
import so.nice.pro.Widget.dlna.device.ServiceProvider;

/**
 * Runs the UPnP service for the app: its registry reports renderers to DlnaDeviceListener, which
 * fills DeviceList; DlnaHelper reads the selected device and the control point from here.
 */
public class DlnaManager {

    /**
     * Renderers are UPnP devices of type MediaRenderer, version 1.
     */
    public static final DeviceType DEVICE_TYPE = new DeviceType("schemas-upnp-org", "MediaRenderer", 1);

    private static DlnaManager manager;

    private final DlnaDeviceListener deviceListener = new DlnaDeviceListener();

    private UpnpServiceImpl upnpService;

    private DeviceProvider deviceProvider;

    public static DlnaManager getManager() {
        // Created on first call; there is no locking.
        if (manager == null) {
            manager = new DlnaManager();
        }
        return manager;
    }

    /**
     * Starts the UPnP service on first use, then searches for renderers.
     */
    public void start() {
        // Only the first start builds the service and registers the listener, so later calls
        // search again without adding a second listener.
        if (upnpService == null) {
            upnpService = new UpnpServiceImpl();
            upnpService.getRegistry().addListener(deviceListener);
            // ServiceHolder passes this control point on to getServiceProvider callers.
            ServiceHolder.getInstance().setService(upnpService.getControlPoint());
        }
        upnpService.getControlPoint().search();
    }

    public DlnaDeviceListener getDeviceListener() {
        return deviceListener;
    }

    public DeviceProvider getDeviceProvider() {
        // Null until a device has been set.
        return deviceProvider;
    }

    public void setDeviceProvider(DeviceProvider deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    public ServiceProvider getServiceProvider() {
        return ServiceHolder.getInstance();
    }
}
