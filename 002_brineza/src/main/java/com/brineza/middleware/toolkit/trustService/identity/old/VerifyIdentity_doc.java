/*
 * Fetches a challenge from the identity service and, in a separate call, checks a signed token
 * against a challenge. The check decodes the service's Base64 reply into a
 * VerifyIdentityTicketResult and returns the user's rmsid as the login account.
 */
package com.brineza.middleware.toolkit.trustService.identity.old;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.identity.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityTicketResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

public class VerifyIdentity_doc
{
  public String getIdentityVerifyChallenge()
  {
    IdentityServiceClient ivsc = new IdentityServiceClientImpl("http://10.1.1.20:10318");
  
    return ivsc.generatorChallenge();
  }
  
  public String loginViaIdentityVerifyService(String challenge, String signAndToken)
    throws Exception
  {
    IdentityServiceClient ivsc = new IdentityServiceClientImpl("http://10.1.1.20:10318/VerifyIdentityTicket");
    
    VerifyMiddleResult verifyIdTRet = 
      ivsc.verifyIdentityTicket(challenge, signAndToken, "asrfsdg");
    
    // The reply's result text is Base64-decoded into XML bytes, which the one-argument constructor
    // reads as UTF-8.
    VerifyIdentityTicketResult vitr = new 
      VerifyIdentityTicketResult(Base64.decode(verifyIdTRet.getResult()));
    // Any non-zero code aborts. The parser copies the error text only when the code is 1, so for
    // any other failure code the exception message is null.
    if (vitr.getResult() != 0) {
      throw new Exception(vitr.getError());
    }
    String loginAccount;
    if (vitr.getUserinfo().getRmsid() == null) {
      throw new Exception("统一认证返回消息错误，不包含用户信息.");
    }
    loginAccount = vitr.getUserinfo().getRmsid();
    return loginAccount;
  }
}
