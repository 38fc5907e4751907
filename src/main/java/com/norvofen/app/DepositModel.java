/*
 * Holds the six display strings for one deposit row. They are set once in the constructor and read
 * by DepositAdapter, with no setters.
 */
package com.norvofen.app;

public class DepositModel {
    private String dateTime;
    private String status;
    private String amount;
    private String orderId;
    private String type;
    private String confirmTime;

    /**
     * All parameters are Strings, so arguments passed in the wrong order still compile. Callers
     * must follow this order: date, status, amount, order id, type, confirm time.
     */
    public DepositModel(String dateTime, String status, String amount, String orderId, String type, String confirmTime) {
        this.dateTime = dateTime;
        this.status = status;
        this.amount = amount;
        this.orderId = orderId;
        this.type = type;
        this.confirmTime = confirmTime;
    }

    public String getDateTime() { return dateTime; }
    public String getStatus() { return status; }
    public String getAmount() { return amount; }
    public String getOrderId() { return orderId; }
    public String getType() { return type; }
    public String getConfirmTime() { return confirmTime; }
}
