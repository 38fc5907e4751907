/*
 * Holds one market for GameAdapter: its id, name, result, status text, open and close times, and
 * isRunning, which decides whether play is allowed and sets the icon and status color.
 */
package com.norvofen.app;

public class GameModel {
    int id;
    String gameName, resultNumber, statusText, openTime, closeTime;
    boolean isRunning;

    public GameModel(int id, String gameName, String resultNumber, String statusText, String openTime, String closeTime, boolean isRunning) {
        this.id = id;
        this.gameName = gameName;
        this.resultNumber = resultNumber;
        this.statusText = statusText;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.isRunning = isRunning;
    }
}
