/*
 * Process-wide holder for the Cling ControlPoint, exposed through ServiceProvider. The private
 * constructor leaves creation to getInstance, which builds the instance on its first call. get
 * returns null until setService supplies a control point.
 */
package so.nice.pro.Widget.dlna.device;

import org.fourthline.cling.controlpoint.ControlPoint;

public class ServiceHolder implements ServiceProvider<ControlPoint> {

    private static ServiceHolder instance;
    private ControlPoint service;

    public static ServiceHolder getInstance() {
        if (instance == null) {
            instance = new ServiceHolder();
        }
        return instance;
    }

    private ServiceHolder() {
    }

    @Override
    public ControlPoint get() {
        return this.service;
    }

    public void setService(ControlPoint service) {
        this.service = service;
    }
}
