/*
 * Two-value enum with ON_LINE and OFF_LINE, ordinals 0 and 1.
 */
package com.brineza.jseapi.base.data;

public enum EventType{
    ON_LINE,OFF_LINE;
}
