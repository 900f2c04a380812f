/*
 * Tests the agent two ways: Agent.Transformer rewrites TacticalModule, which is then driven
 * through reflection, and RoundRobin.enter is called directly after Agent.premain has read an
 * options string. premain gets a proxy Instrumentation whose methods all return null, and is
 * called again before each case to set new options.
 */
package rr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.ai.ModularFleetAIAPI;

class AgentTest {

    private static final String TACTICAL = "com.fs.starfarer.campaign.ai.TacticalModule";

    /** The game's TacticalModule as the agent's transformer rewrites it, in a loader of its own. */
    private static Class<?> hookedTacticalModule() throws Exception {
        byte[] in;
        try (InputStream s = AgentTest.class.getResourceAsStream("/" + TACTICAL.replace('.', '/') + ".class")) {
            in = s.readAllBytes();
        }
        // Only the internal class name and the bytes are passed, the rest null, and a rewritten
        // class must come back rather than null.
        byte[] out = new Agent.Transformer().transform(null, TACTICAL.replace('.', '/'), null, null, in);
        assertNotNull(out);
        // Only TacticalModule is defined from the rewritten bytes; every other name goes to the
        // test's loader, so the API interfaces are the same classes the test uses and
        // getConstructor(ModularFleetAIAPI.class) finds the constructor.
        return new ClassLoader(AgentTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(TACTICAL) ? defineClass(name, out, 0, out.length) : super.loadClass(name, resolve);
            }
        }.loadClass(TACTICAL);
    }

    private static Object module(Class<?> cls, boolean player) throws Exception {
        // Each API interface has one method, so lambdas serve as the fleet and its AI.
        CampaignFleetAPI fleet = () -> player;
        ModularFleetAIAPI ai = () -> fleet;
        return cls.getConstructor(ModularFleetAIAPI.class).newInstance(ai);
    }

    /** Advances a module frames times by 0.1 and answers {runs, total step}. */
    private static float[] run(Object module, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            module.getClass().getMethod("advance", float.class).invoke(module, 0.1f);
        }
        return new float[] {(Integer) module.getClass().getMethod("getRuns").invoke(module),
                (Float) module.getClass().getMethod("getTotal").invoke(module)};
    }

    private static void premain(String args) {
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(AgentTest.class.getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (p, m, a) -> null);
        Agent.premain(args, inst);
    }

    @Test
    void hookedModuleThrottlesOtherFleetsAndPassesThePlayer() throws Exception {
        Global.setSector(() -> null);
        Class<?> cls = hookedTacticalModule();
        premain("skipEvery=3");
        // skipEvery 3 over 30 calls of 0.1: 10 real advances that together receive the full 3.0,
        // 0.3 each, while the player's module runs all 30.
        float[] other = run(module(cls, false), 30);
        assertEquals(10, other[0]);
        assertEquals(3.0f, other[1], 1e-4);
        assertEquals(30, run(module(cls, true), 30)[0]);

        premain("skipEvery=3,off");
        assertEquals(30, run(module(cls, false), 30)[0]);
        premain("skipEvery=1");
        assertEquals(30, run(module(cls, false), 30)[0]);
    }

    /** Runs of a plain object (no fleet) in 40 calls tell the effective skipEvery. */
    private static int ranOf40() {
        Object instance = new Object();
        int ran = 0;
        for (int i = 0; i < 40; i++) {
            if (RoundRobin.enter(instance, 0.1f) >= 0) {
                ran++;
            }
        }
        return ran;
    }

    @Test
    void optionsAreParsedAndSkipEveryIsClamped() {
        // Unset or unreadable options give 8 runs, a skipEvery of 5; a space before = leaves it
        // unread while one after = is allowed, 20 is capped so only 5 run, and 0 lets all 40
        // through.
        premain(null);
        assertEquals(8, ranOf40());
        premain("skipEvery=x, unknown");
        assertEquals(8, ranOf40());
        premain(" skipEvery = 4 ");
        assertEquals(8, ranOf40());
        premain("skipEvery= 4");
        assertEquals(10, ranOf40());
        premain("skipEvery=20");
        assertEquals(5, ranOf40());
        premain("skipEvery=0");
        assertEquals(40, ranOf40());
    }
}
