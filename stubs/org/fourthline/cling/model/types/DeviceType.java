package org.fourthline.cling.model.types;

/**
 * Stand-in for Cling's org.fourthline.cling.model.types.DeviceType: equal when namespace, type and
 * version are.
 */
public class DeviceType {

    private final String urn;

    public DeviceType(String namespace, String type, int version) {
        this.urn = "urn:" + namespace + ":device:" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceType && urn.equals(o.toString());
    }

    @Override
    public int hashCode() {
        return urn.hashCode();
    }

    @Override
    public String toString() {
        return urn;
    }
}
