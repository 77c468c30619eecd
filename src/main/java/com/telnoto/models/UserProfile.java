package com.telnoto.models;

/**
 * The profile stored as Gson JSON under "user_data" in user_profile. The id "guest" marks the
 * signed-out state.
 */
public class UserProfile {
    private String id;
    private String name;
    private String email;

    public UserProfile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
