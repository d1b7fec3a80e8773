package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;

/**
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint: search finds the stand-in
 * renderer, and actions run at once on the caller's thread (Cling runs them on a worker thread).
 */
public class ControlPoint {

    private final Registry registry;

    private final RemoteDevice renderer;

    public ControlPoint(Registry registry, RemoteDevice renderer) {
        this.registry = registry;
        this.renderer = renderer;
    }

    /**
     * Listeners hear of the renderer before search returns.
     */
    public void search() {
        registry.addDevice(renderer);
    }

    public void execute(ActionCallback callback) {
        callback.run();
    }
}
