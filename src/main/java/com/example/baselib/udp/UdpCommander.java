/*
 * Singleton that holds one UDP socket aimed at port 20000 on the .1 address of the phone's Wi-Fi
 * network. connect replaces any earlier socket, disconnect closes it, and both methods synchronize
 * on the instance.
 */
package com.example.baselib.udp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.example.baselib.state.GlobalState;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 设备命令通道
 */
public class UdpCommander {

    private static final UdpCommander instance = new UdpCommander();
    private DatagramSocket socket;

    public static UdpCommander getInstance() {
        return instance;
    }

    /**
     * 连接设备：手机WiFi网段的.1地址，端口20000
     */
    public synchronized void connect() throws Exception {
        WifiManager wifiManager = (WifiManager) GlobalState.applicationContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        String deviceIp = (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + ".1";
        // The old socket is closed first, so repeated connects do not leave two sockets open.
        disconnect();
        socket = new DatagramSocket();
        // A UDP connect sends nothing; it only fixes the peer address for later sends and filters
        // what can be received.
        socket.connect(InetAddress.getByName(deviceIp), 20000);
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
