/*
 * Jackson target for a user lookup. response is read as an array, so the JSON must hold an array
 * there even for one user. Unknown keys are ignored; an absent city stays null, as do absent
 * string fields such as bdate.
 */
package com.elrorex.minivk.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

public class User {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Root {
        public ArrayList<Response> response;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class City {
        public String title;
        public int id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public int id;
        public String first_name;
        public String last_name;
        public boolean can_access_closed;
        public boolean is_closed;
        public String photo_200;
        public int online;
        public City city;
        public String bdate;
        public String status;
        public String mobile_phone;
        public String home_phone;
    }
}
