/*
 * Decides, for each call of the hooked advance, whether it runs and with what step. Each
 * non-player instance gets a counter, so only every skipEvery-th call runs; the steps from skipped
 * calls are stored and added to the call that runs, so no time is lost. A return of -1 tells the
 * wrapper to skip. Player fleets, a disabled agent and any error pass the step through unchanged.
 * A file named rr-off in the working directory turns throttling off within about a second, and
 * counters are logged about every ten seconds.
 */
package rr;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.ai.ModularFleetAIAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class RoundRobin {

    /**
     * baseEnabled holds the option given at startup; enabled is the effective flag that refresh
     * recomputes from it and the rr-off file.
     */
    private static volatile boolean baseEnabled = true;
    private static volatile boolean enabled = true;
    private static volatile int skipEvery = 5;
    private static volatile long lastCheck = 0;

    private static volatile long lastStat = 0;
    private static final AtomicLong calls = new AtomicLong();
    private static final AtomicLong skipped = new AtomicLong();
    private static final AtomicLong ran = new AtomicLong();
    private static final AtomicLong playerHit = new AtomicLong();

    /**
     * count is the number of calls seen for one instance; pending is the sum of steps withheld
     * since the last call that ran.
     */
    private static final class FleetState {
        int count;
        float pending;
    }

    /**
     * Keys are hooked instances held weakly, so state disappears when an instance is collected;
     * enter still locks the map around its get-then-put so two threads cannot create two states.
     */
    private static final Map<Object, FleetState> states =
            Collections.synchronizedMap(new WeakHashMap<Object, FleetState>());

    /**
     * Both caches also store null for a missing field, so each class is searched by reflection
     * only once whether or not the field exists.
     */
    private static final Map<Class<?>, Field> FIELD_CACHE = new HashMap<Class<?>, Field>();
    private static final Map<Class<?>, Field> AI_CACHE = new HashMap<Class<?>, Field>();

    private static final Set<Class<?>> DIAGNOSED = new HashSet<Class<?>>();

    public static void configure(boolean on, int every) {
        baseEnabled = on;
        enabled = on;
        // e.g. every=20 becomes 8 and 0 becomes 1; a value of 1 makes enter pass every call
        // through.
        skipEvery = Math.max(1, Math.min(8, every));
    }

    private static void log(String s) {
        try (PrintWriter p = new PrintWriter(new FileWriter("rr-agent.log", true))) {
            p.println("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + s);
        } catch (Throwable ignored) {}
    }

    /**
     * Checks for the file at most once per 1000 ms; between checks enabled keeps its last value,
     * and deleting the file turns throttling back on only if baseEnabled is true.
     */
    private static void refresh() {
        long now = System.currentTimeMillis();
        if (now - lastCheck >= 1000) {
            lastCheck = now;
            boolean kill = false;
            try {
                kill = new File("rr-off").exists();
            } catch (Throwable ignored) {}
            enabled = baseEnabled && !kill;
        }
    }

    private static Field fieldOf(Class<?> cls, String name, Map<Class<?>, Field> cache) {
        synchronized (cache) {
            if (!cache.containsKey(cls)) {
                Field found = null;
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    found = f;
                } catch (Throwable ignored) {}
                cache.put(cls, found);
            }
            return cache.get(cls);
        }
    }

    /**
     * Prefers a non-null field named fleet; failing that, reads a field named ai and asks it for
     * its fleet if it is a ModularFleetAIAPI, else returns null.
     */
    private static Object fleetOf(Object instance) {
        Class<?> cls = instance.getClass();
        try {
            Field ff = fieldOf(cls, "fleet", FIELD_CACHE);
            if (ff != null) {
                Object v = ff.get(instance);
                if (v != null) return v;
            }
        } catch (Throwable ignored) {}
        try {
            Field af = fieldOf(cls, "ai", AI_CACHE);
            if (af == null) return null;
            Object ai = af.get(instance);
            if (ai instanceof ModularFleetAIAPI) {
                return ((ModularFleetAIAPI) ai).getFleet();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Either test alone marks the player; each may fail independently, and a failure counts as not
     * the player.
     */
    private static boolean isPlayer(Object fleet) {
        if (fleet == null) return false;
        try {
            if (fleet instanceof CampaignFleetAPI) {
                if (((CampaignFleetAPI) fleet).isPlayerFleet()) return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (fleet == Global.getSector().getPlayerFleet()) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Logs once per class; the contains-then-add is done under the lock so concurrent first calls
     * produce a single line.
     */
    private static void diagnoseOnce(Object instance, Object fleet) {
        Class<?> cls = instance.getClass();
        synchronized (DIAGNOSED) {
            if (DIAGNOSED.contains(cls)) return;
            DIAGNOSED.add(cls);
        }
        String msg = "class=" + cls.getName()
                + "  fleetField=" + (fieldOf(cls, "fleet", FIELD_CACHE) != null)
                + "  aiField=" + (fieldOf(cls, "ai", AI_CACHE) != null)
                + "  fleet=" + (fleet == null ? "null" : fleet.getClass().getName())
                + "  isPlayer=" + isPlayer(fleet);
        log("diag " + msg);
    }

    public static float enter(Object instance, float amount) {
        try {
            calls.incrementAndGet();
            refresh();
            // Disabled or skipEvery of 1 means no throttling, so the step goes through untouched.
            if (!enabled || skipEvery <= 1) {
                return amount;
            }

            Object fleet = fleetOf(instance);
            diagnoseOnce(instance, fleet);

            if (isPlayer(fleet)) {
                playerHit.incrementAndGet();
                return amount;
            }

            FleetState st;
            synchronized (states) {
                st = states.get(instance);
                if (st == null) {
                    st = new FleetState();
                    states.put(instance, st);
                }
            }
            // e.g. skipEvery=5 and steps of 0.1: calls 1 to 4 return -1 and pending grows to 0.4,
            // call 5 returns 0.5 and resets pending; count is never reset, so the cycle repeats.
            synchronized (st) {
                st.count++;
                if (st.count % skipEvery == 0) {
                    float out = amount + st.pending;
                    st.pending = 0f;
                    ran.incrementAndGet();
                    return out;
                }
                st.pending += amount;
                skipped.incrementAndGet();
                // Any negative value makes the wrapper skip the original call.
                return -1f;
            }
        } catch (Throwable t) {
            // On any error the original runs with the step unchanged, so a reflection or state
            // failure never stalls the instance.
            return amount;
        } finally {
            // Runs on every return path; the time check and the update are not atomic, so two
            // threads may both log the same interval.
            long now = System.currentTimeMillis();
            if (now - lastStat >= 10000) {
                lastStat = now;
                log("stats  calls=" + calls.get()
                        + "  skipped=" + skipped.get()
                        + "  ran=" + ran.get()
                        + "  playerHit=" + playerHit.get()
                        + "  skipEvery=" + skipEvery
                        + "  enabled=" + enabled);
            }
        }
    }
}
