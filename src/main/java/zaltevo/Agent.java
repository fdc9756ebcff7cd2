package zaltevo;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The Java agent: the JVM calls premain, and every class loaded after it goes through
 * TimeInstrumentation.
 */
public class Agent {
  public static void premain(String args, Instrumentation inst) {
    inst.addTransformer(new ClassFileTransformer() {
        public byte[] transform(ClassLoader loader, String classname, Class<?> redefined,
                                ProtectionDomain domain, byte[] classfileBuffer) {
          return TimeInstrumentation.instrumentClass(classfileBuffer);
        }
      });
  }
}
