package com.pp.sdk.foundation.source;

import com.pp.sdk.foundation.bitmap.display.ImageOptions;
import com.pp.sdk.foundation.display.LoadOptions;

public class DefaultOptions {

    /** The same object as ImageOptions.getDefault. */
    public static LoadOptions getDefaultOptions() {
        return ImageOptions.getDefault();
    }
}
