/*
 * Jackson targets for a conversation list reply. Root wraps Response, which holds total and unread
 * counts and a list of items, each pairing a conversation with its last message. Response also
 * holds flat lists of profiles and groups. Nested classes model peers, chat settings with
 * permissions and a pinned message, and message attachments of several kinds. Every class ignores
 * unknown keys, so an absent key leaves an int at 0, a boolean false and an object or list null.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class Conversations {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Root {
        public Response response;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public int count;
        public int unread_count;
        /**
         * No field here links an item to an entry in profiles or groups; the three lists are read
         * independently of each other.
         */
        public ArrayList<Item> items;
        public ArrayList<Profile> profiles;
        public ArrayList<Group> groups;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        /**
         * conversation and last_message come from sibling keys, and either is null when its key is
         * missing.
         */
        public Conversation conversation;
        public LastMessage last_message;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Conversation {
        public Peer peer;
        public SortId sort_id;
        public int last_message_id;
        public int in_read;
        public int out_read;
        public int unread_count;
        public boolean important;
        public boolean is_marked_unread;
        public PushSettings push_settings;
        public CanWrite can_write;
        public int in_read_cmid;
        public int out_read_cmid;
        public int last_conversation_message_id;
        public ChatSettings chat_settings;
        public String style;
        @JsonIgnore
        public CurrentKeyboard current_keyboard;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CurrentKeyboard {
        public int author_id;
        public boolean inline;
        public boolean one_time;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Peer {
        public int id;
        /**
         * type is a free-form String rather than an enum, so an unexpected value reads without
         * error.
         */
        public String type;
        public int local_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SortId {
        public int major_id;
        public int minor_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushSettings {
        public boolean disabled_forever;
        public boolean disabled_mentions;
        public boolean disabled_mass_mentions;
        public boolean no_sound;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CanWrite {
        public boolean allowed;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChatSettings {
        /**
         * acl, pinned_message and photo are null when their keys are absent. An absent
         * members_count or owner_id reads as 0, which can't be told apart from an explicit 0.
         */
        public Acl acl;
        public boolean is_group_channel;
        public PinnedMessage pinned_message;
        public String state;
        public int members_count;
        public int owner_id;
        public boolean is_service;
        public boolean is_disappearing;
        public String title;
        public Photo photo;
        /**
         * A list of boxed Integer rather than an int array, so it is null when absent and keeps
         * the JSON order.
         */
        public ArrayList<Integer> active_ids;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Acl {
        public boolean can_invite;
        public boolean can_copy_chat;
        public boolean can_change_info;
        public boolean can_change_pin;
        public boolean can_use_mass_mentions;
        public boolean can_see_invite_link;
        public boolean can_change_invite_link;
        public boolean can_send_reactions;
        public boolean can_change_style;
        public boolean can_moderate;
        public boolean can_promote_users;
        public boolean can_call;
    }

    /**
     * Conversations keeps its own Photo, Size, Audio and Ads instead of reusing NewsFeed's.
     * Despite matching names they are distinct types, and one can't be passed where the other is
     * expected.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Photo {
        public int id;
        public int album_id;
        public int date;
        public boolean has_tags;
        public String access_key;
        public int owner_id;
        public String photo_50;
        public String photo_100;
        public String photo_200;
        public ArrayList<Size> sizes;
        public String text;
        public boolean is_default_call_photo;
        public int user_id;
        public boolean is_default_photo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Size {
        public int height;
        public String type;
        public String url;
        public int width;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PinnedMessage {
        public int id;
        public int date;
        public int peer_id;
        public int from_id;
        public String text;
        public ArrayList<Attachment> attachments;
        /**
         * fwd_messages is a list of Object, so Jackson fills it with generic maps, lists, strings
         * and numbers rather than typed messages. The same holds for fwd_messages in LastMessage
         * and attachments in ReplyMessage.
         */
        public ArrayList<Object> fwd_messages;
        public int conversation_message_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attachment {
        /**
         * Each of photo, audio, sticker and link is set only when its key is present; the rest
         * stay null. Nothing here checks that type agrees with which one is filled, so test the
         * nested field for null before use.
         */
        public String type;
        public Photo photo;
        public Audio audio;
        public Sticker sticker;
        public Link link;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Audio {
        public int id;
        public int owner_id;
        public String artist;
        public String title;
        public int duration;
        public String track_code;
        public String url;
        public int date;
        public boolean is_licensed;
        public boolean is_focus_track;
        public Ads ads;
        public String access_key;
        public int genre_id;
        public boolean short_videos_allowed;
        public boolean stories_allowed;
        public boolean is_explicit;
        public boolean stories_cover_allowed;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ads {
        /**
         * Every Ads field is a String, duration included, unlike the int duration on Audio.
         */
        public String content_id;
        public String duration;
        public String puid22;
        public String account_age_type;
        public String puid1;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Sticker {
        public int product_id;
        public int sticker_id;
        public boolean is_allowed;
        public ArrayList<Image> images;
        /**
         * images and images_with_background have the same three fields but are separate classes,
         * so a list of one can't be assigned to the other.
         */
        public ArrayList<ImagesWithBackground> images_with_background;
        public String animation_url;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        public String url;
        public int width;
        public int height;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImagesWithBackground {
        public String url;
        public int width;
        public int height;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link {
        public String url;
        public String title;
        public String caption;
        public String description;
        /**
         * Reuses this file's Photo, so a link preview carries the same photo fields as a photo
         * attachment.
         */
        public Photo photo;
        public boolean is_favorite;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LastMessage {
        public int date;
        public int from_id;
        public int id;
        public ArrayList<Attachment> attachments;
        public int conversation_message_id;
        public String text;
        public int random_id;
        public boolean important;
        public int peer_id;
        public boolean is_hidden;
        /**
         * out is an int, not a boolean, and reads as 0 when absent.
         */
        public int out;
        public int update_time;
        public String ref;
        public ArrayList<Object> fwd_messages;
        public String message_tag;
        /**
         * Null when the message has no reply key. Its attachments are untyped, unlike the typed
         * attachments on this message.
         */
        public ReplyMessage reply_message;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplyMessage {
        public int date;
        public int from_id;
        public int id;
        public ArrayList<Object> attachments;
        public int peer_id;
        public int conversation_message_id;
        public String text;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Profile {
        public String first_name;
        public int id;
        public String last_name;
        public boolean can_access_closed;
        public boolean is_closed;
        public String screen_name;
        public int sex;
        /**
         * online, online_app and online_mobile are ints, while the flags inside OnlineInfo are
         * booleans; absent ints read as 0.
         */
        public int online;
        public OnlineInfo online_info;
        public int online_app;
        public int online_mobile;
        public String photo_50;
        public String photo_100;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OnlineInfo {
        public boolean visible;
        public boolean is_online;
        public boolean is_mobile;
        public int app_id;
        public int last_seen;
        public String status;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Group {
        public int id;
        public String type;
        public String screen_name;
        /**
         * Unlike Profile.is_closed, which is a boolean, is_closed and the other is_ fields here
         * are ints, so compare them with 0.
         */
        public int is_closed;
        public int is_admin;
        public int is_member;
        public int is_advertiser;
        public String photo_50;
        public String photo_100;
        public String photo_200;
        public String name;
    }
}
