/*
 * Abstract serializable base for response models. Subclasses fill themselves from a JSON object
 * through initWithJson, which the response handler calls on an instance it creates itself.
 */
package com.zensavo.myapp.bm;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BmEntity implements Serializable{

	private static final long serialVersionUID = 5478269796773170329L;
	public abstract void initWithJson(JSONObject json);
}
