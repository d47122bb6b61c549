/* Stand-in for QQ's SDK (not served): the listener its calls answer. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
