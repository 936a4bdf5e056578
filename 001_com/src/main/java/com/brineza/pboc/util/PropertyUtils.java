/*
 * Loads key/value settings from a properties file into one static Properties table shared by every
 * caller, and answers lookups from that table. The first lookup on an empty table loads the
 * default file, which getRealFile locates through a fixed search order. readProperties loads an
 * explicit path into the same table, so calling it first keeps the default file from being read.
 * getDataHasLength prefers the Configuration singleton once that reports being initialised, and
 * reads this table otherwise.
 */
package com.brineza.pboc.util;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.Configuration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

    private final static Logger logger = LoggerFactory.getLogger(PropertyUtils.class);

    private final static String DEFAULT_PROPERTIES_FILE = "hsminfo0901.properties";

    /**
     * Shared by all the static methods; whether it is empty is the only test used to decide that
     * the default file still needs loading.
     */
    private static Properties props = new Properties();

    /**
     * Used only for its side effect of loading into props. Any failure, including a missing file,
     * is printed and swallowed, which leaves props empty so that the next lookup tries again.
     */
    private PropertyUtils() {
        try {
            String filePath = getRealFile();
            InputStream in = new BufferedInputStream(new FileInputStream(filePath));
            props.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取hsminfo0901.properties
     */
    public static String getValue(String key) {
        if (props.isEmpty()) {
            new PropertyUtils();
        }
        String value = props.getProperty(key);
        // A key that is absent, or present with an empty value, is treated as a configuration
        // error instead of being returned.
        if (value == null || "".equals(value)) {
            throw new HSMException("密码机参数配置错误,获取配置值为空!配置项为[" + key + "]");
        }
        return value;
    }

    /**
     * 读取hsminfo0901.properties
     */
    public static String getValue(String key, String defaultValue) {
        if (props.isEmpty()) {
            new PropertyUtils();
        }
        String value = props.getProperty(key);
        // Unlike the one-argument form, an absent or empty value gives back defaultValue, which
        // may itself be null.
        if (value == null || "".equals(value)) {
            return defaultValue;
        }
        return value;
    }

    public static void readProperties(String configPath) throws IOException {
        if (null == configPath || "".equals(configPath)) {
            throw new RuntimeException("configPath can not be null or empty");
        }

        File file = new File(configPath);
        logger.info("Property file path: {}", file.getAbsolutePath());

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        // Properties.load merges into the existing table: keys from this file overwrite any
        // already loaded, and the other keys are kept.
        props.load(in);
    }

    public static void main(String[] args) {
        try {
            System.out.println(PropertyUtils.getValue("IPLIST"));
            System.out.println(PropertyUtils.getValue("PORT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first of these that exists: conf/ under the classpath root, then the JRE home
     * directory, then the path in the HSMAPI_INFO environment variable, which must name the file
     * itself and not a directory. If none exists, the bare file name is returned and
     * FileInputStream resolves it against the working directory.
     */
    private String getRealFile() {
        // 首先查找$CLASSPATH
        URL url = Thread.currentThread().getContextClassLoader().getResource("");
        if (null != url) {
            String filePath = url.getPath() + "conf/" + DEFAULT_PROPERTIES_FILE;
            if (new File(filePath).exists()) {
                return filePath;
            }
        }

        // 次查找$JRE_HOME
        String javaPath = System.getProperty("java.home");
        if (null != javaPath && !"".equals(javaPath)) {
            String path = javaPath + File.separator + DEFAULT_PROPERTIES_FILE;
            if (new File(path).exists()) {
                return path;
            }
        }

        // 再次查找环境变量名(HSMAPI_INFO)
        Map<String, String> map = System.getenv();
        String filePath = map.get("HSMAPI_INFO");
        if (filePath != null && !"".equals(filePath)) {
            if (new File(filePath).exists()) {
                return filePath;
            }
        }

        // 都没有查到,返回默认值
        filePath = DEFAULT_PROPERTIES_FILE;
        return filePath;
    }

    public static String getDataHasLength() {
        String hasLength;
        Configuration configuration = Configuration.getInstance();
        if(configuration.isInitConfig()){
            hasLength = configuration.getDataHasLength();
        }else{
            try {
                hasLength = getValue("DATAHASLENGTH");
            } catch (Exception e) {
                // Any failure, including the HSMException for a missing or empty key, is rethrown
                // as a RuntimeException without the cause.
                throw new RuntimeException("read property file error,can not find DATAHASLENGTH");
            }
        }
        return hasLength;
    }

}
