/*
 * Holds one bet's digit, points and type. getNumber, getBetType and getAmount return the same
 * three fields as getDigit, getType and getPoints.
 */
package com.norvofen.app;

public class BetModel {

    private String digit;
    private String type;
    private String points;

    /**
     * The arguments come in the order digit, points, type, which is not the field order.
     */
    public BetModel(String digit, String points, String type) {
        this.digit = digit;
        this.points = points;
        this.type = type;
    }

    public String getDigit() {
        return digit;
    }

    public String getType() {
        return type;
    }

    public String getPoints() {
        return points;
    }

    public String getNumber() {
        return digit;
    }

    public String getBetType() {
        return type;
    }

    public String getAmount() {
        return points;
    }
}
