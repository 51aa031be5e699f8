package com.tapsdk.tapad.internal.net.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Subclassed anonymously to capture a generic type, such as BaseResponse&lt;AdExpoResult&gt;.
 */
public abstract class TypeReference<T> {
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
