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

class TimeInstrumentationTest {
  static byte[] bytesOf(Class<?> c) throws IOException {
    try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
      return in.readAllBytes();
    }
  }

  @Test
  void listedMethodsPrintTheirTimingAndKeepTheirResults() throws Exception {
    byte[] bytes = TimeInstrumentation.instrumentClass(bytesOf(Fixture.class));
    Class<?> c = new ClassLoader(getClass().getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return name.equals(Fixture.class.getName()) ? defineClass(name, bytes, 0, bytes.length)
            : super.loadClass(name, resolve);
      }
    }.loadClass(Fixture.class.getName());
    Object fixture = c.getConstructor().newInstance();
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      assertEquals("7/8000000000/x", c.getMethod("join", int.class, long.class, String.class)
          .invoke(null, 7, 8000000000L, "x"));
      assertEquals(1.25, c.getMethod("half", double.class).invoke(fixture, 2.5));
      assertEquals(307, c.getMethod("small", byte.class, short.class).invoke(fixture, (byte) 7, (short) 300));
      assertEquals(5, c.getMethod("unlisted", int.class).invoke(fixture, 5));
    } finally {
      System.setOut(out);
    }
    String[] lines = captured.toString().split("\\R");
    assertEquals(3, lines.length, captured.toString());
    assertTrue(lines[0].matches("zaltevo\\.Fixture;join;7;8000000000;x;\\d{13};\\d+"), lines[0]);
    assertTrue(lines[1].matches("zaltevo\\.Fixture;half;2\\.5;\\d{13};\\d+"), lines[1]);
    assertTrue(lines[2].matches("zaltevo\\.Fixture;small;7;300;\\d{13};\\d+"), lines[2]);
  }

  @Test
  void aNonPublicOverrideThatCallsSuperRunsEachBodyOnce() throws Exception {
    var loader = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define(Class<?> c) throws IOException {
        byte[] bytes = TimeInstrumentation.instrumentClass(bytesOf(c));
        return defineClass(c.getName(), bytes, 0, bytes.length);
      }
    };
    loader.define(Fixture.class);
    Class<?> c = loader.define(FixtureChild.class);
    Method twice = c.getDeclaredMethod("twice", int.class);
    twice.setAccessible(true);
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      assertEquals(11, twice.invoke(c.getConstructor().newInstance(), 5));
    } finally {
      System.setOut(out);
    }
    String[] lines = captured.toString().split("\\R");
    assertEquals(2, lines.length, captured.toString());
    assertTrue(lines[0].matches("zaltevo\\.Fixture;twice;5;\\d{13};\\d+"), lines[0]);
    assertTrue(lines[1].matches("zaltevo\\.FixtureChild;twice;5;\\d{13};\\d+"), lines[1]);
  }

  @Test
  void unlistedClassesAndOtherBytesGiveNull() throws IOException {
    assertNull(TimeInstrumentation.instrumentClass(bytesOf(TimeInstrumentationTest.class)));
    assertNull(TimeInstrumentation.instrumentClass(new byte[] {1, 2, 3}));
  }
}
