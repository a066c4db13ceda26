/*
 * Jackson target for a counted friend list: Root wraps Response, whose items carry id, names,
 * online values and a photo URL. Unknown keys are skipped, an absent deactivated stays null and
 * absent ints read 0.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class Friends {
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
        public String first_name;
        public String last_name;
        public boolean can_access_closed;
        public boolean is_closed;
        public String track_code;
        public int online;
        public int online_app;
        public String photo_50;
        public String deactivated;
        public int online_mobile;
    }
}
