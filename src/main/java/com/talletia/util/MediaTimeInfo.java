/*
 * Holds a media position or duration string and its title. getTime normalises placeholder and
 * fractional values for display.
 */
package com.talletia.util;

public class MediaTimeInfo {
    private String time;
    private  String title;


    public  MediaTimeInfo(){}
    public MediaTimeInfo(String time1, String title1){
        time = time1;
        title = title1;
    }


    public void setTime(String time){
        this.time = time;
    }
    public  String getTime(){
        // Null and the placeholder values "NOT_IMPLEMENTED", "00.000" and "media_duration" display
        // as "00:00:00".
        if (time == null || time.equals("NOT_IMPLEMENTED") || time.equals("00.000") || time.equals("media_duration")){
            return "00:00:00";
        }else if(time.contains(".")) {
            // Drops everything from the last dot, so "00:03:25.500" becomes "00:03:25". The
            // trimmed value is stored back into the field.
            time = time.substring(0, time.lastIndexOf("."));
        }
        return time;
    }
    public void setTitle(String title){
        this.title = title;
    }
    public  String getTitle(){
        return title;
    }


}
