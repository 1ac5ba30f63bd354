/*
 * An entity with no fields; its initWithJson reads nothing from the given object.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONObject;

public class EmptyEntity extends BmEntity {

    @Override
    public void initWithJson(JSONObject json) {
    }

}
