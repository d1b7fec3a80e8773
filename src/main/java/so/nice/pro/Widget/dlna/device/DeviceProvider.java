/*
 * Gives access to one wrapped device object of type T.
 */
package so.nice.pro.Widget.dlna.device;

public interface DeviceProvider<T> {

    public T get();
}
