package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The areas of an answer's "list" array, one AreaEntity each.
 */
public class AreaListEntity extends BmEntity {

    private static final long serialVersionUID = 8763033325362093766L;
    public ArrayList<AreaEntity> areaListEntities;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public AreaListEntity() {
        this.areaListEntities = new ArrayList<AreaEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                AreaEntity areaEntity = new AreaEntity();
                // A non-object element is passed on as null.
                areaEntity.initWithJson(listJson.optJSONObject(i));
                areaListEntities.add(areaEntity);
            }
        }
    }

}
