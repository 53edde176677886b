package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalderex.dalderex.activities.Activity_Login;
import com.dalderex.dalderex.activities.Activity_Startup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    @Test
    public void freshDeviceEndsOnLogin() {
        Device.start(new Intent(RuntimeEnvironment.getApplication(), Activity_Startup.class));
        assertEquals(Activity_Login.class, Device.next(1000).getClass());
    }
}
