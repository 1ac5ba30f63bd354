package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of an answer's "list" array, one MessageEntity each.
 */
public class MessageListEntity extends BmEntity {

    private static final long serialVersionUID = 4715758806472470157L;
    public ArrayList<MessageEntity> messageListEntity;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public MessageListEntity() {
        this.messageListEntity = new ArrayList<MessageEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                MessageEntity messageEntity = new MessageEntity();
                // A non-object element is passed on as null.
                messageEntity.initWithJson(listJson.optJSONObject(i));
                messageListEntity.add(messageEntity);
            }
        }
    }

}
