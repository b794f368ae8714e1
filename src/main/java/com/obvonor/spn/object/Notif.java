package com.obvonor.spn.object;

/**
 * One announcement, as Gson reads it from the server's "data" array.
 */
public class Notif {
    /**
     * Gson maps these names to JSON keys; a key the server leaves out gives null.
     */
    private String title;
    private String messages;
    private String created_at;

    public String getTitle() {
        return title;
    }

    public String getMessages() {
        return messages;
    }

    public String getCreated_at() {
        return created_at;
    }
}
