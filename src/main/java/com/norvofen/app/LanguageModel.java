package com.norvofen.app;

/**
 * One language offered on the language screen: the name shown to the user and the locale code
 * saved in the session.
 */
public class LanguageModel {
    private String name;
    private String code;

    public LanguageModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
