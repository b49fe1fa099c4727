package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The binding that slf4j 1.x looks up: every logger it hands out is a MyLoggerAdapter, so CometD's
 * logs go to android.util.Log.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    // Read by slf4j to check that this binding fits its API; must not be final.
    public static String REQUESTED_API_VERSION = "1.6.99";

    private final ILoggerFactory loggerFactory = new MyLoggerFactory();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return MyLoggerFactory.class.getName();
    }

    private static class MyLoggerFactory implements ILoggerFactory {
        private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

        @Override
        public Logger getLogger(String name) {
            Logger logger = loggers.get(name);
            if (logger == null) {
                Logger newLogger = new MyLoggerAdapter(name);
                logger = loggers.putIfAbsent(name, newLogger);
                if (logger == null)
                    logger = newLogger;
            }
            return logger;
        }
    }
}
