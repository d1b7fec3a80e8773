package so.nice.pro.Widget.dlna.device;

import k.b.a.g.b;

public class ServiceHolder implements ServiceProvider<b> {

    /**
     * Lazily created on first getInstance call; the creation is not synchronized.
     */
    private static ServiceHolder instance;
    /**
     * Stays null until setService is called, so get can return null.
     */
    private b service;

    public static ServiceHolder getInstance() {
        if (instance == null) {
            instance = new ServiceHolder();
        }
        return instance;
    }

    private ServiceHolder() {
    }

    @Override
    public b get() {
        return this.service;
    }

    public void setService(b service) {
        this.service = service;
    }
}
