/* Stand-in for the Quago SDK's QuagoSettings (device-signal service SDK); only the members this project calls. */
package com.quago.mobile.sdk;

public class QuagoSettings {
    public enum QuagoFlavor {
        PRODUCTION
    }

    public enum LogLevel {
        INFO, DISABLED
    }

    private final String apiKey;
    private final QuagoFlavor flavor;
    private LogLevel logLevel = LogLevel.DISABLED;
    private String defaultAdditionId;

    private QuagoSettings(String apiKey, QuagoFlavor flavor) {
        this.apiKey = apiKey;
        this.flavor = flavor;
    }

    public static QuagoSettings create(String apiKey, QuagoFlavor flavor) {
        return new QuagoSettings(apiKey, flavor);
    }

    public QuagoSettings setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public QuagoSettings setDefaultAdditionId(String defaultAdditionId) {
        this.defaultAdditionId = defaultAdditionId;
        return this;
    }
}
