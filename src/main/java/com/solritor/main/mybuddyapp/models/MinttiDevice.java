package com.solritor.main.mybuddyapp.models;

/**
 * A Mintti health device found by the robot's scan: its name, MAC address and signal strength.
 */
public class MinttiDevice {

    String name, mac, rssi;

    public MinttiDevice(String name, String mac, String rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return name + "&" + mac + "&" + rssi;
    }
}
