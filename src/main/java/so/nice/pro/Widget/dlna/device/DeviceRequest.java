/*
 * Device message built around a Cling action invocation, optionally with its UPnP response and a
 * message text.
 */
package so.nice.pro.Widget.dlna.device;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public class DeviceRequest implements DeviceMessage<ActionInvocation> {


    public DeviceRequest(ActionInvocation request, UpnpResponse response, String message) {
    }

    public DeviceRequest(ActionInvocation request) {
    }
}
