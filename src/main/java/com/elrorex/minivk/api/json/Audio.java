/*
 * Jackson targets for audio track lists, read in one of two shapes. Root expects response to be an
 * object holding a count and items. RootDetails expects response to be a bare array of the same
 * Item type. Each Item nests an album with its thumb URLs, optional ads and a list of main
 * artists. Every class ignores unknown keys, so an absent key leaves an int at 0, a boolean false
 * and an object or list null.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class Audio {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ads {
        public String account_age_type;
        public String content_id;
        public String duration;
        public String puid22;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Album {
        public int id;
        public int owner_id;
        public String access_key;
        public Thumb thumb;
        public String title;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public String artist;
        public int id;
        public int owner_id;
        public int duration;
        public boolean is_explicit;
        public boolean is_focus_track;
        public String title;
        public String url;
        public boolean is_licensed;
        // May be null?
        public Ads ads;
        public String access_key;
        public int date;
        public boolean short_videos_allowed;
        public boolean stories_allowed;
        public boolean stories_cover_allowed;
        public int no_search;
        public String track_code;
        public int genre_id;
        public int lyrics_id;
        public Album album;
        public ArrayList<MainArtist> main_artists;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MainArtist {
        public boolean can_follow;
        public String domain;
        /**
         * id is a String here while Item.id and Album.id are ints, so artist ids can't be compared
         * with track or album ids without conversion.
         */
        public String id;
        public boolean is_followed;
        public String name;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Thumb {
        public String photo_34;
        public String photo_68;
        public String photo_135;
        public String photo_270;
        public String photo_300;
        public String photo_600;
        public String photo_1200;

        /**
         * width and height are plain ints beside the URL strings and read as 0 when the JSON omits
         * them.
         */
        public int width;
        public int height;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public int count;
        public ArrayList<Item> items;
    }

    /**
     * Choose between this class and Root by the JSON shape. An array under response needs
     * RootDetails, and an object with count and items needs Root. Using the wrong one makes
     * Jackson fail at the response key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RootDetails {
        public ArrayList<Item> response;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Root {
        public Response response;
    }
}
