/*
 * A test model that Gson maps to and from JSON, extending RemoteObject with exposed fields, some
 * renamed to JSON keys. name starts as "test" and value0 as 1, while transient fields stay out of
 * serialization. equals and hashCode are built with the commons-lang builders.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class TestRemoteObject extends RemoteObject {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString(){
        // A null id prints as "null" instead of calling stringify on it.
        return "id2: "+(id == null ? null : id.stringify())+", name: "+getName()+", title: "+getTitle();
    }
    
    @Expose
    private String name = "test";
    
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		name = aName;
	}

    @Expose
    private String title;
    
    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * getObjectId and setObjectId read and write this field, so the object id travels under the
	 * JSON key "id".
	 */
	@SerializedName("id")@Expose
	protected ObjectId id;

	@Override
	public ObjectId getObjectId() {
		return id;
	}
	
	@Override
	public void setObjectId(ObjectId id) {
		this.id = id;
	}
	
	@Expose
	private Integer value0 = 1;
	
	/**
	 * Maps the JSON key "num_of_children" to this field.
	 */
	@SerializedName("num_of_children")@Expose
	private Integer numOfChildren;
	
	public Integer getValue0(){
		return this.value0;
	}
	
	public void setValue0(Integer value0){
		this.value0 = value0;
	}
	
	public Integer getNumOfChildren() {
		return numOfChildren;
	}

	public void setNumOfChildren(Integer numOfChildren) {
		this.numOfChildren = numOfChildren;
	}

	@Expose
	private ArrayList<String> arr;
	
	public ArrayList<String> getArr(){
		return arr;
	}
	
	public void setArr(ArrayList<String> arr){
		this.arr = arr;
	}
	
	/**
	 * Serialized under the JSON key "stuff_hash", not the field name.
	 */
	@Expose
	@SerializedName("stuff_hash")
	private HashMap<String, String> stuffHash;
	
	public HashMap<String, String> getStuffHash(){
		return this.stuffHash;
	}
	
	public void setStuffHash(HashMap<String, String> stuffHash){
		this.stuffHash = stuffHash;
	}
	
	/**
	 * Transient, so Gson neither sends nor reads these two fields.
	 */
	public transient String value = "oops";
	
	public transient Date date = null;
	
	@Override
	public boolean equals(Object aThat) {
		boolean result = false;
		if(this==aThat){
			result = true;
		}

		// This check always sets the result, so the identity check above is overwritten. A
		// same-instance comparison still goes through super.equals and title.
		if(!(aThat instanceof TestRemoteObject)){
			result = false;
		}else{
			TestRemoteObject that = (TestRemoteObject)aThat;
		    // appendSuper lets RemoteObject's equals decide first. EqualsBuilder then compares
		    // titles without throwing on null, so two objects whose super check passes and whose
		    // titles are both null are equal.
		    result = new EqualsBuilder().appendSuper(super.equals(aThat)).append(this.getTitle(), that.getTitle()).isEquals();
		}
		return result;
	}
	
	/**
	 * Uses id, name and title with HashCodeBuilder seeds 17 and 37, while equals compares
	 * super.equals and title.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		// HashCodeBuilder folds in a null id, name or title without throwing, so unset fields
		// still give a hash.
		builder.append(getObjectId()).append(getName()).append(getTitle());
	    return builder.toHashCode();
	}
}
