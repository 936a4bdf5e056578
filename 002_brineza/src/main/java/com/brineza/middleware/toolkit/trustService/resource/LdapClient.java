/*
 * Declares two directory lookups, each taking one string: one returns a map, the other a list of
 * LDAPResult.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.resource.ldap.LDAPResult;

import java.util.List;
import java.util.Map;

public interface LdapClient {
    public Map<String, Object> fetchResource(String toResolve);

    public List<LDAPResult> fetchLdapResult(String toResolve);
}
