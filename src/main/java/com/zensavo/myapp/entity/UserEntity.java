/*
 * Models a user account. Its fields are read from JSON as strings with empty defaults and written
 * back by toJsonString under the same keys, except that the id is always written as uid.
 * initWithJson accepts either key for the id, so the output of toJsonString can be parsed again.
 */
package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEntity extends BmEntity {

    private static final long serialVersionUID = 3578705333428119665L;
    public String uid;
    public String point;
    public String token;
    public String username;
    public String nickname;
    public String level;
    public String mobile;
    public String rolecode;
    public String backname;
    public String bankcard;
    public String invitecode;

    @Override
    public void initWithJson(JSONObject json) {
        // A non-empty "id" key wins, otherwise "uid" is used: {"id":"7","uid":"9"} gives "7",
        // {"id":"","uid":"9"} gives "9", and with neither key uid is empty.
        if (!json.optString("id", "").equals("")) {
            this.uid = json.optString("id", "");
        } else {
            this.uid = json.optString("uid", "");
        }
        this.point = json.optString("point", "");
        this.token = json.optString("token", "");
        this.username = json.optString("username", "");
        this.nickname = json.optString("nickname", "");
        this.mobile = json.optString("mobile", "");
        this.rolecode = json.optString("rolecode", "");
        this.backname = json.optString("backname", "");
        this.bankcard = json.optString("bankcard", "");
        this.invitecode = json.optString("invitecode", "");
        this.level = json.optString("level", "");

    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", this.uid);
        json.put("point", this.point);
        json.put("token", this.token);
        json.put("username", this.username);
        json.put("nickname", this.nickname);
        json.put("mobile", this.mobile);
        json.put("rolecode", this.rolecode);
        json.put("backname", this.backname);
        json.put("bankcard", this.bankcard);
        json.put("invitecode", this.invitecode);
        json.put("level", this.level);
        return json.toString();
    }

}
