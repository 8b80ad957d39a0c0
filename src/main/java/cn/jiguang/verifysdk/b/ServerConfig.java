/*
 * Plain data holder: switches may be null, and each Switches field is an int flag.
 */
package cn.jiguang.verifysdk.b;

/**
 * The configuration the SDK fetched from its server. A step's record is reported only while that
 * step's switch is 1.
 */
public class ServerConfig {

    public Switches switches;

    public static class Switches {
        public int getTokenEnabled;
        public int preLoginEnabled;
        public int loginAuthEnabled;
    }
}
