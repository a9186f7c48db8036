/*
 * Holds a message, device and time, and serialises them into a JSON object string with the keys
 * "MSG", "device" and "time".
 */
package com.talletia.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage {
    private  String msg;
    private  String device;
    private  String time;

    public JsonMessage(){

    }
    public JsonMessage(String msg1, String  device1, String time1){
        msg = msg1;
        device = device1;
        time = time1;
    }
    public void setMsg(String msg){
        this.msg = msg;
    }
    public void setDevice(String device){
        this.device = device;
    }
    public void setTime(String time){
        this.time = time;
    }

    public  String toJson(){
        JSONObject take = new JSONObject();
        try {
            take.put("MSG", msg);
            take.put("device", device);
            // An empty or null time leaves the "time" key out entirely. With org.json, putting a
            // null msg or device also leaves out that key.
            if(time != null && !time.equals("")) {
                take.put("time", time);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return  take.toString();
    }
}
