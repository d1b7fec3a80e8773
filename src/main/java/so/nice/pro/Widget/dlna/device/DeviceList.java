/*
 * Process-wide list of discovered DLNA devices, reached through a lazily created instance. The
 * registry listener adds and removes items, and lookups find an item by comparing wrapped devices
 * with equals. After clear the collection is null: add recreates it, while findByDevice and remove
 * check for null first.
 */
package so.nice.pro.Widget.dlna.device;

import java.util.ArrayList;
import java.util.Collection;

import org.fourthline.cling.model.meta.Device;

import so.nice.pro.Widget.dlna.util.TimeUtils;

public class DeviceList {

    private Collection<DeviceItem> items = new ArrayList<>();

    private static DeviceList instance;

    public static DeviceList getInstance() {
        if (TimeUtils.isNull(instance)) {
            instance = new DeviceList();
        }
        return instance;
    }

    public void add(DeviceItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    /**
     * Also drops the shared instance, so the next getInstance call builds a fresh list. A
     * reference kept from before holds a null collection until add recreates it.
     */
    public void clear() {
        this.items = null;
        instance = null;
    }

    public DeviceItem findByDevice(Device device) {
        if (items == null) {
            return null;
        }
        for (DeviceItem item : items) {
            Device d = item.get();
            if (d != null && d.equals(device)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the live collection, or null after clear, so callers must check it.
     */
    public Collection<DeviceItem> getItems() {
        return items;
    }

    public void remove(DeviceItem item) {
        if (this.items == null) {
            return;
        }
        this.items.remove(item);
    }

    public void setItems(Collection<DeviceItem> items) {
        this.items = items;
    }
}
