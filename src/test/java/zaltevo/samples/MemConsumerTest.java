/*
 * Opens the MemConsumer frame through main, finds it among AWT frames, drives its fields and
 * buttons on the event dispatch thread, and checks lastallocatedobject after allocating and after
 * b_gc.
 */
package zaltevo.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MemConsumerTest {
  @Test
  void allocKeepsTheLastArrayAndFreeDropsIt() throws Exception {
    MemConsumer.main(new String[0]);
    MemConsumer frame = (MemConsumer) Arrays.stream(Frame.getFrames())
        .filter(f -> f instanceof MemConsumer).findFirst().get();
    try {
      // invokeAndWait runs the clicks on the event dispatch thread and blocks until they finish,
      // so the field is read afterwards.
      SwingUtilities.invokeAndWait(() -> {
        frame.tf_numallocs.setText("3");
        frame.tf_objsize.setText("2");
        frame.b_alloc.doClick();
      });
      assertEquals(256, ((long[]) frame.lastallocatedobject).length);
      SwingUtilities.invokeAndWait(frame.b_gc::doClick);
      assertNull(frame.lastallocatedobject);
    } finally {
      // Disposing in finally closes the frame even when an assertion fails.
      frame.dispose();
    }
  }
}
