// Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's speaker is
// hardware: this keeps the tone data and counts and logs each play.
package com.nokia.mid.sound;

public class Sound {
    /** How many times play was called, over all sounds. */
    public static int playCount;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * No tone sounds here, unlike the Nokia class, which plays the data on the phone; only the
     * count and a log line result.
     */
    public void play(int loop) {
        playCount++;
        System.out.println("Sound.play(" + loop + "): " + data.length + " bytes");
    }
}
