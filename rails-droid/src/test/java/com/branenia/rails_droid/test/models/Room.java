/*
 * Test model with an id, a name and a group id, mapped for Gson to the JSON keys id, name and
 * group_id.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * A user's own RemoteObject, routed as rooms
 */
public final class Room extends RemoteObject {
	private static final long serialVersionUID = 1L;

	@SerializedName("id")@Expose
	private ObjectId id;

	@Expose
	private String name;

	/**
	 * The JSON key group_id maps to the Java field groupId, which the fetch test checks after a
	 * round trip.
	 */
	@SerializedName("group_id")@Expose
	private String groupId;

	@Override
	public ObjectId getObjectId() {
		return id;
	}

	@Override
	public void setObjectId(ObjectId id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
