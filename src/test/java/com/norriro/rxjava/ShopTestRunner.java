package com.norriro.rxjava;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import stubserver.ShopServer;

/**
 * Robolectric with the app pointed at the stub shop server: one started in this JVM on a free port, unless
 * -Dhpapi.baseUrl names one already. It is set before the app's classes load, so HpApi.BASE_URL follows it.
 */
public class ShopTestRunner extends RobolectricTestRunner {

    static {
        if (System.getProperty("hpapi.baseUrl") == null) {
            System.setProperty("hpapi.baseUrl", ShopServer.start(0).baseUrl());
        }
    }

    public ShopTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
