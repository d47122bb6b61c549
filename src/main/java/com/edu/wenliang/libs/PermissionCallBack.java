/*
 * Receives whether every requested permission was granted.
 */
package com.edu.wenliang.libs;

public interface PermissionCallBack {
    void onPermissionCallBack(Boolean success);
}
