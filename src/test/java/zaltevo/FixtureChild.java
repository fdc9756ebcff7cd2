package zaltevo;

/** Listed in src/test/resources/zaltevo.props with its twice, which calls Fixture's. */
public class FixtureChild extends Fixture {
  @Override
  int twice(int i) {
    return super.twice(i) + 1;
  }
}
