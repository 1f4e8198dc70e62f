package com.branenia.sdk.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.sdk.acl.IAuthenticatable;
import com.branenia.sdk.acl.Role;
import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * The kind of user class an app hands in: its exposed fields are what the login answer fills.
 */
public class User extends RemoteObject implements IAuthenticatable {

	@Expose
	private ObjectId id;

	@Expose
	private String username;

	@Expose
	private Map<String, Role> roles;

	@Override
	public ObjectId getObjectId() {
		return id;
	}

	@Override
	public void setObjectId(ObjectId id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public Map<String, Role> getRoles() {
		return roles;
	}
}
