/*
 * Reads one message's title, content and time from a JSON object into public string fields, for
 * the message list to show.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

/**
 * Missing title, content or time keys become "".
 */
public class MessageEntity extends BmEntity {

    public String title;
    public String content;
    public String time;

    @Override
    public void initWithJson(JSONObject json) {
        this.title = json.optString("title", "");
        this.content = json.optString("content", "");
        this.time = json.optString("time", "");
    }

}
