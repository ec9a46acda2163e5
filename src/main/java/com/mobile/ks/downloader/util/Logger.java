/*
 * Provides a static log entry point for the other utilities, plus a standalone main that pulls
 * word runs out of a sample string with a regex.
 */
package com.mobile.ks.downloader.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger {
    public static void main(String[] args){
        // Keeps ASCII letters, digits, CJK ideographs U+4E00–U+9FA5 and both ASCII and fullwidth
        // commas; any other character, such as a space or '#', ends a run.
        String regex ="[a-zA-Z0-9\\u4e00-\\u9fa5,，]+";
        Pattern p =Pattern.compile(regex);
        Matcher m = p.matcher("大理洱海。#云南美好推荐官 #治愈系风景vvv");
        StringBuffer topicContent=new StringBuffer();

        // Each maximal run is appended with one trailing space, so the printed result also ends in
        // a space.
        while (m.find()){
            String content=m.group();
            topicContent.append(content);
            topicContent.append(" ");
        }
        System.out.println(topicContent);
    }

    public static void log(String message){
    }
}
