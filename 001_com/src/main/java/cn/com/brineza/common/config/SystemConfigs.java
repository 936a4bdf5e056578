/*
 * Loads named settings from one or more XML files into one ordered map, lets callers read them as
 * strings, booleans, ints or longs, and can write changed values back to the file they came from.
 * init splits a '|'-separated path list and parses each file with analyzeConfigFile into Config
 * objects. It then merges them, rejecting any name that is already loaded; unload parses the same
 * files again to learn which names to drop. Each Config keeps the DOM Document and file path it
 * was read from, so update() can edit its value element in that Document and serialize the whole
 * Document back to the file.
 */
package cn.com.brineza.common.config;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * 运行环境变量管理类,管理运行环境参数,在调用程序中，需要创建一个全局对象(例如在main函数之前)，
 * 供所有程序使用,如果程序从configs中获取配置项值时发生异常,将抛出ConfigException
 * 
 */
public class SystemConfigs {
	/**
	 * LinkedHashMap keeps insertion order: files in path order, then config elements in document
	 * order. getAllString lists entries in this order, and getConfigs hands out this same
	 * instance.
	 */
	private final Map<String, Config> configs = new LinkedHashMap<String, Config>();

	/**
	 * Holds the tokens of the most recent init or unload call and is replaced by each such call.
	 */
	private String[] filePaths = null;

	public SystemConfigs() {

	}

	/**
	 * 加载配置文件,如果加载不成功,抛出异常
	 * 
	 * @param configFilePath
	 *            - 配置文件路径,用|隔开
	 * @throws ConfigException
	 */
	public void init(String configFilePath) throws ConfigException {
		// Only null is rejected; an empty string gives zero tokens, so nothing is loaded and no
		// exception is thrown.
		if (configFilePath == null) {
			throw new ConfigException("配置文件路径没有配置,请指定配置文件路径!");
		}

		if (configFilePath != null) {
			String pathSeparator = "|";
			// Each '|' is a delimiter and empty tokens are skipped, e.g. "a.xml||b.xml" yields two
			// paths, a.xml and b.xml.
			StringTokenizer st = new StringTokenizer(configFilePath,
					pathSeparator);
			filePaths = new String[st.countTokens()];
			// 分多个配置文件
			for (int i = 0; i < filePaths.length; i++) {
				filePaths[i] = st.nextToken();
				// Each file is parsed and validated in full before merging; if it throws, entries
				// merged from earlier files stay in configs.
				Map<String, Config> _configs = analyzeConfigFile(filePaths[i]);

				Set<String> _configNames = _configs.keySet();
				// 检查配置项重复问题
				for (String _configName : _configNames) {
					// 配置项重名
					if (configs.get(_configName) == null) {
						// A name is added only when no entry with that name exists yet, whether it
						// came from this call or an earlier init.
						configs.put(_configName, _configs.get(_configName));
					} else {
						// The message carries the whole path string passed in, not the single file
						// that held the clashing name.
						throw new ConfigException("配置文件[" + configFilePath + "]"
								+ "配置项[" + _configName + "]冲突");
					}
				}

			}
		}
	}

	/**
	 * 卸载配置文件,如果解析不成功,抛出异常
	 * 
	 * @param configFilePath
	 *            - 配置文件路径,用|隔开
	 * @throws ConfigException
	 */
	public void unload(String configFilePath) throws ConfigException {
		if (configFilePath == null) {
			throw new ConfigException("配置文件路径没有配置,请指定配置文件路径!");
		}

		if (configFilePath != null) {
			String pathSeparator = "|";
			StringTokenizer st = new StringTokenizer(configFilePath,
					pathSeparator);
			filePaths = new String[st.countTokens()];
			// 分多个配置文件
			for (int i = 0; i < filePaths.length; i++) {
				filePaths[i] = st.nextToken();
				// unload re-parses and re-validates each file, so it throws if a file no longer
				// passes; names are then removed whichever file first loaded them.
				Map<String, Config> _configs = analyzeConfigFile(filePaths[i]);

				Set<String> _configNames = _configs.keySet();
				// 移除该文件中的配置项
				for (String _configName : _configNames) {
					configs.remove(_configName);
				}
			}
		}
	}

