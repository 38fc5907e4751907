/*
 * Holds one bet option: the shown label, the key used to route clicks, its icon resource, and
 * whether it is offered only before market open. The shorter constructor reuses the label as the
 * key.
 */
package com.norvofen.app;

public class GameOptionModel {
    public String name;
    public String internalName;
    public int iconRes;
    public boolean requiresOpen;

    public GameOptionModel(String name, int iconRes, boolean requiresOpen) {
        this.name = name;
        this.internalName = name;
        this.iconRes = iconRes;
        this.requiresOpen = requiresOpen;
    }

    public GameOptionModel(String name, String internalName, int iconRes, boolean requiresOpen) {
        this.name = name;
        this.internalName = internalName;
        this.iconRes = iconRes;
        this.requiresOpen = requiresOpen;
    }
}
