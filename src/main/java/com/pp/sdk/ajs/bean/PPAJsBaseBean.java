package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope for each message to or from the JavaScript side; data carries a payload of type V, and
 * the other fields identify the call and its callback.
 */
public class PPAJsBaseBean<V> implements Serializable {
	 private static final long serialVersionUID = 7651183357323840386L;
	 
	 /**
	  * Javascript callback method  Encoding
	  */
	 @SerializedName("key_js_callback")
	 public int jsCallBack;
	 
	 /**
	  * Javascript callback method
	  */
	 @SerializedName("key_callback_method")
	 public String jsCallBackMethod;
	 
	 /**
	  * Data transmitted
	  */
	 @SerializedName("key_data")
     public V data;
	 
	 /**
	  * Pass-through data
	  */
	 @SerializedName("key_tpdata")
	 public String tpData;
	 
	 
	 /**
	  * JS method id
	  */
	 @SerializedName("key_method_id")
	 public int methodId;

	 
}
