package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The point records of an answer's "list" array, one RecodeEntity each.
 */
public class RecodeListEntity extends BmEntity {

    private static final long serialVersionUID = -427354845187334229L;
    public ArrayList<RecodeEntity> recodeListEntity;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public RecodeListEntity() {
        this.recodeListEntity = new ArrayList<RecodeEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                RecodeEntity recodeEntity = new RecodeEntity();
                // A non-object element is passed on as null.
                recodeEntity.initWithJson(listJson.optJSONObject(i));
                recodeListEntity.add(recodeEntity);
            }
        }
    }

}
