package org.fourthline.cling.model.types;

/**
 * Stand-in for Cling's org.fourthline.cling.model.types.ServiceId: a service's id, written as its
 * URN.
 */
public class ServiceId {

    private final String urn;

    public ServiceId(String namespace, String id) {
        this.urn = "urn:" + namespace + ":serviceId:" + id;
    }

    @Override
    public String toString() {
        return urn;
    }
}
