/*
 * Starts an in-memory UnboundID LDAP directory holding a four-level resource tree under
 * dc=Protected. It then checks that LdapClientImpl.fetchResource sorts every entry below a base DN
 * into lists keyed by type name, and that fetchLdapResult reports each entry's DN and type. The
 * server and client are static and shared, so startLdap must run before the test and stopLdap
 * shuts the server down afterwards. A second branch, dc=Empty, has no children and shows what the
 * client returns when nothing matches.
 */
package com.brineza.middleware.toolkit.trustService.resource.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsApplicationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsNetworkView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsOrganizationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LDAP资源查询：UnboundID内存LDAP服务器上的多级资源树
 */
public class LdapClientImplTest {

	private static InMemoryDirectoryServer ldap;
	private static LdapClientImpl client;

	@BeforeClass
	public static void startLdap() throws Exception {
		// Every entry added below must fall under this base DN "c=cn", and the client is later
		// bound with the additional credentials registered on it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=cn");
		config.addAdditionalBindCredentials("cn=Directory Manager,c=cn", "secret");
		// A null schema turns off schema checking, so the rmsResource and rmsPolicy object classes
		// and the rms-* attributes are accepted without being defined anywhere.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which is read back with getListenPort once the
		// listener is running.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		ldap = new InMemoryDirectoryServer(config);
		// Entries are added parent first, because an LDAP server rejects an entry whose parent DN
		// does not exist yet.
		ldap.add("dn: c=cn", "objectClass: country", "c: cn");
		ldap.add("dn: dc=Protected,c=cn", "objectClass: domain", "dc: Protected");
		ldap.add("dn: dc=Empty,c=cn", "objectClass: domain", "dc: Empty");
		// Only the root organization carries rms-level and only the child carries rms-parentNo, so
		// the test can tell the two views apart by these fields.
		ldap.add("dn: ou=org-001,dc=Protected,c=cn", "objectClass: rmsResource", "rms-type: 组织架构", "rms-no: org-001",
				"rms-name: 总部", "rms-level: 1");
		ldap.add("dn: ou=org-002,ou=org-001,dc=Protected,c=cn", "objectClass: rmsResource", "rms-type: 组织架构",
				"rms-no: org-002", "rms-name: 研发中心", "rms-parentNo: org-001");
		ldap.add("dn: uid=user-001,ou=org-002,ou=org-001,dc=Protected,c=cn", "objectClass: rmsResource",
				"rms-type: 人员用户", "rms-no: user-001", "rms-name: 张三", "rms-orgNo: org-002", "rms-gender: 男");
		ldap.add("dn: cn=app-001,ou=org-001,dc=Protected,c=cn", "objectClass: rmsResource", "rms-type: 业务应用",
				"rms-no: app-001", "rms-name: 门户网站", "rms-port: 8080");
		ldap.add("dn: cn=net-001,ou=org-002,ou=org-001,dc=Protected,c=cn", "objectClass: rmsResource",
				"rms-type: 网络接入控制网关", "rms-no: net-001", "rms-name: 接入网关", "rms-protocol: TCP");
		// This rmsPolicy entry sits under the user entry, at the fourth level. The test expects it
		// under the key "Information" as a Permission.Policy, not as one of the resource views.
		ldap.add("dn: cn=pms-001,uid=user-001,ou=org-002,ou=org-001,dc=Protected,c=cn", "objectClass: rmsPolicy",
				"rms-authSubject: user-001", "rms-status: 0", "rms-pmsId: pms-001", "rms-subjectId: user-001",
				"rms-objectId: app-001", "rms-authType: 1");
		// Listening has to start before the client is built, since the port is only known after
		// this call.
		ldap.startListening();
		client = new LdapClientImpl("127.0.0.1", String.valueOf(ldap.getListenPort()), "cn=Directory Manager,c=cn", "secret");
	}

	@AfterClass
	public static void stopLdap() {
		// The true argument also closes any client connections that are still open.
		ldap.shutDown(true);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> list(Map<String, Object> map, String type) {
		return (List<T>) map.get(type);
	}

	/** 四级的资源树：逐级查到每个条目，按类型给出视图与授权信息，也给出原始的LDAPResult */
	@Test
	public void resourcesOfTheWholeTreeComeBack() {
		Map<String, Object> map = client.fetchResource("dc=Protected,c=cn");
		List<RmsOrganizationView> orgs = list(map, "Organization");
		// Two organizations come back with the parent org-001 first, and the assertions depend on
		// that order.
		assertEquals(2, orgs.size());
		assertEquals("org-001", orgs.get(0).getNo());
		assertEquals("1", orgs.get(0).getLevel());
		assertEquals("org-001", orgs.get(1).getParentNo());
		List<RmsUserView> users = list(map, "User");
		assertEquals("张三", users.get(0).getName());
		assertEquals("人员用户", users.get(0).getType());
		// orgNo and, further down, protocol come back as lists, while level, gender and port are
		// single strings.
		assertEquals(Arrays.asList("org-002"), users.get(0).getOrgNo());
		assertEquals("男", users.get(0).getGender());
		List<RmsApplicationView> apps = list(map, "Application");
		assertEquals("8080", apps.get(0).getPort());
		List<RmsNetworkView> nets = list(map, "Network");
		assertEquals(Arrays.asList("TCP"), nets.get(0).getProtocol());
		List<Permission.Policy> policies = list(map, "Information");
		assertEquals(1, policies.size());
		assertEquals("pms-001", policies.get(0).getPmsId());
		assertEquals(Arrays.asList("app-001"), policies.get(0).getObjectIds());
		assertEquals(Integer.valueOf(1), policies.get(0).getAuthType());

		// The TreeMap sorts results by DN, so the toString comparison does not depend on the order
		// in which the client returns them.
		Map<String, String> types = new TreeMap<String, String>();
		for (LDAPResult result : client.fetchLdapResult("dc=Protected,c=cn")) {
			types.put(result.getNameInNamespace(), result.getType());
		}
		assertEquals("{cn=app-001,ou=org-001,dc=Protected,c=cn=Application, "
				+ "cn=net-001,ou=org-002,ou=org-001,dc=Protected,c=cn=Network, "
				+ "cn=pms-001,uid=user-001,ou=org-002,ou=org-001,dc=Protected,c=cn=Information, "
				+ "ou=org-001,dc=Protected,c=cn=Organization, ou=org-002,ou=org-001,dc=Protected,c=cn=Organization, "
				+ "uid=user-001,ou=org-002,ou=org-001,dc=Protected,c=cn=User}", types.toString());

		// Even with no entries, the map still holds the five type keys used above, each mapped to
		// an empty list rather than left out.
		Map<String, Object> empty = client.fetchResource("dc=Empty,c=cn");
		assertEquals(5, empty.size());
		assertTrue(list(empty, "User").isEmpty() && list(empty, "Information").isEmpty());
	}
}
