/*
 * Runs two JUnit tests against a remote identity service at a fixed address. The challenge test
 * passes only if generatorChallenge throws TrustServiceException. The ticket test sends fixed
 * strings and prints the returned result.
 */
package com.brineza.middleware.toolkit.trustService.identity;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import org.junit.Test;

public class IdentityHttppostClientImplTest {

    /**
     * A new client is built for each test instance, so both tests use the same address but not the
     * same object.
     */
    private IdentityServiceClient client = new IdentityServiceClientImpl("http://10.1.1.20:10318");

    @Test(expected= TrustServiceException.class)
    public void test_generatorChallenge() {
       client.generatorChallenge();
    }


    @Test
    public void test_verifyIdentityTicket() {

        // Nothing is asserted here, so this test fails only if the call throws.
        VerifyMiddleResult result = client.verifyIdentityTicket("111","e34t", "asrfsdg");

        System.out.println(result);

    }

}
