// Stand-in for Huawei AppGallery Connect APMS (not served by any registry): does nothing.
package com.huawei.agconnect.apms.hilog;

public class HiLogAbility {

    public HiLogAbility(String tag, int maxLength, String appId, boolean enabled) {
    }
}
