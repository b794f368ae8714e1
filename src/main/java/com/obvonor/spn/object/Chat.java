package com.obvonor.spn.object;

/**
 * One message of a ticket or a conversation, as Gson reads it from the server.
 */
public class Chat {
    /**
     * Gson fills fields by name from the JSON keys, so renaming one leaves it null. A missing key
     * also leaves it null.
     */
    private Integer from_id;
    private String detail;
    private String created_at;
    private String name;

    public Integer getFrom_id() {
        return from_id;
    }

    public String getDetail() {
        return detail;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getName() {
        return name;
    }
}
