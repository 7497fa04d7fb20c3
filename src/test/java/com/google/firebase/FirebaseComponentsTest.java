/*
 * Builds a firebase-components runtime holding the app Context, two LibraryVersion entries,
 * DataCollectionManager and HeartbeatInfoImpl, then checks what the runtime hands out. One test
 * reads the data-collection state and the user agent; the other writes end times into the
 * data-collection preferences and watches the state follow them.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.datacollection.DataCollectionChecker;
import com.google.firebase.datacollection.DataCollectionManager;
import com.google.firebase.heartbeat.HeartbeatController;
import com.google.firebase.heartbeat.HeartbeatInfo;
import com.google.firebase.heartbeat.HeartbeatInfoImpl;
import com.google.firebase.heartbeat.LibraryVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DataCollectionManager and HeartbeatInfoImpl registered in a real firebase-components runtime. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseComponentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runnable::run runs component work on the calling thread, so everything is ready when build
     * returns; both LibraryVersion entries go into one set, and the user agent is made from that
     * set.
     */
    private ComponentRuntime runtime() {
        return ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.intoSet(new LibraryVersion("mebook", "3.0"), LibraryVersion.class))
                .addComponent(Component.intoSet(new LibraryVersion("fire-core", "20.3.3"), LibraryVersion.class))
                .addComponent(DataCollectionManager.createComponent())
                .addComponent(HeartbeatInfoImpl.createComponent())
                .build();
    }

    /**
     * Each key holds the end time, in epoch milliseconds, of a switch: "global" for all SDKs,
     * "sdk." plus a name for one SDK.
     */
    private SharedPreferences switches() {
        return context.getSharedPreferences("com.google.firebase.datacollection", Context.MODE_PRIVATE);
    }

    @Test
    public void runtimeGivesDataCollectionStateAndUserAgent() {
        ComponentRuntime runtime = runtime();
        // nothing stored: the global switch is on by default, an SDK's own switch is off
        assertEquals(DataCollectionChecker.State.GLOBAL, runtime.get(DataCollectionChecker.class).getState("fire-analytics"));

        String agent = runtime.get(HeartbeatInfo.class).getUserAgent();
        // Two set entries give two space-separated "name/version" parts.
        assertEquals(2, agent.split(" ").length);
        assertEquals(true, agent.contains("mebook/3.0") && agent.contains("fire-core/20.3.3"));

        // A version registered after build still shows, at the end, because the agent is built
        // anew on each getUserAgent call.
        HeartbeatController.getInstance().registerVersion("kotlin", "1.8.0");
        assertEquals(true, runtime.get(HeartbeatInfo.class).getUserAgent().endsWith(" kotlin/1.8.0"));
    }

    @Test
    public void switchesCountOnlyUntilTheirEnd() {
        DataCollectionChecker checker = runtime().get(DataCollectionChecker.class);
        long now = System.currentTimeMillis();
        // The analytics switch ends a minute from now and still counts; the crash switch ended a
        // millisecond ago and counts as unset.
        switches().edit().putLong("sdk.fire-analytics", now + 60_000L).putLong("sdk.fire-crash", now - 1L).commit();
        assertEquals(DataCollectionChecker.State.COMBINED, checker.getState("fire-analytics"));
        assertEquals(DataCollectionChecker.State.GLOBAL, checker.getState("fire-crash"));

        // Once the global switch has ended, only a still-running SDK switch is left: SDK for
        // analytics, NONE for crash.
        switches().edit().putLong("global", now - 1L).commit();
        assertEquals(DataCollectionChecker.State.SDK, checker.getState("fire-analytics"));
        assertEquals(DataCollectionChecker.State.NONE, checker.getState("fire-crash"));
    }
}
