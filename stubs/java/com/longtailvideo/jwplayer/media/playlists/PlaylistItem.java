// Stand-in for the JW Player Android SDK 2.x (not served): a playlist item and its builder.
package com.longtailvideo.jwplayer.media.playlists;

/**
 * Holds only file, title, description and image, whereas the SDK's playlist item also carries
 * sources, captions and an ad schedule.
 */
public class PlaylistItem {
    private final String file;
    private final String title;
    private final String description;
    private final String image;

    private PlaylistItem(Builder b) {
        this.file = b.file;
        this.title = b.title;
        this.description = b.description;
        this.image = b.image;
    }

    public String getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public static class Builder {
        private String file;
        private String title;
        private String description;
        private String image;

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public PlaylistItem build() {
            return new PlaylistItem(this);
        }
    }
}
