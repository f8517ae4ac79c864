// Stand-in for Huawei AppGallery Connect APMS (not served by any registry): the app names only the type.
package com.huawei.agconnect.apms.util;

public class Session {
}
