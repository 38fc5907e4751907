/*
 * Holds one passbook entry as values set once in the constructor, with a getter per field and no
 * setters. Amount and balance are strings, kept as given rather than as numbers.
 */
package com.norvofen.app;

public class PassbookModel {
    private String title;
    private String dateTime;
    private String amount;
    private String balance;
    private String description;
    /**
     * Credit flag, read through isCredit() rather than a get-prefixed getter.
     */
    private boolean isCredit;
    private String transactionType;

    public PassbookModel(String title, String dateTime, String amount,
                         String balance, String description, boolean isCredit,
                         String transactionType) {
        this.title           = title;
        this.dateTime        = dateTime;
        this.amount          = amount;
        this.balance         = balance;
        this.description     = description;
        this.isCredit        = isCredit;
        this.transactionType = transactionType;
    }

    public String getTitle()           { return title; }
    public String getDateTime()        { return dateTime; }
    public String getAmount()          { return amount; }
    public String getBalance()         { return balance; }
    public String getDescription()     { return description; }
    public boolean isCredit()          { return isCredit; }
    public String getTransactionType() { return transactionType; }
}
