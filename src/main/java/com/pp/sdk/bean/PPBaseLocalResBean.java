package com.pp.sdk.bean;

/**
 * A resource that lies on this device.
 */
public abstract class PPBaseLocalResBean extends PPBaseResBean {
}
