package com.obvonor.spn.object;

import java.io.Serializable;

/**
 * A help-desk ticket or a chat partner, as Gson reads it from the server. It travels to the
 * detail screens as the "data" extra. The "last_chat" value is kept as its JSON text by the
 * screens themselves, so no field here carries that name.
 */
public class PersonnelChat implements Serializable {
    /**
     * Serializable so the object can travel as an Intent extra; any field added must be
     * serializable too.
     */
    private Integer id;
    private String name;
    private String subject;
    private String detail;
    private String photo;
    /**
     * The screens fill this through the setter. ChatActivityTest sets "[]", a partner with no last
     * message, and expects a blank text and time.
     */
    private String last_chat_string;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public String getDetail() {
        return detail;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLast_chat_string() {
        return last_chat_string;
    }

    public void setLast_chat_string(String last_chat_string) {
        this.last_chat_string = last_chat_string;
    }
}
