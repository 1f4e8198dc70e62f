/*
 * Test model with a mix of field kinds for serialization: exposed strings, an integer, lists, a
 * map under a renamed key and one transient string, with initial values acting as defaults.
 */
package com.branenia.rails_droid.test.models;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class TestObject extends RemoteObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Override
	public String toString(){
		// Prints only value0, so two objects that differ in other fields print the same.
		return "value0="+this.getValue0();
	}
	
	/**
	 * The id is kept as a plain string, serialized under "id", and starts at "0".
	 */
	@SerializedName("id")@Expose
	private String objectId = "0";
	
	@Expose
	private Integer value0 = 1;
	
	public int getValue0(){
		// Unboxes value0; the int setter always stores a non-null boxed value.
		return this.value0.intValue();
	}
	
	public void setValue0(int value0){
		this.value0 = value0;
	}
	
	/**
	 * Transient, so its default "dog" is not written by Gson or by Java serialization.
	 */
	private transient String value2 = "dog";
	
	public String getValue2(){
		return value2;
	}
	
	public void setValue2(String value2){
		this.value2 = value2;
	}
	
	@Override
	public ObjectId getObjectId() {
		// Wraps the string in a new ObjectId on each call; only setObjectId(String) changes that
		// string.
		return new ObjectId(this.objectId);
	}

	@Override
	public void setObjectId(ObjectId objectId) {
	}
	
	public void setObjectId(String objectId){
		this.objectId = objectId;
	}
	
	@Expose
	private String value3;
	
	public String getValue3(){
		return value3;
	}
	
	public void setValue3(String value3){
		this.value3 = value3;
	}
	
	@Expose
	private String value1 = "bob";
	
	public String getValue1(){
		return value1;
	}
	
	public void setValue1(String value1){
		this.value1 = value1;
	}
	
	@Expose
	private ArrayList<Object> arr;
	
	public ArrayList<Object> getArr(){
		return arr;
	}
	
	public void setArr(ArrayList<Object> arr){
		this.arr = arr;
	}
	
	/**
	 * Maps the JSON key "stuff_hash" to this camel-case field.
	 */
	@Expose
	@SerializedName("stuff_hash")
	private HashMap<String, Object> stuffHash;
	
	public HashMap<String, Object> getStuffHash(){
		return this.stuffHash;
	}
	
	public void setStuffHash(HashMap<String, Object> stuffHash){
		this.stuffHash = stuffHash;
	}
	
	@SerializedName("number0")@Expose
	private Integer number0;
	
	public Integer getNumber0(){
		return number0;
	}
	
	public void setNumber0(Integer number0){
		this.number0 = number0;
	}
	
	@Expose
	private ArrayList<Object> arr2;
	
	public ArrayList<Object> getArr2(){
		return arr2;
	}
	
	public void setArr2(ArrayList<Object> arr2){
		this.arr2 = arr2;
	}

}
