/*
 * Callbacks a GiniBluetoothDevice uses to report connect success, a dropped link or a failed
 * connect.
 */
package com.belmevex.gini;

interface GiniBluetoothDeviceDelegate {
     void vlokDeviceConnected(GiniBluetoothDevice device);
     void vlokDeviceDisconnected(GiniBluetoothDevice device);
     void vlokDeviceConnectFailed(GiniBluetoothDevice device);
}
