/*
 * Test model whose nested-route parent is the Foo in its foo field, with only id mapped to JSON.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Bar extends RemoteObject {
	private static final long serialVersionUID = 1L;

	@SerializedName("id")@Expose
    ObjectId id;
	
	/**
	 * Transient, so neither Gson nor Java serialization writes it; it starts as a new Foo with no
	 * id set.
	 */
	public transient Foo foo = new Foo();

	@Override
	public RemoteObject getParentObjectInNestedRoute() {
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
