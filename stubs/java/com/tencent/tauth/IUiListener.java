/*
 * Plain stand-in for Tencent's QQ sign-in SDK (com.tencent.tauth), not the real SDK: the
 * listener that hears the login result.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
