/*
 * Marker type for typed device messages passed to DeviceCallback. It declares no methods.
 */
package so.nice.pro.Widget.dlna.device;

public interface DeviceMessage<T> {

}
