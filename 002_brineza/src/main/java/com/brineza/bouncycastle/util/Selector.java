package com.brineza.bouncycastle.util;

/**
 * clone is redeclared public so a selector can be copied through this interface.
 */
public interface Selector
    extends Cloneable
{
    /**
     * Return true if the passed in object matches the selection criteria defined by this selector.
     *
     * @param obj the object to be tested.
     * @return true if the object matches the criteria, false otherwise.
     */
    public boolean match(Object obj);

    /**
     * Return a copy of this selector.
     * @return a copy object.
     */
    public Object clone();
}
