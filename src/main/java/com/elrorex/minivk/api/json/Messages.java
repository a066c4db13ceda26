/*
 * Jackson targets for a message history reply. Root wraps Response, which holds a count and
 * separate lists of message items, conversations and profiles. Item attachments reuse
 * NewsFeed.Attachment, while Peer, SortId and CanWrite are this file's own copies of the
 * Conversations shapes. Every class ignores unknown keys, so absent ints read 0 and absent objects
 * and lists stay null.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class Messages {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public int date;
        public int from_id;
        public int id;
        public boolean is_hidden;
        public int peer_id;
        public int conversation_message_id;
        public String text;
        public boolean important;
        public int random_id;
        /**
         * Null when the message has no reply key.
         */
        public ReplyMessage reply_message;
        /**
         * out is an int, 0 when the key is absent, so it can't signal absence on its own.
         */
        public int out;
        /**
         * Typed as NewsFeed.Attachment, so photo, audio, voice, video and link payloads are
         * parsed. ReplyMessage.attachments is a list of Object, read as generic maps and lists
         * instead.
         */
        public ArrayList<NewsFeed.Attachment> attachments;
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
    public static class Conversation {
        public Peer peer;
        public int in_read;
        public int out_read;
        public boolean important;
        public boolean is_marked_unread;
        public int in_read_cmid;
        public int out_read_cmid;
        public SortId sort_id;
        public CanWrite can_write;
        public int last_conversation_message_id;
        public int last_message_id;
        public String style;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Peer {
        public int id;
        public String type;
        public int local_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SortId {
        public int major_id;
        public int minor_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CanWrite {
        public boolean allowed;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Profile {
        public int id;
        public String first_name;
        public String last_name;
        public boolean can_access_closed;
        public boolean is_closed;
        public int online;
        public String photo_50;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public int count;
        public ArrayList<Item> items;
        /**
         * items, conversations and profiles are independent lists; no field links a message to its
         * conversation or profile.
         */
        public ArrayList<Conversation> conversations;
        public ArrayList<Profile> profiles;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Root {
        public Response response;
    }
}
