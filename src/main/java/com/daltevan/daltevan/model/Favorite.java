/*
 * Realm-persisted record of a favourited post: its id, title, thumbnail, page URL and created_at,
 * with plain accessors and no logic. FavoritesListFragmentTest saves records over a second apart
 * because created_at counts whole seconds and the list shows the newest first.
 */
package com.daltevan.daltevan.model;

import io.realm.RealmObject;

public class Favorite extends RealmObject {
    private String id;
    private String title;
    private String thumbnail;
    private String url;
    private long created_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
