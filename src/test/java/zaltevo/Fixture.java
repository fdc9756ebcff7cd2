/*
 * Gives the timing tests methods taking int, long, String, double, byte and short, static and
 * instance, plus a package-private one.
 */
package zaltevo;

/** Listed in src/test/resources/zaltevo.props, all but unlisted. */
public class Fixture {
  public static String join(int i, long l, String s) {
    return i + "/" + l + "/" + s;
  }

  public double half(double d) {
    return d / 2;
  }

  public int small(byte b, short s) {
    return b + s;
  }

  int twice(int i) {
    return 2 * i;
  }

  public int unlisted(int i) {
    return i;
  }
}
