/*
 * Checked exception that carries only a message string.
 */
package cn.com.brineza.common.config;

public class ConfigException extends Exception {
	private static final long serialVersionUID = 3419247306221680823L;

    public ConfigException(String message) {
        super(message);
    }
}