	/**
	 * 列出所有配置项
	 * 
	 */
	public String getAllString() {
		// Builds one block per entry from Config.toString, each followed by a dashed separator; an
		// empty map gives "".
		StringBuilder sb = new StringBuilder();
		Set<String> keySet = configs.keySet();
		for (String key : keySet) {
			sb.append(configs.get(key) + "\n");
			sb.append("--------------------------------------\n");
		}
		return sb.toString();
	}

	/**
	 * 获取一项配置信息
	 * 
	 * @param name
	 *            - 配置项的关键字
	 * @return Entry - 配置记录
	 */
	public Config getConfigEntry(String name) {
		// Returns null for an unknown name; the typed getters below turn that into a
		// ConfigException.
		return configs.get(name);
	}

	public Map<String, Config> getConfigs() {
		// Callers get the live map, so any put or remove they make changes later lookups.
		return configs;
	}

	/**
	 * 解析配置文件内容
	 * 
	 * @param configFile
	 *            - 配置文件路径
	 * @return hashmap 返回所有配置项
	 */
	private Map<String, Config> analyzeConfigFile(String configFile)
			throws ConfigException {
		Map<String, Config> _configs = new LinkedHashMap<String, Config>(); // 存放配置项
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// 禁止解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse(String) takes its argument as a URI string; a missing or unreadable file
			// surfaces as IOException or SAXException.
			Document document = db.parse(configFile);
			// Matches config elements at any depth, in document order.
			NodeList configNodes = document.getElementsByTagName("config");
			// 遍历所有节点
			for (int i = 0; i < configNodes.getLength(); i++) {
				// Defaults are empty strings, so a missing child element leaves the field ""
				// rather than null.
				String screenName = "";
				String description = "";
				boolean isRequired = false;
				String value = "";
				String chkRExp = "";

				Node config = configNodes.item(i);
				// 子节点
				NodeList configChilds = config.getChildNodes();
				// 属性节点
				NamedNodeMap configAtt = config.getAttributes();

				// Each config element must carry a name attribute, since the result of
				// getNamedItem is dereferenced directly.
				String name = configAtt.getNamedItem("name").getTextContent();
				Node isRequiredAtt = configAtt.getNamedItem("isRequired");
				// The isRequired attribute is optional; when present it must be true or false in
				// any case, e.g. "TRUE" is accepted and "yes" is rejected.
				if (isRequiredAtt != null) {
					String isRequiredValue = isRequiredAtt.getTextContent();
					if (isRequiredValue == null
							|| isRequiredValue.equalsIgnoreCase("")) {
						// 属性isRequired不能为空
						throw new ConfigException("配置文件[" + configFile
								+ "]配置项[" + name + "]属性isRequird不能为空");
					}
					if (!isRequiredValue.equalsIgnoreCase("true")
							&& !isRequiredValue.equalsIgnoreCase("false")) {
						throw new ConfigException("配置文件[" + configFile
								+ "]配置项[" + name + "]属性isRequird的值只能为false/true");
					}

					isRequiredValue = isRequiredValue == null ? ""
							: isRequiredValue;// 增加空判断判断

					isRequired = isRequiredValue.equalsIgnoreCase("true");
				}

				// Child nodes include whitespace text nodes, which match no name and are ignored.
				// Names compare case-insensitively, and a repeated child overwrites the earlier
				// one.
				for (int j = 0; j < configChilds.getLength(); j++) {
					Node configNode = configChilds.item(j);
					if ("screenName".equalsIgnoreCase(configNode.getNodeName())) {
						screenName = configNode.getTextContent();
					} else if ("description".equalsIgnoreCase(configNode
							.getNodeName())) {
						description = configNode.getTextContent();
					} else if ("isRequired".equalsIgnoreCase(configNode
							.getNodeName())) {
						// An isRequired child element overrides the attribute, and here any text
						// other than "true" simply means false, without an error.
						String isRequiredStr = configNode.getTextContent();
						isRequiredStr = isRequiredStr == null ? ""
								: isRequiredStr;// 增加空判断判断
						isRequired = isRequiredStr.equalsIgnoreCase("true");
					} else if ("value".equalsIgnoreCase(configNode
							.getNodeName())) {
						value = configNode.getTextContent();
					} else if ("chkRExp".equalsIgnoreCase(configNode
							.getNodeName())) {
						chkRExp = configNode.getTextContent();
					}

				}
				Config conf = new Config();
				conf.setOwnerDocument(document);
				conf.setOwnerFile(configFile);
				conf.setName(name);
				conf.setScreenName(screenName);
				conf.setDescription(description);
				conf.setRequired(isRequired);
				// Runs after all children are read, so element order does not matter:
				// isRequired="true" with <value></value> throws here.
				if (isRequired && ((value == null || value.equalsIgnoreCase("")))) {
					throw new ConfigException("配置文件[" + configFile + "]配置项["
							+ name + "]必须填写值");
				}
				conf.setValue(value);
				conf.setChkRExp(chkRExp);
				// Rejects the entry if its value fails its own regular expression, before it
				// reaches the map.
				conf.checkValid();
				// A name repeated inside one file replaces the earlier entry here without an
				// exception; clashes are only detected across files in init.
				_configs.put(name, conf);// 装载配置项
			}
		} catch (ParserConfigurationException e) {
			// Only the message of the parser exception is kept; its type and stack are not carried
			// into the ConfigException.
			throw new ConfigException("解析配置文件出错:" + e.getMessage());
		} catch (SAXException e) {
			throw new ConfigException("解析配置文件出错:" + e.getMessage());
		} catch (IOException e) {
			throw new ConfigException("读取配置文件出错:" + e.getMessage());
		}
		return _configs;
	}

	/**
	 * 更新配置项
	 * 
	 * @param configs
	 *            - 提供更新的配置项名称与值
	 * @throws ConfigException
	 */
	public void updateConfigValue(Map<String, Config> configs, String filePath)
			throws ConfigException {

		// Each Config must already hold its new value via setValue. It writes to its own owner
		// file, and the loop stops at the first failure, leaving earlier entries already written.
		for (String key : configs.keySet()) {
			Config config = configs.get(key);
			config.update();
		}
	}

	/**
	 * 配置项参数获取 -- 字符串
	 * 
	 * @param configKey
	 * @return
	 */
	public String getConfigValueString(String configKey) throws ConfigException {
		// An empty value is treated the same as a missing one, so callers never receive "".
		Config config = getConfigEntry(configKey);
		if (config == null) {
			throw new ConfigException("\n>>指定的配置参数没有在给定的配置文件中找到: key="
					+ configKey);
		}
		String configValue = config.getValue();
		if (configValue == null || configValue.equalsIgnoreCase("")) {
			throw new ConfigException("\n>>指定的配置参数未在配置文件中赋值: key="
					+ configKey);
		}

		return configValue;
	}

	/**
	 * 获取布尔类型
	 * 
	 * @param configKey
	 * @return
	 * @throws ConfigException
	 */
	public boolean getConfigValueBoolean(String configKey)
			throws ConfigException {

		Config config = getConfigEntry(configKey);
		if (config == null) {
			throw new ConfigException("未找到指定配置项[" + configKey + "]");

		}
		String configValue = config.getValue();
		if (configValue == null || configValue.equalsIgnoreCase("")) {

			throw new ConfigException("未找到指定配置项[" + configKey + "]");
		}
		// Accepts 0, 1, false and true in any case, e.g. "True" gives true; "yes" throws.
		if (configValue.equalsIgnoreCase("0")
				|| configValue.equalsIgnoreCase("false")) {
			return false;
		} else if (configValue.equalsIgnoreCase("1")
				|| configValue.equalsIgnoreCase("true")) {
			return true;
		} else {
			throw new ConfigException("配置参数不正确,期待为0,1或false,true");
		}

	}

	/**
	 * 配置项参数获取 -- int
	 * 
	 * @param configKey
	 * @return
	 */
	public int getConfigValueInt(String configKey) throws ConfigException {
		Config config = getConfigEntry(configKey);
		if (config == null) {
			throw new ConfigException("\n>>指定的配置参数没有在给定的配置文件中找到: key="
					+ configKey);
		}
		String configValue = config.getValue();
		if (configValue == null || configValue.equalsIgnoreCase("")) {
			throw new ConfigException("\n>>指定的配置参数没有在给定的配置文件中找到: key="
					+ configKey);
		}
		// Integer.parseInt throws the unchecked NumberFormatException, not ConfigException, e.g.
		// for " 80" with a space or "3000000000", which exceeds the int range.
		int configValueInt = Integer.parseInt(configValue);

		return configValueInt;
	}

	/**
	 * 配置项参数获取 -- long
	 * 
	 * @param configKey
	 * @return
	 */
	public long getConfigValueLong(String configKey) throws ConfigException {
		Config config = getConfigEntry(configKey);
		if (config == null) {
			throw new ConfigException("\n>>指定的配置参数没有在给定的配置文件中找到: key="
					+ configKey);
		}
		String configValue = config.getValue();
		if (configValue == null || configValue.equalsIgnoreCase("")) {
			throw new ConfigException("\n>>指定的配置参数没有在给定的配置文件中找到: key="
					+ configKey);
		}
		// Same rules as the int getter, with the long range.
		long configValueLong = Long.parseLong(configValue);

		return configValueLong;
	}

	/**
	 * 询问人预选处理
	 * 
	 * @param message
	 */
	public static void promotePepoleToEndThePrograme(String message) {
		// Prints the message and waits on standard input. hasNext blocks until a non-blank token
		// arrives, and returns false only when input is closed, in which case nothing happens.
		Scanner scan = new Scanner(System.in);
		System.out.println(">>发生错误:" + message);
		System.out.print(">>是否忽略当前错误?[Y]/[N]");
		if (scan.hasNext()) {
			String readLine = scan.nextLine();
			// Only "N" in either case ends the program, with exit status 0; any other line
			// continues.
			if ("N".equalsIgnoreCase(readLine)) {
				System.err.println("\n>>程序异常退出！");
				System.exit(0);// 退出
			}

			System.err.println("\n>>用户忽略了该错误！" + message);// 已经忽略了该错误,则继续处理

		}

	}

	/**
	 * Inner class, so each Config belongs to a SystemConfigs instance; here instances are created
	 * only by analyzeConfigFile.
	 */
	public class Config {
		private String name;
		private String screenName;
		private String description;
		private String value;
		private boolean isRequired;
		private String chkRExp;

		/**
		 * Entries read from the same file share one Document, so writing it from one entry also
		 * writes the values earlier updates set in that Document.
		 */
		private Document ownerDoc;// 所属的文档对象
		private String ownerFile;// 所属文档的文件路径

		/**
		 * 设置配置项所属的配置文档对象
		 * 
		 * @param document
		 */
		private void setOwnerDocument(Document document) {
			this.ownerDoc = document;
		}

		private void setOwnerFile(String ownerFile) {
			this.ownerFile = ownerFile;
		}

		/**
		 * 检查设置值合不合法,不合法,抛出异常
		 * 
		 * @return
		 * @throws ConfigException
		 */
		private boolean checkValid() throws ConfigException {
			// 校验更新项值是否符合格式
			if (!chkRExp.equals("")) {// 如果有正则表达式
				// The pattern is compiled on each check, and an invalid expression throws the
				// unchecked PatternSyntaxException. matches() needs the whole value to fit, e.g.
				// "\\d+" accepts "80" but rejects "80a".
				Pattern pattern = Pattern.compile(chkRExp);
				Matcher matcher = pattern.matcher(value);
				if (!matcher.matches()) {
					throw new ConfigException("配置项[" + name + "]值不符合正则表达式["
							+ chkRExp + "]限制");
				}
				return true;
			} else {
				return true;
			}

		}

		/**
		 * 更新值
		 * 
		 * @throws ConfigException
		 */
		public void update() throws ConfigException {
			// 校验值是否符合规则,不符合就不更新
			checkValid();

			// 找到指定节点
			NodeList configNodeList = ownerDoc.getElementsByTagName("config");
			Node targetNode = null;
			// The element is found by a case-insensitive name match, taking the first match in
			// document order.
			for (int i = 0; i < configNodeList.getLength(); i++) {
				Node configNode = configNodeList.item(i);
				NamedNodeMap configNodeAtt = configNode.getAttributes();
				String nodeName = configNodeAtt.getNamedItem("name")
						.getTextContent();
				if (nodeName.equalsIgnoreCase(name)) {// 找到指定节点
					targetNode = configNode;
					break;
				}
			}
			// 找到指定子项
			NodeList targetNodeChilds = targetNode.getChildNodes();
			Node valueNode = null;
			// The first value child is the one updated, even if more follow.
			for (int i = 0; i < targetNodeChilds.getLength(); i++) {
				Node targetnodeChild = targetNodeChilds.item(i);
				String childNodeName = targetnodeChild.getNodeName();
				if (childNodeName.equalsIgnoreCase("value")) {// 找到指定项
					valueNode = targetnodeChild;
					break;
				}
			}
			if (valueNode == null) {// 没有value子项时新建
				// A new value element is appended as the last child of the config element.
				valueNode = targetNode.appendChild(ownerDoc.createElement("value"));
			}
			// setTextContent replaces all content of the value element with the single text value.
			valueNode.setTextContent(value);// 改变值

			// 写文档,到指定文档中去
			try {
				// The default Transformer copies the whole Document unchanged and overwrites
				// ownerFile. If this write fails, the Config and the Document already hold the new
				// value while the file does not.
				StreamResult sResult = new StreamResult(ownerFile);
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer tran = tf.newTransformer();
				DOMSource domSource = new DOMSource(ownerDoc);
				tran.transform(domSource, sResult);
			} catch (TransformerConfigurationException e) {
				throw new ConfigException("更新配置项值发生错误:" + e.getMessage());
			} catch (TransformerException e) {
				throw new ConfigException("更新配置项值发生错误:" + e.getMessage());
			}

		}

		public String getChkRExp() {
			return chkRExp;
		}

		public void setChkRExp(String chkRExp) {
			this.chkRExp = chkRExp;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public boolean isRequired() {
			return isRequired;
		}

		public void setRequired(boolean isRequired) {
			this.isRequired = isRequired;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getScreenName() {
			return screenName;
		}

		public void setScreenName(String screenName) {
			this.screenName = screenName;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("Name" + "\t\t:" + this.getName() + "\n");
			sb.append("screenName" + "\t:" + this.getScreenName() + "\n");
			sb.append("Value" + "\t\t:" + this.getValue() + "\n");
			sb.append("Description" + "\t:" + this.getDescription() + "\n");
			sb.append("IsRequired" + "\t:" + this.isRequired + "\n");
			sb.append("ChkRExp" + "\t\t:" + this.getChkRExp() + "\n");
			return sb.toString();
		}
	}

	public static void main(String[] args) {
		SystemConfigs configs = new SystemConfigs();
		try {
			// On failure the stack trace is printed and whatever was merged before the error is
			// still listed below.
			configs.init("src/conf/pdp.cfg.xml");
		} catch (ConfigException e) {
			e.printStackTrace();
		}

		System.out.println(configs.getAllString());
	}

}
