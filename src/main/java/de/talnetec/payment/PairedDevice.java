package de.talnetec.payment;

/**
 * A terminal bonded over Bluetooth: its MAC address as id and its Bluetooth name.
 */
public class PairedDevice {
    private final String id;
    private final String name;

    public PairedDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
