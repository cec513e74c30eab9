/*
 * Checks the JSON that AgeSignalsHelper.check hands to the engine, as ShadowAgeSignalsHelper
 * records it, both from the real manager and in fake mode. Fake mode sets a status, age bounds and
 * an error code, and the assertions show how each maps to JSON fields.
 */
package com.lanrevo.mobilehero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsHelperTest {
    @Before
    public void start() throws Exception {
        Host.launch();
        ShadowAgeSignalsHelper.results.clear();
    }

    /**
     * Fake mode is static state, so it is switched off after every test to keep it from leaking
     * into the next.
     */
    @After
    public void realManager() {
        AgeSignalsHelper.disableFakeMode();
    }

    /**
     * Idles the main looper so the posted answer is delivered, then pops the newest recorded
     * result.
     */
    private static String check() {
        AgeSignalsHelper.check();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAgeSignalsHelper.results.remove(ShadowAgeSignalsHelper.results.size() - 1);
    }

    @Test
    public void checkHandsTheEngineTheRealOrFakeAnswer() {
        // Under Robolectric the real manager fails with code -2, named PLAY_STORE_NOT_FOUND.
        assertEquals("{\"status\":null,\"errorCode\":-2,\"errorName\":\"PLAY_STORE_NOT_FOUND\"}", check());
        AgeSignalsHelper.setFakeMode("VERIFIED", 18, 0, 0);
        assertEquals("{\"status\":\"VERIFIED\",\"statusCode\":0,\"ageLower\":18,\"ageUpper\":null}", check());
        AgeSignalsHelper.disableFakeMode();
        assertEquals("{\"status\":null,\"errorCode\":-2,\"errorName\":\"PLAY_STORE_NOT_FOUND\"}", check());
    }

    @Test
    public void fakeStatusesAgesAndErrorsFollowTheRules() {
        AgeSignalsHelper.setFakeMode("SUPERVISED", 13, 15, 0);
        assertEquals("{\"status\":\"SUPERVISED\",\"statusCode\":1,\"ageLower\":13,\"ageUpper\":15}", check());
        // An empty status with upper bound -1 gives null status and ages, and no statusCode field.
        AgeSignalsHelper.setFakeMode("", 0, -1, 0);
        assertEquals("{\"status\":null,\"ageLower\":null,\"ageUpper\":null}", check());
        AgeSignalsHelper.setFakeMode("VERIFIED", 18, 0, -3);
        assertEquals("{\"status\":null,\"errorCode\":-3,\"errorName\":\"NETWORK_ERROR\"}", check());
        // A code with no known name is reported as "UNKNOWN_ERROR_" followed by the code.
        AgeSignalsHelper.setFakeMode("VERIFIED", 18, 0, -11);
        assertEquals("{\"status\":null,\"errorCode\":-11,\"errorName\":\"UNKNOWN_ERROR_-11\"}", check());
    }
}
