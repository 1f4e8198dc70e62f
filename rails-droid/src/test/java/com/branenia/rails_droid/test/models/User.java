/*
 * Test model carrying one exposed string, anotherAttr, under the same JSON key; it has no id, as
 * getObjectId returns null and setObjectId stores nothing.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class User extends RemoteObject {

	@Override
	public ObjectId getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(ObjectId id) {
	}
	
	private static final long serialVersionUID = 1L;
	/**
	 * The explicit name equals the field name, so renaming the field keeps the JSON key unchanged.
	 */
	@SerializedName("anotherAttr")@Expose
	private String anotherAttr;
	
	public String getAnotherAttr(){
		return anotherAttr;
	}
	
	public void setAnotherAttr(String anotherAttr){
		this.anotherAttr = anotherAttr;
	}

}
