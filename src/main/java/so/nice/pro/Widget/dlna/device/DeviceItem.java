package so.nice.pro.Widget.dlna.device;

import k.b.a.h.q.c_2;

/**
 * Wraps one device so it can be passed around as a DeviceProvider.
 */
public class DeviceItem implements DeviceProvider<c_2> {

    private c_2 device;

    public DeviceItem(c_2 device) {
        this.device = device;
    }

    @Override
    public c_2 get() {
        return this.device;
    }

    /**
     * Currently has no effect; selection state is not stored.
     */
    public void setSelected(boolean b) {

    }
}
