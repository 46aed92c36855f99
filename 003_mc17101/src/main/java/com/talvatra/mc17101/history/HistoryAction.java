/*
 * Defines the kinds of recorded history actions, each with a small numeric id and a filter word.
 * Several actions share one filter word (bucket, hanging, piston), and a static table maps ids
 * back to actions.
 */
package com.talvatra.mc17101.history;

import java.util.Locale;

public enum HistoryAction {
    BREAK(1, "break"),
    PLACE(2, "place"),
    CONTAINER(3, "container"),
    OPEN(4, "open"),
    EXPLODE(5, "explosion"),
    BUCKET_FILL(6, "bucket"),
    BUCKET_EMPTY(7, "bucket"),
    KILL(8, "kill"),
    HANGING_BREAK(9, "hanging"),
    HANGING_PUT(10, "hanging"),
    HANGING_TAKE(11, "hanging"),
    DROP(12, "drop"),
    PICKUP(13, "pickup"),
    SIGN(14, "sign"),
    INTERACT(15, "interact"),
    CHAT(16, "chat"),
    COMMAND(17, "command"),
    BURN(18, "fire"),
    IGNITE(19, "ignite"),
    FLOW(20, "liquid"),
    PISTON_OUT(21, "piston"),
    PISTON_IN(22, "piston"),
    HOPPER(23, "hopper");

    /**
     * Indexed by id; slots with no action, including index 0, stay null.
     */
    private static final HistoryAction[] BY_ID = new HistoryAction[64];

    public final byte id;
    public final String filter;

    static {
        // Runs after all constants are built, so each id's slot is filled.
        for (HistoryAction action : values()) BY_ID[action.id] = action;
    }

    HistoryAction(int id, String filter) {
        this.id = (byte) id;
        this.filter = filter;
    }

    public String langKey() {
        // For example, BUCKET_FILL gives "btb.history.action.bucket_fill"; Locale.ROOT keeps the
        // lowercasing the same in every locale.
        return "btb.history.action." + name().toLowerCase(Locale.ROOT);
    }

    public static HistoryAction byId(int id) {
        // Returns null for unassigned or out-of-range ids, e.g. byId(0), byId(24) and byId(64).
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
    }

    public boolean isEntityPosition() {
        return this == KILL || this == DROP || this == PICKUP || this == CHAT || this == COMMAND;
    }

    /**
     * Builds a new array on each call; "+container" and "-container" appear here but are not the
     * filter of any constant.
     */
    public static String[] filterWords() {
        return new String[]{
                "break", "place", "container", "+container", "-container", "open", "explosion", "bucket",
                "kill", "hanging", "drop", "pickup", "sign", "interact", "chat", "command",
                "fire", "ignite", "liquid", "piston", "hopper"
        };
    }
}
