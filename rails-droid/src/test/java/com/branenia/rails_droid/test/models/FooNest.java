/*
 * Mirror of BarNest: the parent it returns is a new BarNest given "1" through setObjectIdAsString,
 * whose own parent is in turn a new FooNest.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class FooNest extends RemoteObject {
	private static final long serialVersionUID = 1L;

	@SerializedName("id")@Expose
    private ObjectId id;
	
	public FooNest(){
		
	}

	@Override
	public RemoteObject getParentObjectInNestedRoute() {
		// Created per call, so no parent object is shared between callers.
		BarNest bar = new BarNest();
		bar.setObjectIdAsString("1");
		return bar;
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
