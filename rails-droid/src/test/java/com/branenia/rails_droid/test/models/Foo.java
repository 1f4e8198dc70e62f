/*
 * Test model with only an id mapped to JSON, under the "id" key; it reports no nested-route
 * parent, and Bar holds one as its parent.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * Example RemoteObject, used in unit tests
 */
public final class Foo extends RemoteObject {
	private static final long serialVersionUID = 1L;
	
    @SerializedName("id")@Expose
    private ObjectId id;
    
    public Foo(){
    	
    }
    
    
    @Override
    public RemoteObject getParentObjectInNestedRoute(){
    	// Null parent, unlike Bar, BarNest and FooNest, which each return an object.
    	return null;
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
