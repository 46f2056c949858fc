package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

/**
 * pp root Get a list of data related to local applications
 */
 public class PPAJsAppsBean {

     /**
      * Application name
      */
     @SerializedName("key_res_name")
     public String resName;

     /**
      * Application package name
      */
     @SerializedName("key_package_name")
     public String packageName;

     /**
      * Application type
      */
     @SerializedName("key_res_type")
     public byte resType;

     /**
      * Application id
      */
     @SerializedName("key_app_id")
     public int appId;

     /**
      * Landing page pass-through data
      */
     @SerializedName("key_tpdata")
     public String tpData;

     /**
      * Application version id
      */
     @SerializedName("key_version_id")
     public int versionId;

     /**
      * Application version number
      */
     @SerializedName("key_version_code")
     public int versionCode;



 }
