/*
 * Wraps a Cling Device so it can be stored in DeviceList and handed to listeners as a
 * DeviceProvider.
 */
package so.nice.pro.Widget.dlna.device;

import org.fourthline.cling.model.meta.Device;

public class DeviceItem implements DeviceProvider<Device> {

    private Device device;

    public DeviceItem(Device device) {
        this.device = device;
    }

    @Override
    public Device get() {
        return this.device;
    }

    public void setSelected(boolean b) {

    }
}
