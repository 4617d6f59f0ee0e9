package com.belmevex.gini;

/**
 * The wizard's name screen: the same screen as DeviceNameSettings, which hands the name to
 * nameSetupDone; SetupActivity tells the two apart by type when the back stack changes.
 */
public class InitialSetupName extends DeviceNameSettings {
}
