// Stand-in host: plays Forge's mod launcher for Lumenite (not Forge). A java agent that boots the
// Mixin library, loads the mod's mixin config and applies its mixins to classes as they load.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies mixins through a JVM agent's class-file transformer to classes loaded by any
 * non-bootstrap class loader, except redefinitions. Forge, unlike this stub, applies them only to
 * classes that go through its own transforming class loader.
 */
public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            if (agentArgs == null || agentArgs.isBlank()) {
                throw new IllegalArgumentException("usage: -javaagent:<jar>=<mixin config, e.g. lumenite.mixins.json>");
            }
            MixinBootstrap.init();
            Mixins.addConfiguration(agentArgs.trim());
            String dist = System.getProperty("standin.dist", "SERVER").trim().toUpperCase();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.valueOf(dist));
            AgentMixinService service = (AgentMixinService) MixinService.getService();
            if (service.phaseConsumer == null || service.transformerFactory == null) {
                throw new IllegalStateException("Mixin did not wire the phase consumer / offer the transformer factory");
            }
            service.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
            IMixinTransformer transformer = service.transformerFactory.createTransformer();
            inst.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                        ProtectionDomain domain, byte[] bytes) {
                    if (loader == null || className == null || redefined != null) {
                        return null;
                    }
                    try {
                        String name = className.replace('/', '.');
                        byte[] result = transformer.transformClassBytes(name, name, bytes);
                        return result == bytes ? null : result;
                    } catch (Throwable t) {
                        fail("applying mixins to " + className, t);
                        return null;
                    }
                }
            });
        } catch (Throwable t) {
            fail("starting Mixin", t);
        }
    }

    // The JVM swallows exceptions from transformers (the class would load unpatched): stop hard.
    private static void fail(String what, Throwable t) {
        System.out.flush();
        System.err.println("[stand-in] Mixin failed while " + what + "; halting");
        t.printStackTrace();
        System.err.flush();
        Runtime.getRuntime().halt(1);
    }
}
