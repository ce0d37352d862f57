/*
 * Mutable channel record whose equality and hash both come from code, name and tags. Equal entries
 * therefore collapse in sets and match in list lookups.
 */
package com.welleren.android.client3.session;

import java.util.List;
import java.util.Objects;

/**
 * One channel of the filtered channel grid: its code (channel id), name (the logo URI it is shown
 * by) and tag ids. Two entries with the same content are the same channel.
 */
public class UserProfile {
    public String name;
    private String code;
    private List<String> tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserProfile)) {
            return false;
        }
        UserProfile other = (UserProfile) o;
        // Tags compare by List.equals, so order counts: tags [1, 2] and [2, 1] make different
        // channels.
        return Objects.equals(code, other.code) && Objects.equals(name, other.name) && Objects.equals(tags, other.tags);
    }

    @Override
    public int hashCode() {
        // The hash follows mutable fields, so changing one while the entry is a HashSet member or
        // HashMap key leaves it unreachable there.
        return Objects.hash(code, name, tags);
    }
}
