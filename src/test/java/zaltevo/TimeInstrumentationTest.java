/*
 * Runs Fixture and FixtureChild after TimeInstrumentation rewrites their bytes, defining them in a
 * fresh child loader beside the normal copies, and captures System.out to read what they print.
 * Each expected line is semicolon-separated: class name, method name, each argument, a 13-digit
 * number, then another number. The tests also check that results are unchanged and that unlisted
 * classes or non-class bytes yield null.
 */
package zaltevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TimeInstrumentationTest {
  static byte[] bytesOf(Class<?> c) throws IOException {
    // The resource is the .class file beside the class; getSimpleName matches that file name only
    // for top-level classes.
    try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
      return in.readAllBytes();
    }
  }

  /** Defines the classes, in order, in one loader as TimeInstrumentation rewrites them; returns the last. */
  static Class<?> instrumented(Class<?>... classes) throws IOException {
    var loader = new ClassLoader(TimeInstrumentationTest.class.getClassLoader()) {
      Class<?> define(Class<?> c) throws IOException {
        // Callers pass only classes that instrumentClass rewrites, since a null result would fail
        // at bytes.length.
        byte[] bytes = TimeInstrumentation.instrumentClass(bytesOf(c));
        return defineClass(c.getName(), bytes, 0, bytes.length);
      }
    };
    Class<?> last = null;
    // Order matters: loadClass checks this loader's already defined classes first, so defining
    // Fixture before FixtureChild makes the child extend the instrumented Fixture rather than the
    // parent loader's.
    for (Class<?> c : classes) last = loader.define(c);
    return last;
  }

  static String[] printedLines(Executable calls) throws Throwable {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      calls.execute();
    } finally {
      // Restoring in finally keeps a failing call from leaving System.out redirected for later
      // tests.
      System.setOut(out);
    }
    // split drops trailing empty strings, so "a\nb\n" gives two lines; nothing printed still gives
    // one empty line.
    return captured.toString().split("\\R");
  }

  @Test
  void listedMethodsPrintTheirTimingAndKeepTheirResults() throws Throwable {
    Class<?> c = instrumented(Fixture.class);
    Object fixture = c.getConstructor().newInstance();
    String[] lines = printedLines(() -> {
      // 8000000000 exceeds int range, so the long parameter really carries a long.
      assertEquals("7/8000000000/x", c.getMethod("join", int.class, long.class, String.class)
          .invoke(null, 7, 8000000000L, "x"));
      assertEquals(1.25, c.getMethod("half", double.class).invoke(fixture, 2.5));
      assertEquals(307, c.getMethod("small", byte.class, short.class).invoke(fixture, (byte) 7, (short) 300));
      // unlisted prints nothing, which is why three lines are expected.
      assertEquals(5, c.getMethod("unlisted", int.class).invoke(fixture, 5));
    });
    assertEquals(3, lines.length, String.join("\n", lines));
    assertTrue(lines[0].matches("zaltevo\\.Fixture;join;7;8000000000;x;\\d{13};\\d+"), lines[0]);
    assertTrue(lines[1].matches("zaltevo\\.Fixture;half;2\\.5;\\d{13};\\d+"), lines[1]);
    assertTrue(lines[2].matches("zaltevo\\.Fixture;small;7;300;\\d{13};\\d+"), lines[2]);
  }

  @Test
  void aNonPublicOverrideThatCallsSuperRunsEachBodyOnce() throws Throwable {
    Class<?> c = instrumented(Fixture.class, FixtureChild.class);
    // twice is package-private and this class lives in another loader, hence another runtime
    // package, so reflection needs setAccessible.
    Method twice = c.getDeclaredMethod("twice", int.class);
    twice.setAccessible(true);
    // FixtureChild.twice(5) calls Fixture.twice(5), giving 10, then adds 1 for 11.
    String[] lines = printedLines(() -> assertEquals(11, twice.invoke(c.getConstructor().newInstance(), 5)));
    assertEquals(2, lines.length, String.join("\n", lines));
    assertTrue(lines[0].matches("zaltevo\\.Fixture;twice;5;\\d{13};\\d+"), lines[0]);
    assertTrue(lines[1].matches("zaltevo\\.FixtureChild;twice;5;\\d{13};\\d+"), lines[1]);
  }

  @Test
  void unlistedClassesAndOtherBytesGiveNull() throws IOException {
    assertNull(TimeInstrumentation.instrumentClass(bytesOf(TimeInstrumentationTest.class)));
    // Three arbitrary bytes are not a class file.
    assertNull(TimeInstrumentation.instrumentClass(new byte[] {1, 2, 3}));
  }
}
