package com.evrovio.torus2.model;

import java.util.Date;

/**
 * A parent realm whose records this realm fetches and caches.
 */
public class ParentRealm {

    private final String id;
    private final String name;
    private final Date created;

    public ParentRealm(String id, String name, Date created) {
        this.id = id;
        this.name = name;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The creation date, used for records that carry none.
     */
    public Date getCreated() {
        return created;
    }
}
