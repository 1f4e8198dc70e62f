/*
 * Holds one role's name and four CRUD flags, read from JSON by Gson and checked per action through
 * getPermissionForAction.
 */
package com.branenia.sdk.acl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A named role and the CRUD actions it grants.
 */
public class Role {

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("can_read")
	private boolean canRead;

	@Expose
	@SerializedName("can_create")
	private boolean canCreate;

	@Expose
	@SerializedName("can_update")
	private boolean canUpdate;

	@Expose
	@SerializedName("can_delete")
	private boolean canDelete;

	/**
	 * Used by deserialization; any flag the JSON omits stays false, which denies that action.
	 */
	public Role() {
	}

	public Role(String name, boolean canRead, boolean canCreate, boolean canUpdate, boolean canDelete) {
		this.name = name;
		this.canRead = canRead;
		this.canCreate = canCreate;
		this.canUpdate = canUpdate;
		this.canDelete = canDelete;
	}

	public String getName() {
		return name;
	}

	public boolean getCanRead() {
		return canRead;
	}

	public boolean getCanCreate() {
		return canCreate;
	}

	public boolean getCanUpdate() {
		return canUpdate;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	/**
	 * Maps the action to its flag, e.g. UPDATE returns canUpdate; a null action throws
	 * NullPointerException at the switch.
	 */
	public boolean getPermissionForAction(AllowedAction action) {
		switch (action) {
			case READ:
				return canRead;
			case CREATE:
				return canCreate;
			case UPDATE:
				return canUpdate;
			case DELETE:
				return canDelete;
			default:
				throw new IllegalArgumentException("Unknown action: " + action);
		}
	}
}
