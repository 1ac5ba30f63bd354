package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The goods of an answer's "list" array, one GoodsEntity each.
 */
public class GoodsListEntity extends BmEntity {

    private static final long serialVersionUID = -2136846190101133737L;
    public ArrayList<GoodsEntity> goodsListEntity;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public GoodsListEntity() {
        this.goodsListEntity = new ArrayList<GoodsEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                GoodsEntity goodsEntity = new GoodsEntity();
                // A non-object element is passed on as null.
                goodsEntity.initWithJson(listJson.optJSONObject(i));
                goodsListEntity.add(goodsEntity);
            }
        }
    }

}
