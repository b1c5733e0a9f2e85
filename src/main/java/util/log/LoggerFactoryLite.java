/*
 * Hands out a new LoggerLite tagged with the given name.
 */
package util.log;

public class LoggerFactoryLite {

    public static LoggerLite getLogger(String name) {
        return new LoggerLite(name);
    }
}
