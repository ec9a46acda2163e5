/*
 * Builds the server endpoint URLs by joining HOST, PATH and a fixed suffix.
 */
package com.mobile.ks.downloader.config;

public class AppURL {
        /**
         * Not final, but the derived URLs are computed once when the class loads, so changing HOST
         * or PATH later leaves them unchanged.
         */
        public static String HOST = "https://media-api.example/";
        public static String PATH = "apps/ks/api/";
        public static String CHECK_URL = HOST + PATH + "install";  // install check url
        public static String PARSER_URL = HOST + PATH + "parser";  // parse url
        public static String TIKTOK_URL = HOST + PATH + "t1";
        public static String TIKTOK2_URL = HOST + PATH + "t2";
        public static String LOG_URL = HOST + PATH + "check";
}
