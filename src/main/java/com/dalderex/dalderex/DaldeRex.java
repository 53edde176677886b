/*
 * Application subclass whose onCreate only runs the framework's default startup.
 */
package com.dalderex.dalderex;

import android.app.Application;

// APPLICATION

public class DaldeRex extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

	}

}
