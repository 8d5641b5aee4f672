// Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The backlight
// is hardware: this keeps the level asked for each light and logs the call.
package com.nokia.mid.ui;

public class DeviceControl {
    /** The level last set for lights 0 to 3 (0 off, up to 100). */
    public static int[] lightLevels = new int[4];

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lightLevels[num] = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
