/*
 * Stand-in for the HSM's key storage, in memory only: keys by kind and index (the device's
 * internal key slots, e.g. "SM2" 1, "RSA" 1, "KEK" 3), keys by handle (session keys the
 * device hands out), and the private-key access password of each index ("11111111" unless set).
 */
package stubs.hsm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class KeyStore {

    public static final String DEFAULT_PASSWORD = "11111111";

    private final Map<String, Object> byIndex = new ConcurrentHashMap<>();
    private final Map<Integer, Object> byHandle = new ConcurrentHashMap<>();
    private final Map<Integer, String> passwords = new ConcurrentHashMap<>();
    private final AtomicInteger nextHandle = new AtomicInteger(1);

    public void put(String kind, int index, Object key) {
        byIndex.put(kind + ":" + index, key);
    }

    /** The key, or null when the slot is empty. */
    @SuppressWarnings("unchecked")
    public <T> T get(String kind, int index) {
        return (T) byIndex.get(kind + ":" + index);
    }

    public void remove(String kind, int index) {
        byIndex.remove(kind + ":" + index);
    }

    /** Keeps the key and returns its new handle. */
    public int addHandle(Object key) {
        while (true) {
            // handles are 2 bytes on the wire: wrap around and skip those in use
            int handle = nextHandle.getAndUpdate(h -> h >= 0xFFFF ? 1 : h + 1);
            if (byHandle.putIfAbsent(handle, key) == null) {
                return handle;
            }
        }
    }

    /** The key, or null when the handle is unknown. */
    @SuppressWarnings("unchecked")
    public <T> T byHandle(int handle) {
        return (T) byHandle.get(handle);
    }

    public void removeHandle(int handle) {
        byHandle.remove(handle);
    }

    public String password(int index) {
        return passwords.getOrDefault(index, DEFAULT_PASSWORD);
    }

    public void setPassword(int index, String password) {
        passwords.put(index, password);
    }
}
