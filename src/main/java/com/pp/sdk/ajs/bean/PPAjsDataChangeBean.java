package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 下载结果数据变化的bean
 */
public class PPAjsDataChangeBean {
    /**
     * 资源目标状态
     */
    @SerializedName("key_target_state")
    public int targetState;

    /**
     * 应用的包名
     */
    @SerializedName("key_package_name")
    public String packageName;

    /**
     * 游戏APPID
     */
    @SerializedName("key_app_id")
    public int appId;

    /**
     * 游戏的版本id
     */
    @SerializedName("key_version_id")
    public int versionId;

    /**
     * 游戏的大小
     */
    @SerializedName("key_size")
    public String size;

    /**
     * 落地页数据透传
     */
    @SerializedName("key_tpdata")
    public String tpData = "";
}
