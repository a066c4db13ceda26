/*
 * Jackson target for a counted list of groups: Root wraps Response, whose items carry id, names,
 * type, membership values and three photo URLs.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class Groups {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Root {
        public Response response;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public int count;
        public ArrayList<Item> items;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public int id;
        public String name;
        public String screen_name;
        public String type;
        /**
         * is_closed, is_admin, is_member and is_advertiser are ints, not booleans as in
         * Friends.Item.is_closed, so test them against 0.
         */
        public int is_closed;
        public int is_admin;
        public int is_member;
        public int is_advertiser;
        public String photo_50;
        public String photo_100;
        public String photo_200;
        public int admin_level;
    }
}
