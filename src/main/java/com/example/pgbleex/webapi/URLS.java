/*
 * Endpoint paths, relative to the base URL given to ApiRestClient, and status code strings;
 * WebService uses version, login and orderV2.
 */
package com.example.pgbleex.webapi;

public class URLS {
    public static final String version = "version";
    public static final String login = "login";
    public static final String order = "order";
    public static final String orderV2 = "v2/order";

    /**
     * Codes are strings, matching the String type of statusCode in BaseResponse and Status.
     */
    public static class KEY_VALUE {
        public static final String SUCCESS = "200";
        public static final String FAIL = "500";
        public static final String PARAM_MISS = "404";
        public static final String API_FAIL = "420";
        public static final String SERV_FAIL = "700";
        public static final String STSCD_PAYPRC = "304";
        public static final String STSCD_PAYFAIL = "305";
    }
}
