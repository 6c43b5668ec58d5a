/*
 * Jackson-mapped entry for a builtin user: id, username, password hash, privilege names and
 * last-modified time, with unknown JSON fields ignored on read. The constructor stamps the
 * modified time with the current time. A password change goes through setPasswordHash and
 * setModified on a loaded entry.
 */
package com.lanretro.platform.identity.builtin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Set;

/**
 * One entry of the builtin users file, which BuiltinMain writes and BuiltinUserController reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuiltinUser {
    @JsonProperty("id")
    private String id;

    @JsonProperty("username")
    private String username;

    /**
     * Stored under the JSON name "_password_hash", not under the field name.
     */
    @JsonProperty("_password_hash")
    private String passwordHash;

    @JsonProperty("privileges")
    private Set<String> privileges;

    @JsonProperty("modified")
    private Date modified;

    public BuiltinUser() {
    }

    /**
     * The privilege set is stored as given, so later changes to the caller's set show up in this
     * entry.
     */
    public BuiltinUser(final String id, final String username, final String passwordHash, final Set<String> privileges) {
        this.id = id;
        this.username = username;
        this.passwordHash = passwordHash;
        this.privileges = privileges;
        this.modified = new Date();
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setPasswordHash(final String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public void setModified(final Date modified) {
        this.modified = modified;
    }
}
