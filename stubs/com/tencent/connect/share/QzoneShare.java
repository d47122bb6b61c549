/* Stand-in for QQ's SDK (not served): the keys of a share to QQ zone, beside those of QQShare. */
package com.tencent.connect.share;

public class QzoneShare extends QQShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 2;
}
