/*
 * Keeps the signed-in user, a shopping cart, an order item list and an order id as strings in the
 * BmBase key-value store, under the keys "user", "shopcar", "order" and "oid", and starts an app
 * update check. The user helpers parse the stored user JSON into a fresh UserEntity on each call
 * and return a default when parsing fails. The cart and order helpers read and write a JSON array
 * of GoodsEntity objects, rebuilding the whole array on each write. JSON errors are printed and
 * swallowed, so callers get defaults rather than exceptions.
 */
package com.zensavo.myapp.utils;

import android.util.Log;

import com.zensavo.myapp.bm.BmBase;
import com.zensavo.myapp.bm.BmErrorEntity;
import com.zensavo.myapp.bm.BmHttpResponseHandler;
import com.zensavo.myapp.bm.BmUpdateManager;
import com.zensavo.myapp.entity.GoodsEntity;
import com.zensavo.myapp.entity.UpdateEntity;
import com.zensavo.myapp.entity.UserEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * If the stored user cannot be parsed, the empty string is returned instead of a token.
     */
    public static String getToken(BmBase bm){
        String user = getUser(bm);
        Log.e("BMLOG","get token user info");
        UserEntity userEntity = new UserEntity();
        String ret = "";
        try {
            JSONObject jsonob = new JSONObject(user);
            userEntity.initWithJson(jsonob);
            ret = userEntity.token;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getPoint(BmBase bm){
        String user = getUser(bm);
        Log.e("BMLOG","get point user info");
        UserEntity userEntity = new UserEntity();
        // "0" is returned when the stored user cannot be parsed.
        String ret = "0";
        try {
            JSONObject jsonob = new JSONObject(user);

            userEntity.initWithJson(jsonob);
            ret = userEntity.point;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the whole user, changes only point and writes the whole object back, so the other
     * fields go through a UserEntity round trip; on a parse failure nothing is written.
     */
    public static void setPoint(BmBase bm,String point){
        String user = getUser(bm);
        Log.e("BMLOG","get point user info");
        UserEntity userEntity = new UserEntity();
        try {
            JSONObject jsonob = new JSONObject(user);
            userEntity.initWithJson(jsonob);
            userEntity.point=point;
            setUser(bm,userEntity.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Boolean isBuyer(BmBase bm){
        String user = getUser(bm);
        UserEntity userEntity = new UserEntity();
        Boolean ret=false;
        try {
            Log.e("BMLOG","get buyer user info");
            JSONObject jsonob = new JSONObject(user);
            userEntity.initWithJson(jsonob);
            // This is an exact, case-sensitive match, and any JSON failure leaves the result
            // false.
            ret=userEntity.rolecode.toString().equals("buyer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getUser(BmBase bm){
        return bm.getStore("user");
    }

    public static void setUser(BmBase bm,String user){
        bm.setStore("user",user);
    }

    /**
     * Adds goods to the cart under "shopcar"; when the same id is already stored, the quantities
     * are summed instead of adding a second entry.
     */
    public static void addShopCar(BmBase bm,GoodsEntity goods){
        String shopcarString = bm.getStore("shopcar");
        String storeString="";

        // An empty store means there is no cart yet, so a one-element array is built directly
        // without parsing.
        if(shopcarString.equals("")){
            try {
                storeString = "["+goods.toJsonString()+"]";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            try {
                JSONArray jsonArray = new JSONArray(shopcarString);
                ArrayList<String> goodsList = new ArrayList<>();

                // merge quantity into an existing entry with the same id
                boolean find = false;
                for(int i=0;i<jsonArray.length();i++){
                    GoodsEntity nowGoods = new GoodsEntity();
                    nowGoods.initWithJson(jsonArray.optJSONObject(i));
                    if(goods.id.equals(nowGoods.id)){
                        // Both quantities are parsed as floats, so a stored "2" plus an added
                        // "1.5" becomes "3.5", and "2" plus "1" becomes "3.0". A non-numeric
                        // number raises NumberFormatException out of this method.
                        float newNumber = Float.parseFloat(nowGoods.number);
                        float oldNumber = Float.parseFloat(goods.number);
                        newNumber+=oldNumber;
                        nowGoods.number = newNumber+"";
                        find = true;
                    }
                    // Every entry, merged or not, is serialised again, which keeps the cart order.
                    goodsList.add(nowGoods.toJsonString());
                }
                if(!find){
                    goodsList.add(goods.toJsonString());
                }
                // ArrayList.toString joins the object strings as "[a, b]", which parses back as a
                // JSON array.
                storeString=goodsList.toString();
            } catch (JSONException e) {
                // After a JSON error, storeString is still "", so the write below empties the
                // cart.
                e.printStackTrace();
            }
        }


        Log.e("BMLOG",storeString);
        bm.setStore("shopcar",storeString);
    }

    public static ArrayList<GoodsEntity> getShopCar(BmBase bm){
        String shopcarString = bm.getStore("shopcar");
        Log.e("BMLOG","get shop car: "+shopcarString);
        ArrayList<GoodsEntity> goodslist = new ArrayList<GoodsEntity>();
        // An empty store yields an empty list without parsing.
        if(!shopcarString.equals("")){
            try {
                JSONArray jsonArray = new JSONArray(shopcarString);
                for(int i=0;i<jsonArray.length();i++){
                    GoodsEntity nowGoods = new GoodsEntity();
                    nowGoods.initWithJson(jsonArray.optJSONObject(i));
                    goodslist.add(nowGoods);
                }
            } catch (JSONException e) {
                // A cart that fails to parse is reset to "". The returned list keeps any entries
                // read before the error.
                clearShopCar(bm);
                e.printStackTrace();
            }
        }
        return goodslist;
    }

    /**
     * Removes every entry whose id matches; other entries keep their order. If the store is empty
     * or unparsable, the error is printed and nothing is written.
     */
    public static void delShopCar(BmBase bm,String id){
        String shopcarString = bm.getStore("shopcar");
        try {
            JSONArray jsonArray = new JSONArray(shopcarString);
            ArrayList<String> goodsList = new ArrayList<String>();
            for(int i=0;i<jsonArray.length();i++){
                GoodsEntity nowGoods = new GoodsEntity();
                nowGoods.initWithJson(jsonArray.optJSONObject(i));
                if(!nowGoods.id.equals(id)){
                    goodsList.add(nowGoods.toJsonString());
                }
            }
            String storeString=goodsList.toString();
            Log.e("BMLOG",storeString);
            bm.setStore("shopcar",storeString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the cart with the given list. An empty list leaves storeString as "", the same
     * value clearShopCar writes. An entry that fails to serialise is left out.
     */
    public static void saveShopCar(BmBase bm,ArrayList<GoodsEntity> goodslist){
        ArrayList<String> goodsListString = new ArrayList<String>();
        String storeString="";
        for(int i=0;i<goodslist.size();i++){
            GoodsEntity nowGoods = goodslist.get(i);
            try {
                goodsListString.add(nowGoods.toJsonString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            storeString=goodsListString.toString();
        }
        Log.e("BMLOG","save shop car: "+storeString);
        bm.setStore("shopcar",storeString);
    }

    public static void clearShopCar(BmBase bm){
        bm.setStore("shopcar","");
    }

    public static ArrayList<GoodsEntity> getOrderGoods(BmBase bm){
        String shopcarString = bm.getStore("order");
        Log.e("BMLOG","get shop car: "+shopcarString);
        ArrayList<GoodsEntity> goodslist = new ArrayList<GoodsEntity>();
        if(!shopcarString.equals("")){
            try {
                JSONArray jsonArray = new JSONArray(shopcarString);
                for(int i=0;i<jsonArray.length();i++){
                    GoodsEntity nowGoods = new GoodsEntity();
                    nowGoods.initWithJson(jsonArray.optJSONObject(i));
                    goodslist.add(nowGoods);
                }
            } catch (JSONException e) {
                clearShopCar(bm);
                e.printStackTrace();
            }
        }
        return goodslist;
    }

    /**
     * Works like saveShopCar but writes to "order", replacing any previous order list.
     */
    public static void addOrder(BmBase bm,ArrayList<GoodsEntity> goodslist){
        ArrayList<String> goodsListString = new ArrayList<String>();
        String storeString="";
        for(int i=0;i<goodslist.size();i++){
            GoodsEntity nowGoods = goodslist.get(i);
            try {
                goodsListString.add(nowGoods.toJsonString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            storeString=goodsListString.toString();
        }
        Log.e("BMLOG","add order: "+storeString);
        bm.setStore("order",storeString);
    }

    public static void clearOrder(BmBase bm){
        bm.setStore("order","");
    }

    public static void clearOrderId(BmBase bm){
        bm.setStore("oid","");
    }


    /**
     * The id is stored as given; clearOrderId writes "" to the same key.
     */
    public static void setOrderId(BmBase bm,String oid){
        bm.setStore("oid",oid);
    }

    public static String getOrderId(BmBase bm){
        return bm.getStore("oid");
    }

    /**
     * The show flag only controls the "already up to date" toast; failure messages are toasted
     * either way.
     */
    public static void update(final BmBase bm, final BmUpdateManager update, final boolean show){
        // The file name and the "down" folder under the app's private files directory are set on
        // the manager before the request is sent.
        update.setSaveFileName("xfgs.apk");
        update.setSavePath(bm.getCxt().getApplicationContext().getFilesDir().getAbsolutePath()+"/down/");
        // The request carries the stored token, which is "" when the user cannot be parsed, and
        // the current app version.
        HttpUtils.doUpdate(bm.getCxt(), Utils.getToken(bm), bm.getVersion(), new BmHttpResponseHandler<UpdateEntity>() {
            @Override
            public void onSuccess(UpdateEntity response) throws JSONException {
                Log.e("BMLOG","update request success!  url: "+response.url);
                // An empty url in the response means there is no newer version; otherwise the
                // manager gets the url and runs its own update check.
                if(!response.url.equals("")){
                    update.setUrl(response.url);
                    update.checkUpdateInfo();
                }else{
                    if(show)
                        bm.toast("当前已经是最新版本了！");
                }
            }
            @Override
            public void onFailure(BmErrorEntity errorInfo) {
                // The base handler runs first, then errMsg is shown as a toast.
                super.onFailure(errorInfo);
                bm.toast(errorInfo.errMsg);
            }
        });
    }

}
