/*
 * A minimal RemoteObject whose only state is an id, which Gson reads and writes under the JSON key
 * "id".
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * Example RemoteObject, routed as dummy_objects or dummyObjects
 */
public final class DummyObject extends RemoteObject {
	private static final long serialVersionUID = 1L;

	@SerializedName("id")@Expose
	private ObjectId id;

	@Override
	public ObjectId getObjectId() {
		return id;
	}

	@Override
	public void setObjectId(ObjectId id) {
		this.id = id;
	}
}
