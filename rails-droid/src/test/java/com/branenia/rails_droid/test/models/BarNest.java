/*
 * Test model paired with FooNest: each builds a fresh instance of the other as its nested-route
 * parent, so following parents alternates between the two types without reaching null.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class BarNest extends RemoteObject {
	private static final long serialVersionUID = 1L;

	@SerializedName("id")@Expose
    private ObjectId id;
	
	public BarNest(){
		
	}

	@Override
	public RemoteObject getParentObjectInNestedRoute() {
		// Built anew on each call, with "2" passed to setObjectIdAsString, so callers never share
		// one parent instance.
		FooNest foo = new FooNest();
		foo.setObjectIdAsString("2");
		return foo;
	}

	@Override
	public ObjectId getObjectId() {
		return id;
	}
	
	@Override
	public void setObjectId(ObjectId id) {
		this.id = id;
	}
}
