/*
 * Reads an LDAP subtree over a simple bind and returns its entries, either split into Resource
 * views and information policies or as raw LDAPResult rows. Both public methods first require all
 * four connection settings and the start DN to be non-blank. Each one then builds the JNDI
 * environment, connects, traverses the tree and closes the context in finally. The traversal reads
 * one entry per call at object scope and enqueues its direct children. It keeps recursing while
 * the queue is non-empty, so entries are visited breadth-first and the recursion depth equals the
 * number of entries visited.
 */
package com.brineza.middleware.toolkit.trustService.resource.ldap;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.resource.LdapClient;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * 从LDAP服务器查询资源信息的客户端
 */
public class LdapClientImpl implements LdapClient {

	String host;
	String port;
	String account;
	String password;

	public LdapClientImpl() {

	}

	/**
	 * Setters can supply the same values after the no-argument constructor.
	 */
	public LdapClientImpl(String host, String port, String account, String password) {
		this.host = host;
		this.port = port;
		this.account = account;
		this.password = password;
	}

	@Override
	public Map<String, Object> fetchResource(String startDn) {
		// Any blank or null value among host, port, account, password or start DN skips the
		// connection and throws the message below.
		if (!StringUtil.isNullOrBlank(host) && !StringUtil.isNullOrBlank(port) && !StringUtil.isNullOrBlank(account)
				&& !StringUtil.isNullOrBlank(password) && !StringUtil.isNullOrBlank(startDn)) {
			Hashtable<String, String> ldapParas = new Hashtable<String, String>();
			// 请求的 URL;
			ldapParas.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
			// 认证账号.
			ldapParas.put(Context.SECURITY_PRINCIPAL, account);
			// 身份验证的密码.
			ldapParas.put(Context.SECURITY_CREDENTIALS, password);
			// 认证的登陆方式
			ldapParas.put(Context.SECURITY_AUTHENTICATION, "simple");
			LdapContext ctx = null;
			List<Resource> resources = new ArrayList<Resource>();
			List<Permission.Policy> informationList = new ArrayList<Permission.Policy>();
			// 待遍历的树节点
			Queue<String> subTreeNodes = new LinkedList<String>();
			try {
				ctx = connectLdap(ldapParas);
				findResources(startDn, ctx, subTreeNodes, resources, informationList);
				// Resource entries are grouped by ResourceFormatter, and the information policies
				// are added to the same map under the Information enum name.
				Map<String, Object> resouceMap = ResourceFormatter.formatToViews(resources);
				resouceMap.put(ResourceTypeEnum.Information.name(), informationList);
				return resouceMap;
			} catch (StackOverflowError e) {
				throw new TrustServiceException("LDAP查询出错：超出可查询容量，建议不超过3000条！" + e.getMessage(), e);
			} catch (Exception e) {
				throw new TrustServiceException("LDAP查询出错：" + e.getMessage(), e);
			} finally {
				// closeLdap accepts the null left behind when connecting failed.
				closeLdap(ctx);
			}
		} else {
			throw new TrustServiceException("存在空参数，请先设置参数");
		}
	}

	private void findResources(String startDn, LdapContext ctx, Queue<String> subTreeNodes, List<Resource> resources,
			List<Permission.Policy> informationList) throws Exception {
		// The first call has an empty queue and uses startDn. Later calls ignore the passed DN and
		// take the queue head; for root R with children A and B, and C under A, calls read R, A,
		// B, C in that order.
		if (subTreeNodes.size() > 0) {
			startDn = subTreeNodes.poll();
		}
		SearchControls controls = new SearchControls();
		// Object scope returns only the entry at this DN, not its children.
		controls.setSearchScope(SearchControls.OBJECT_SCOPE);
		NamingEnumeration<SearchResult> results = ctx.search(startDn, "(objectclass=*)", controls);
		// 格式化查询结果
		List<LDAPResult> ldapResults = ResourceFormatter.format(results);
		for (LDAPResult result : ldapResults) {

			// 属于信息的话，则作为信息对象来处理，否则为资源对象来处理
			if (ResourceTypeEnum.Information.name().equalsIgnoreCase(result.getType())) {
				Permission.Policy policy = ResourceFormatter.formatToInformation(result);
				// Entries the formatter turns into null are dropped.
				if (policy != null) {
					informationList.add(policy);
				}
			} else {
				Resource resoure = ResourceFormatter.format(result);
				if (resoure != null) {
					resources.add(resoure);
				}
			}
		}

		SearchControls subControls = new SearchControls();
		// One-level scope lists only direct children; their full DNs join the queue tail, which
		// gives the breadth-first order.
		subControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		NamingEnumeration<SearchResult> subResults = ctx.search(startDn, "(objectclass=*)", subControls);
		while (subResults.hasMore()) {
			SearchResult res = subResults.next();
			String namespace = res.getNameInNamespace();
			subTreeNodes.offer(namespace);
		}
		// Recursion continues while any child remains queued, so a lone entry with no children
		// ends after a single call.
		if (subTreeNodes.size() > 0) {
			findResources(startDn, ctx, subTreeNodes, resources, informationList);
		}
	}

