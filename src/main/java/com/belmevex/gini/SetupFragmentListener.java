/*
 * Callbacks that switch the shown fragment by index and report finished setup steps, some with
 * entered values.
 */
package com.belmevex.gini;

interface SetupFragmentListener {
    void showFragment(int index);
    void nameSetupDone(String name);
    void ipSetupDone();
    void serverSetupDone(String server);
    void ssidSetupDone(String ssid, String password);
    void eraseAndReboot();
}
