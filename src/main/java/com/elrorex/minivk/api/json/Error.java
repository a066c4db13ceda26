/*
 * Jackson target for an error reply: Root holds one Err with code, messages and key/value request
 * params. No class here ignores unknown keys.
 */
package com.elrorex.minivk.api.json;

import java.util.ArrayList;

public class Error {
    public static class Root {
        public Err error;
    }

    public static class Err {
        public String error_msg;
        public int error_code;
        public String view;
        public String error_text;
        public ArrayList<RequestParam> request_params;
    }

    public static class RequestParam {
        public String key;
        public String value;
    }
}
