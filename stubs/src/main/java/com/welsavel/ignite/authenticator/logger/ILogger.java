/* Stand-in for the Ignite authenticator's ILogger (the maker's Ignite sign-in service); only the members this project calls. */
package com.welsavel.ignite.authenticator.logger;

public interface ILogger {
    void v(String message, Object... args);

    void d(String message, Object... args);

    void i(String message, Object... args);

    void w(String message, Object... args);

    void e(String message, Object... args);
}
