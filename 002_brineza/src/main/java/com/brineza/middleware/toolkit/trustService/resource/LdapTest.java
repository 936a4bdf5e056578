/*
 * Command-line run that builds an LdapClientImpl from fixed connection settings, calls
 * fetchLdapResult for one base name and prints the returned list; nothing is checked.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.resource.ldap.LDAPResult;
import com.brineza.middleware.toolkit.trustService.resource.ldap.LdapClientImpl;

import java.util.List;

public class LdapTest {

    public static void main(String[] args) {
        String host = "192.168.10.3";
        String port = "389";
        String account = "cn=Directory Manager,c=cn";
        String password = "secret";
        LdapClient client = new LdapClientImpl(host, port, account, password);
        List<LDAPResult> result = client.fetchLdapResult("dc=Protected,c=cn");
        System.out.println(result);
    }
}
