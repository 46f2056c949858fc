package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.util.DeviceInfo;
import com.pp.sdk.util.SdkConstants;

/**
 * 获取Pp版本信息
 */
public class PPAjsClientBean {

    /**
     * pp的版本号
     */
    @SerializedName("versionCode")
    public int versionCode = 200;

    /**
     * pp的版本名
     */
    @SerializedName("versionName")
    public String versionName = "2.0.0";

    /**
     * UUID
     */
    @SerializedName("uuid")
    public String uuid = DeviceInfo.getUuid(AppGlobals.getAppContext());

    /**
     * 产品id
     */
    @SerializedName("productId")
    public int productId = SdkConstants.productId;

    /**
     * 渠道id
     */
    @SerializedName("ch")
    public String ch = SdkConstants.channel;

    /**
     * 渠道来源
     */
    @SerializedName("chSrc")
    public String chSrc = SdkConstants.channelSrc;

}
