/*
 * Holds one bid-history row as display-ready strings, for BidHistoryAdapter to read.
 */
package com.norvofen.app;

public class BidHistoryModel {
    /**
     * Every field is kept as the raw string given, with no parsing, so points and winAmount are
     * not numbers here.
     */
    private String gameName, digits, points, session,
                  bidType, dateTime, status, winAmount;

    /**
     * All eight parameters are Strings, with session before bidType, so passing them in the wrong
     * order still compiles and only shows up as wrong text on screen.
     */
    public BidHistoryModel(String gameName, String digits, String points,
                           String session, String bidType, String dateTime,
                           String status, String winAmount) {
        this.gameName  = gameName;
        this.digits    = digits;
        this.points    = points;
        this.session   = session;
        this.bidType   = bidType;
        this.dateTime  = dateTime;
        this.status    = status;
        this.winAmount = winAmount;
    }

    public String getGameName()  { return gameName; }
    public String getDigits()    { return digits; }
    public String getPoints()    { return points; }
    public String getSession()   { return session; }
    public String getBidType()   { return bidType; }
    public String getDateTime()  { return dateTime; }
    public String getStatus()    { return status; }
    public String getWinAmount() { return winAmount; }
}
