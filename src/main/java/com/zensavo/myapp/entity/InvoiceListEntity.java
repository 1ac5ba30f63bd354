package com.zensavo.myapp.entity;

import com.zensavo.myapp.bm.BmEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The invoices of an answer's "list" array, one InvoiceEntity each.
 */
public class InvoiceListEntity extends BmEntity {

    private static final long serialVersionUID = 7137821154653474332L;
    public ArrayList<InvoiceEntity> invoiceListEntity;

    /**
     * The list starts empty so callers never see null, even when the JSON has no list.
     */
    public InvoiceListEntity() {
        this.invoiceListEntity = new ArrayList<InvoiceEntity>();
    }

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray listJson = json.optJSONArray("list");
        // A missing or non-array "list" key leaves the list empty.
        if (listJson != null) {
            // Adds one entry per array element, in order, after any already there. A second call
            // therefore adds to the earlier entries.
            for (int i = 0; i < listJson.length(); i++) {
                InvoiceEntity invoiceEntity = new InvoiceEntity();
                // A non-object element is passed on as null.
                invoiceEntity.initWithJson(listJson.optJSONObject(i));
                invoiceListEntity.add(invoiceEntity);
            }
        }
    }

}
