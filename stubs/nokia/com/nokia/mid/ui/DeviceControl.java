/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no package registry
 * serves. There is no vibrator here, so a vibration is only reported on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra " + frequency + " for " + duration + " ms");
    }
}
