/*
 * Pushes one user resource through each registration template, httpclient3 and httpclient4, to the
 * registry at /rms. It then checks what the registry kept and how a refusal comes back. user()
 * builds the Resources. Register and Register4 differ only in their base class: each sets the URL
 * in its constructor and returns the prepared resources from buildResources.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.middleware.toolkit.trustService.StandIns;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Operation;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * 资源注册：httpclient3与httpclient4两种模板，对资源注册服务替身
 */
public class ResourceRegisterTemplateTest {

	@ClassRule
	public static StandIns servers = new StandIns();

	/** one user resource to push */
	static Resources user(String no, String name) {
		// Also used by ResourceSynchronizationTest, which signs these resources as push content.
		Operation operation = new Operation();
		operation.setResourceType("User");
		operation.setRequestType("push");
		ResourceProperty org = new ResourceProperty();
		// The property carries org-001 under the given OID, and the registry check later looks for
		// org-001 in the kept text.
		org.setOid("1.2.156.10197.6.1.2.301.2.107");
		org.setValue("org-001");
		Resource user = new Resource();
		user.setResourceType("User");
		user.setNo(no);
		// rmsId is rms- followed by the number, so u-3 gives rms-u-3, as asserted.
		user.setRmsId("rms-" + no);
		user.setName(name);
		user.setStatus(0);
		user.getProperties().add(org);
		Resources resources = new Resources();
		resources.setOperation(operation);
		resources.setResourceList(Collections.singletonList(user));
		return resources;
	}

	static class Register extends AbstractResourceRegisterTemplate {
		final Resources resources;

		Register(Resources resources) {
			this.resources = resources;
			// url() reads the running servers, so the class rule must have started them before a
			// template is built.
			setResouceRegisterUrl(servers.url("/rms"));
		}

		@Override
		protected Resources buildResources() {
			return resources;
		}
	}

	static class Register4 extends com.brineza.middleware.toolkit.trustService.resource.httpclient4.AbstractResourceRegisterTemplate {
		final Resources resources;

		Register4(Resources resources) {
			this.resources = resources;
			setResouceRegisterUrl(servers.url("/rms"));
		}

		@Override
		protected Resources buildResources() {
			return resources;
		}
	}

	@Test
	public void registerResourceHandsTheResourcesOver() {
		TrustServiceResponse r3 = new Register(user("u-3", "张三")).registerResource();
		TrustServiceResponse r4 = new Register4(user("u-4", "李四")).registerResource();
		assertEquals(0, r3.getStatus());
		assertEquals(0, r4.getStatus());
		String kept = servers.servers().getRegistry().getResource("u-3");
		assertTrue(kept, kept.contains("张三") && kept.contains("rms-u-3") && kept.contains("org-001"));
		assertTrue(servers.servers().getRegistry().getResource("u-4").contains("李四"));
	}

	@Test
	public void refusalComesBackAsTheResult() {
		// An empty number makes the registry refuse. The reason counts resources from 1, and the
		// refusal returns as status 1 rather than as an exception.
		TrustServiceResponse r = new Register(user("", "nobody")).registerResource();
		assertEquals(1, r.getStatus());
		assertEquals("resource 1 has no no", r.getFailReason());
	}
}
