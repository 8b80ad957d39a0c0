/*
 * Eager singleton holding one ServerConfig. The field is volatile, so a config set on one thread
 * is seen by others, and null means no config is loaded.
 */
package cn.jiguang.verifysdk.b;

/**
 * Keeps the server configuration once the caller has fetched it and handed it over.
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();
    private volatile ServerConfig config;

    public static ConfigManager getInstance() {
        return instance;
    }

    public void setConfig(ServerConfig config) {
        this.config = config;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    public ServerConfig getConfig() {
        return config;
    }
}
