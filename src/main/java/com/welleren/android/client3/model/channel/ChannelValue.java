package com.welleren.android.client3.model.channel;

/**
 * Mutable holder for a single string value, with plain getter and setter.
 */
public class ChannelValue {
    String value;
    public String getValue (){ return value; }
    public void setValue(String value){
        this.value=value;
    }
}
