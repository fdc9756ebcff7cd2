/*
 * Checks that Agent.premain registers exactly one transformer and that it hands class bytes to
 * TimeInstrumentation. A dynamic-proxy Instrumentation records each addTransformer argument and
 * answers every other call with null, so premain runs without a real JVM agent.
 */
package zaltevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AgentTest {
  @Test
  void premainHandsLoadingClassesToTimeInstrumentation() throws Exception {
    List<ClassFileTransformer> transformers = new ArrayList<>();
    Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
          // Agent only calls addTransformer, so returning null for every other method is never
          // observed.
          if (method.getName().equals("addTransformer")) transformers.add((ClassFileTransformer) args[0]);
          return null;
        });
    Agent.premain(null, inst);
    assertEquals(1, transformers.size());
    ClassFileTransformer transformer = transformers.get(0);
    // The loader, redefined class and domain can be null because Agent's transformer reads only
    // the byte array; Fixture is listed, so bytes come back, while AgentTest is not, so null means
    // the class is left unchanged.
    assertNotNull(transformer.transform(null, "zaltevo/Fixture", null, null,
        TimeInstrumentationTest.bytesOf(Fixture.class)));
    assertNull(transformer.transform(null, "zaltevo/AgentTest", null, null,
        TimeInstrumentationTest.bytesOf(AgentTest.class)));
  }
}
