package com.brineza.bouncycastle.util;

import java.util.Collection;

/**
 * The returned collection is raw; element types depend on the store queried.
 */
public interface Store
{
    /**
     * Return a collection of objects that match the passed in Selector
     *
     * @param selector the selector to match against.
     * @return a possibly empty collection of matching objects.
     * @throws StoreException
     */
    public Collection getMatches(Selector selector)
        throws StoreException;
}