	/**
	 * Same checks, connection and traversal as fetchResource, but every entry is kept as a raw
	 * LDAPResult.
	 */
	@Override
	public List<LDAPResult> fetchLdapResult(String startDn) {
		if (!StringUtil.isNullOrBlank(host) && !StringUtil.isNullOrBlank(port) && !StringUtil.isNullOrBlank(account)
				&& !StringUtil.isNullOrBlank(password) && !StringUtil.isNullOrBlank(startDn)) {
			Hashtable<String, String> ldapParas = new Hashtable<String, String>();
			// 请求的 URL;
			ldapParas.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
			// 认证账号.
			ldapParas.put(Context.SECURITY_PRINCIPAL, account);
			// 身份验证的密码.
			ldapParas.put(Context.SECURITY_CREDENTIALS, password);
			// 认证的登陆方式
			ldapParas.put(Context.SECURITY_AUTHENTICATION, "simple");
			LdapContext ctx = null;
			List<LDAPResult> resources = new ArrayList<LDAPResult>();
			Queue<String> subTreeNodes = new LinkedList<String>();
			try {
				ctx = connectLdap(ldapParas);
				findLdapResults(startDn, ctx, subTreeNodes, resources);
				return resources;
			} catch (StackOverflowError e) {
				throw new TrustServiceException("LDAP查询出错：超出可查询容量，建议不超过3000条！" + e.getMessage(), e);
			} catch (Exception e) {
				throw new TrustServiceException("LDAP查询出错：" + e.getMessage(), e);
			} finally {
				closeLdap(ctx);
			}
		} else {
			throw new TrustServiceException("存在空参数，请先设置参数");
		}
	}

	private void findLdapResults(String startDn, LdapContext ctx, Queue<String> subTreeNodes, List<LDAPResult> resources) throws Exception {
		if (subTreeNodes.size() > 0) {
			startDn = subTreeNodes.poll();
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.OBJECT_SCOPE);
		NamingEnumeration<SearchResult> results = ctx.search(startDn, "(objectclass=*)", controls);
		// 格式化查询结果
		List<LDAPResult> ldapResults = ResourceFormatter.format(results);
		// All formatted entries are appended without filtering by type.
		resources.addAll(ldapResults);

		SearchControls subControls = new SearchControls();
		subControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		NamingEnumeration<SearchResult> subResults = ctx.search(startDn, "(objectclass=*)", subControls);
		while (subResults.hasMore()) {
			SearchResult res = subResults.next();
			String namespace = res.getNameInNamespace();
			subTreeNodes.offer(namespace);
		}
		if (subTreeNodes.size() > 0) {
			findLdapResults(startDn, ctx, subTreeNodes, resources);
		}
	}

	/**
	 * 连接ldap服务器
	 * 
	 * @param properties :连接ldap需要的参数。属性。<br/>
	 * Context.PROVIDER_URL: ldap://host:port or ldaps://host:port<br/>
	 * Context.SECURITY_AUTHENTICATION: none, simple (default), or strong<br/>
	 * Context.SECURITY_PRINCIPAL: ldap dn<br/>
	 * Context.SECURITY_CREDENTIALS: ldap password
	 */
	private LdapContext connectLdap(Hashtable<String, String> properties) throws Exception {
		// A missing provider URL is rejected before any connection attempt.
		if ((properties == null) || (properties.get(Context.PROVIDER_URL) == null)) {
			throw new Exception("LDAP连接符没有配置");
		}
		// The default Sun LDAP context factory is filled in only when the caller set none.
		if (properties.get(Context.INITIAL_CONTEXT_FACTORY) == null) {
			properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		}
		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(properties, new Control[0]);
		} catch (Exception e) {
			// Only the message of the failure is kept; the original exception is not attached as
			// cause.
			throw new Exception("LDAP连接不成功:" + e.getMessage());
		}
		return ctx;
	}

	/**
	 * 关闭ldap连接
	 */
	private void closeLdap(LdapContext ct) {
		// Close failures are printed and swallowed, so they cannot replace the result or the
		// exception from the try block.
		if (ct != null) {
			try {
				ct.close();
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
