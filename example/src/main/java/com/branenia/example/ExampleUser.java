/*
 * Holds the user the back end returns on login, read through Gson. The JSON key id fills the
 * object id that getObjectId and setObjectId share with RemoteObject, while username and roles are
 * read as they arrive. getRoles hands out the stored map itself, whose keys Example prints as role
 * names.
 */
package com.branenia.example;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.sdk.acl.IAuthenticatable;
import com.branenia.sdk.acl.Role;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The app's own user class, as the back end answers a login: id, username and roles.
 */
public final class ExampleUser extends RemoteObject implements IAuthenticatable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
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
