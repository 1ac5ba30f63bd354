package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The point types of an answer's "list" array, one PointEntity each.
 */
public class PointListEntity extends BmEntity {

    private static final long serialVersionUID = -5678839124879656489L;
    public ArrayList<PointEntity> pointListEntities;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public PointListEntity() {
        this.pointListEntities = new ArrayList<PointEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                PointEntity pointEntity = new PointEntity();
                // A non-object element is passed on as null.
                pointEntity.initWithJson(listJson.optJSONObject(i));
                pointListEntities.add(pointEntity);
            }
        }
    }

}
