package com.welrorel.login;

/**
 * Holds one scanned client's IP, hostname, MAC and reachability. The fields have no getters, so
 * nothing here reads them back.
 */
public class ClientScanResult {
    @SuppressWarnings("unused")
    private String ip;
    @SuppressWarnings("unused")
    private String hostname;
    @SuppressWarnings("unused")
    private String mac;
    @SuppressWarnings("unused")
    private boolean isReachable;

    /**
     * Public Constructor
     *
     * @param ipAddr     IP address
     * @param hostname   hostname
     * @param macAddr    MAC address
     * @param isReachable is reachable
     */
    public ClientScanResult(String ipAddr, String hostname, String macAddr,
                            boolean isReachable) {
        super();
        this.ip = ipAddr;
        this.hostname = hostname;
        this.mac = macAddr;
        this.isReachable = isReachable;
    }
}
