package so.nice.pro.Widget.dlna.device;

import k.b.a.h.n.e_2;
import k.b.a.h.p.j_2;

/**
 * Both constructors discard their arguments, so instances carry no data.
 */
public class DeviceRequest implements DeviceMessage<e_2> {


    public DeviceRequest(e_2 request, j_2 actionId, String actionName) {
    }

    public DeviceRequest(e_2 request) {
    }
}
