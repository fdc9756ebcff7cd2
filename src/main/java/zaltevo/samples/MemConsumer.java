/*
 * Swing window for watching memory use: Alloc allocates long arrays of a chosen size a chosen
 * number of times, keeping only the last one reachable, and Free & GC drops that reference and
 * requests a collection.
 */
package zaltevo.samples;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MemConsumer extends JFrame {
  private static final int BYTES_PER_KB=1024;
  
  /**
   * Holds the only live reference to the latest array; a new Alloc replaces it, freeing the
   * previous one.
   */
  Object lastallocatedobject=null;

  JTextField tf_numallocs=new JTextField("1",8),
    tf_objsize=new JTextField("1024",8);
  JButton b_alloc=new JButton("Alloc"),
    b_gc=new JButton("Free & GC");

  public static void main (String args []) {
    new MemConsumer().init();
  }

  private void init() {
    setTitle("MemConsumer");
    JPanel p1=new JPanel(false);
    p1.setLayout(new BoxLayout(p1,BoxLayout.X_AXIS));
    JPanel p1_1=new JPanel(false);
    p1_1.setLayout(new GridLayout(0,1));
    p1_1.add(new JLabel("# memory allocations:",SwingConstants.RIGHT));
    p1_1.add(new JLabel("obj.size [KB]:",SwingConstants.RIGHT));
    JPanel p1_2=new JPanel(false);
    p1_2.setLayout(new GridLayout(0,1));
    p1_2.add(tf_numallocs);
    p1_2.add(tf_objsize);
    JPanel p1_3=new JPanel(false);
    p1_3.setLayout(new GridLayout(0,1));
    p1_3.add(b_alloc);
    p1_3.add(b_gc);
    p1.add(p1_1);
    p1.add(p1_2);
    p1.add(p1_3);

    b_alloc.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          alloc();
        }
      });
    b_gc.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          gc();
        }
      });

    setContentPane(p1);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          System.exit(0);
        }
      });
    pack();
    show();
  }

  private void alloc() {
    int numallocs=Integer.parseInt(tf_numallocs.getText());
    // The KB figure becomes a count of longs, 128 per KB, so the default 1024 gives 131072 longs,
    // one MB per array. Non-numeric text makes parseInt throw inside the button handler.
    int objsize=Integer.parseInt(tf_objsize.getText()) * (BYTES_PER_KB/8); /* a long takes 8 bytes */
    System.out.println("alloc "+objsize+" sized long array "+numallocs+" times!");
    long l[];
    // Each pass allocates a fresh array that becomes garbage at once, except the last; with a
    // count of zero or less nothing is allocated and the earlier reference stays.
    for ( int i=1; i<=numallocs; i++ ) {
      l=new long[objsize];
      if ( i==numallocs ) lastallocatedobject=l;
    }
  }

  private void gc() {
    lastallocatedobject=null; // let the arrays be garbage collected
    System.gc(); // kick GC
  }
}
