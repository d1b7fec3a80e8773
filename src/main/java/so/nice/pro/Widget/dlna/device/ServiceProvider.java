/*
 * Gives access to one service object of type T, such as a control point.
 */
package so.nice.pro.Widget.dlna.device;

public interface ServiceProvider<T> {

    public T get();
}
