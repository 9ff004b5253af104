package com.norretix.colourdesign.custom_classes;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload to send to server
 */
public class post_payload {

    private String payload = "";

    /**
     * Adds an entry to the payload
     */
    public void add(String key, Object value){
        if(!payload.equals("")) payload+="&";
        payload+=(key+"="+value);
    }

    /**
     * Gets the payload as an array split by '&'
     */
    public String[] getAsArray(){
        return payload.split("&");
    }

    /**
     * Gets the payload as a map (key value pair)
     */
    public Map<String,String> getAsMap(){
        Map<String,String> post = new HashMap<>();
        String[] keyValuePairs = payload.split("&");
        for(String keyValuePair : keyValuePairs){
            String[] splitKeyPair = keyValuePair.split("=", 2);
            post.put(splitKeyPair[0], splitKeyPair.length > 1 ? splitKeyPair[1] : "");
        }
        return post;
    }

    /**
     * Gets the payload as a raw string
     */
    public String getAsString(){
        return this.payload;
    }

    @Override
    public String toString(){
        return this.payload;
    }
}
