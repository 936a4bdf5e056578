/*
 * Calls the authorization service over HTTP for a subject and object pair without certificates. It
 * then unwraps the response down to its result and prints either the failure reason or the
 * permitted objects and policy details. A second test decodes a fixed Base64 string and prints it
 * as UTF-8 text.
 */
package com.brineza.middleware.toolkit.trustService.authorization;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.authorization.httpclient4.impl.AuthentificationClientImpl;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthentificationResponse;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthentificationResult;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.junit.Test;

public class AuthentificationClientTest {

	@Test
	public void testAuthentification() throws TrustServiceException {
		String remoteAddress = "http://auth-server.example:9011/endpoint/api/check/201903";
		String pepId = "YOUR_SYSTEM_ID"; //应用系统编号
		String subject = "YOUR_USER_ID"; //主体
		String object = "all"; //客体

		AuthentificationClientImpl client = new AuthentificationClientImpl(remoteAddress, pepId);
		// Passing null for both certificates makes the client send an unsigned type 0 request and
		// parse the response from its text, without an authentication certificate.
		TrustServiceMessage m = client.authenticate(subject, object,null,null);
		if(m == null)
			System.out.println("鉴权失败");
		AuthentificationResponse response = new AuthentificationResponse(m.getSignatureContent());
		if(response == null)
			System.out.println("鉴权失败");
		AuthentificationResponse.AuthRespContent content = response.getContent();
		if(content == null)
			System.out.println("鉴权失败");
		AuthentificationResult authResult = content.getResult();
		if(authResult == null)
			System.out.println("鉴权失败");
		// Any non-zero status counts as denial, so the test prints the reason and returns before
		// it reads any policies.
		if(authResult.getStatus() != 0){
			System.out.println("鉴权失败, " + authResult.getFailReason());
			return;
		}
		System.out.println(authResult.getPolicies().size());
		List<Permission.Policy> policies = authResult.getPolicies();
		if(policies.size() == 1){
			
		}
		// When the request was for "all", every permitted object id of each policy is printed.
		// Otherwise each policy must carry at least one object id, because only the first id is
		// shown, together with the subject and the validity window.
		for(Permission.Policy policy : policies){
			List<String> objs = policy.getObjectIds();
			// 如果请求的客体是全部客体，则返回全部有访问权限的客体
			if("all".equalsIgnoreCase(object)){
				for(String obj : objs){
					System.out.println("可以访问的客体资源的编码" + obj);
				}
			}else{
				System.out.println("主体资源编码：" + policy.getSubjectId());
				System.out.println("客体资源编码：" + policy.getObjectIds().get(0));
				System.out.println("权限有效期: " + 
						policy.getNotBefore() + "----" + policy.getNotAfter() 
						);
			}
		}
		
	}
	
	@Test
	public void testBase64decode() throws UnsupportedEncodingException{
		// Uses the same Base64 codec as the client, which also tries this kind of decoding on
		// response bodies before it parses them.
		byte[] aa = Base64.decode("PD94bWwgdmVyc2lvbj0nMS4wJyBlbmNvZGluZz0ndXRmLTgnPz48c2lnbmF0dXJlQ29udGVudD48bm9uY2U+dFF4Vk9vYUozZDU0cmJqZzJvVnJuS3FON0NuUGZQc2JYSEE3TklHZHdXd211L0Fvc0VsQmZmc3U2NzUvZHRYNEV5cVB5OG9WQkxjZm9pTDlvbG5OYkE9PTwvbm9uY2U+PGNvbnRlbnQ+PHJlc3VsdD48c3RhdHVzPjE8L3N0YXR1cz48ZmFpbFJlYXNvbj5Vbmtub3duIHJlc291cmNlcyBvZiBwZXAsIHN1YmplY3QgYW5kIG9iamVjdCEgcGVwSWQgPSA1MWNlNTQyOS02ZDhjLTQxZGItODQ4ZS0yN2E4NjEzMDZiNTcsIHN1YmplY3RJZCA9IGM1MWVjNGEwLWNiNWItNDU3Yy04ZGI3LTBmNGQ1ZjUxZjFhOCwgb2JqZWN0SWQgPSA2YjY5MGFkZi1mYzEyLTQ5YjEtYTQ4Yy01ZjZiNjYyNmIyYmE8L2ZhaWxSZWFzb24+PHBvbGljeS8+PC9yZXN1bHQ+PC9jb250ZW50Pjwvc2lnbmF0dXJlQ29udGVudD4=".getBytes());
		System.out.println("base64decode:"+ new String(aa,"UTF-8"));
	}
}
