/*
 * Stand-in for Nokia's sound class of this name: the phone's speaker, which no registry serves.
 * Nothing is heard. It keeps its gain, and reports SOUND_PLAYING from play() until the tune's
 * time is up, taken as 25 ms for each byte of tone data and each loop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private final int length;
    private int gain;
    private long endTime;

    public Sound(byte[] data, int type) {
        this.length = data.length;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.endTime = System.currentTimeMillis() + 25L * this.length * loops;
    }

    public int getState() {
        return System.currentTimeMillis() < this.endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
