/*
 * Takes the creation time in milliseconds; closeMeasure prints label, that time, a semicolon and
 * the elapsed milliseconds.
 */
package zaltevo;

public class PerfMeasure { 
  String metainformation;
  long time;

  public PerfMeasure(String metainformation) {
    this.metainformation = metainformation;
    this.time = System.currentTimeMillis();
  }

  public void closeMeasure() {
    System.out.println(metainformation+time+";"+(System.currentTimeMillis()-time));
  }
}
