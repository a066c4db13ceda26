/*
 * Jackson targets for a news feed reply. Root wraps Response, which holds feed items, flat lists
 * of profiles and groups, and a next_from string. Item is one broad shape with fields for many
 * kinds of entry, so any given entry leaves most of them at 0, false or null. Item recurs inside
 * Video, Photos and Friends, and Attachment carries typed payloads. Messages and Attachments reuse
 * Attachment and Size from here. Every class ignores unknown keys.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class NewsFeed {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ads {
        public String content_id;
        /**
         * duration is a String here, unlike the int duration on Audio, Video and AudioMessage.
         */
        public String duration;
        public String puid22;
        public String account_age_type;
        public String puid1;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Audio {
        public String artist;
        public int id;
        public int owner_id;
        public int duration;
        public boolean is_explicit;
        public boolean is_focus_track;
        public String title;
        public String url;
        public boolean is_licensed;
        public int date;
        public boolean short_videos_allowed;
        public boolean stories_allowed;
        public boolean stories_cover_allowed;
        // May be null?
        public Ads ads;
        public String track_code;
        public int no_search;
        public String access_key;
        public int lyrics_id;
        /**
         * MainArtist.id is a String while Audio.id is an int, so they can't be compared directly.
         */
        public ArrayList<MainArtist> main_artists;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        public String url;
        public int width;
        public int height;
        /**
         * with_padding is an int, 0 when absent; only this Image class has it, not FirstFrame.
         */
        public int with_padding;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AudioMessage {
        public int duration;
        /**
         * A list of boxed Integer values in JSON order, null when the key is absent.
         */
        public ArrayList<Integer> waveform;
        public String link_ogg;
        public String link_mp3;
        public int owner_id;
        public int id;
        public String transcript;
        public String transcript_state;
        public String access_key;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Likes {
        /**
         * can_like, user_likes and can_publish are ints while repost_disabled is a boolean, so
         * test the ints against 0.
         */
        public int can_like;
        public int user_likes;
        public int count;
        public boolean repost_disabled;
        public int can_publish;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MainArtist {
        public boolean can_follow;
        public String domain;
        public String id;
        public boolean is_followed;
        public String name;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Size {
        public int height;
        public String type;
        public String url;
        public int width;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Group {
        public String screen_name;
        public String type;
        public int id;
        /**
         * The is_ fields are ints here, whereas Profile.is_closed is a boolean.
         */
        public int is_admin;
        public int is_member;
        public int is_closed;
        public int is_advertiser;
        public String photo_50;
        public String photo_100;
        public String photo_200;
        public String name;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reposts {
        public int count;
        public int user_reposted;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Profile {
        public int id;
        public String first_name;
        public boolean can_access_closed;
        public String last_name;
        public boolean is_closed;
        public int sex;
        public String screen_name;
        public String photo_50;
        public String photo_100;
        public int online;
        /**
         * Null when absent; online above is a separate int that reads 0 in that case.
         */
        public OnlineInfo online_info;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OnlineInfo {
        public boolean visible;
        public boolean is_online;
        public boolean is_mobile;
        public int app_id;
        public int last_seen;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PostSource {
        public String platform;
        public String type;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Video {
        public String access_key;
        public int count;
        public int date;
        public String description;
        public int duration;
        public ArrayList<FirstFrame> first_frame;
        public int height;
        public ArrayList<Image> image;
        public int id;
        public int local_views;
        public int owner_id;
        public String title;
        public String track_code;
        public String type;
        public int views;
        public int width;
        public int can_add_to_faves;
        public int can_add;
        public boolean is_favorite;
        public int can_comment;
        public int can_like;
        public int can_subscribe;
        public int can_dislike;
        public int can_repost;
        public String response_type;
        /**
         * Reuses NewsFeed.Item, so a video can carry nested full feed entries, and Item.video
         * points back to Video. Jackson follows this mutual nesting as deep as the JSON goes.
         */
        public ArrayList<Item> items;
        public int comments;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Photos {
        public int count;
        public ArrayList<Item> items;
    }

    /**
     * Unrelated to Conversations.Photo: this one adds tags and post_id but has no photo_50-style
     * URL fields, only sizes.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Photo {
        public String access_key;
        public int album_id;
        public int date;
        public boolean has_tags;
        public int id;
        public int owner_id;
        public int user_id;
        public ArrayList<Size> sizes;
        public String text;
        public Tags tags;
        public int post_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Tags {
        public int count;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FirstFrame {
        public int width;
        public int height;
        public String url;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Friends {
        public int count;
        public ArrayList<Item> items;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link {
        public String url;
        public String title;
        public String caption;
        public String description;
        public Photo photo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Donut {
        public boolean is_donut;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attachment {
        public String type;
        public Photo photo;
        public Audio audio;
        public AudioMessage audio_message;
        public Video video;
        public Link link;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public boolean is_favorite;
        public int can_dislike;
        public int can_like;
        public int marked_as_ads;
        public int date;
        public Donut donut;
        public String response_type;
        public int post_id;
        public int user_id;
        public boolean has_tags;
        public int owner_id;
        /**
         * The only double in these classes, so this field keeps fractional values from the JSON.
         */
        public double short_text_rate;
        public int local_views;
        public Reposts reposts;
        public int added;
        public String track_code;
        public String type;
        public PostSource post_source;
        public String post_type;
        /**
         * image and first_frame repeat Video's fields at item level, so a video entry may carry
         * its frames here or inside video depending on the JSON.
         */
        public ArrayList<Image> image;
        public ArrayList<FirstFrame> first_frame;
        public int height;
        public String title;
        public Photos photos;
        public int can_add;
        public String access_key;
        public Friends friends;
        public int duration;
        public Likes likes;
        public int carousel_offset;
        public int topic_id;
        public int id;
        public int can_repost;
        public int can_add_to_faves;
        public int source_id;
        public boolean can_doubt_category;
        /**
         * Null when absent, and an empty list when the JSON has an empty array; check for both.
         */
        public ArrayList<Attachment> attachments;
        public boolean can_set_category;
        public int width;
        public String text;
        public String description;
        public int album_id;
        public Video video;
        public ArrayList<Size> sizes;
        public int can_subscribe;
        public int can_comment;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Views {
        public int count;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public ArrayList<Item> items;
        /**
         * Profiles and groups sit beside items with no reference from an item to them.
         */
        public ArrayList<Profile> profiles;
        public ArrayList<Group> groups;
        /**
         * Kept as the raw string and parsed nowhere here; null when the key is absent.
         */
        public String next_from;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Root {
        public Response response;
    }
}
