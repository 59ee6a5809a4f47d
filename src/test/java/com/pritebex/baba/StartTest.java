package com.pritebex.baba;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void packagesCreateTheNineModules() {
        Bridge bridge = new Bridge();
        assertEquals(Arrays.asList("SocketModule", "LogModule", "UmengModule", "AudioManager", "Update",
                "PushClient", "Xiuxiu", "Bluetooth", "BBSingSoundManager"), Arrays.asList(bridge.modules.keySet().toArray()));
    }
}
