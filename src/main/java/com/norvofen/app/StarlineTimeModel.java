/*
 * Plain holder for one Starline slot: its id, time text, result text and whether it is open for
 * play.
 */
package com.norvofen.app;

public class StarlineTimeModel {
    public int id;
    public String time;
    public String result;
    public boolean isRunning;

    public StarlineTimeModel(int id, String time, String result, boolean isRunning) {
        this.id = id;
        this.time = time;
        this.result = result;
        this.isRunning = isRunning;
    }
}
