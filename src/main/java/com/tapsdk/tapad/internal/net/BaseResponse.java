/*
 * Generic wrapper whose data field Gson fills from the reply's "data" member.
 */
package com.tapsdk.tapad.internal.net;

public class BaseResponse<T> {
    public T data;
}
