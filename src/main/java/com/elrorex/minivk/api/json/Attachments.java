/*
 * Jackson targets for two replies: Root wraps one object with album id, user id and upload URL.
 * ResponseRoot wraps a list of attachment records whose sizes reuse NewsFeed.Size.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class Attachments {
    /**
     * Root and Response lack ignoreUnknown, unlike ResponseRoot, so under Jackson's default
     * settings any extra key in that reply makes reading fail.
     */
    public static class Root {
        public Response response;
    }

    public static class Response {
        public int album_id;
        public int user_id;
        public String upload_url;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseRoot {
        public ArrayList<ResponseAttachment> response;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseAttachment {
        public int album_id;
        public int date;
        public int id;
        public int owner_id;
        public String access_key;
        public boolean has_tags;
        public String text;
        public ArrayList<NewsFeed.Size> sizes;
        public String web_view_token;
    }
}
