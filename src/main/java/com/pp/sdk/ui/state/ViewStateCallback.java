package com.pp.sdk.ui.state;

import android.os.Bundle;
import android.view.View;

// ***************************************************************
//  文件: ViewStateCallback.java
//  描述: 视图点击/长按事件的回调接口
// ***************************************************************
public interface ViewStateCallback {

    /**
     * 长按事件, 返回true表示已处理
     */
    boolean onViewLongEvent(View view, Bundle data);

    /**
     * 点击事件
     */
    void onViewEvent(View view, Bundle data);
}
