package com.cyvitix.ble_plugin;

/**
 * A sensor tag's reading, as in InternalTempData, with the tag type that BleUtils sets from the
 * advertisement: "00a8" or "00ac".
 */
public class MTagData extends InternalTempData {
    /**
     * Null until setType is called.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
