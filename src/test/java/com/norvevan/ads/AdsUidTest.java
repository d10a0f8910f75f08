package com.norvevan.ads;

import com.norvevan.beaconmanager.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AdsUidTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
    }

    private static Object uid() throws Exception {
        Field f = AdsUid.class.getDeclaredField("uid");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void aNonEmptyUidIsKeptAndNullOrEmptyRefused() throws Exception {
        AdsUid.setUid("ca-app-pub-1/2");
        assertEquals("ca-app-pub-1/2", uid());
        for (String bad : new String[]{null, ""}) {
            try {
                AdsUid.setUid(bad);
                fail("refused: " + bad);
            } catch (RuntimeException expected) {
            }
        }
        assertEquals("ca-app-pub-1/2", uid());
    }
}
