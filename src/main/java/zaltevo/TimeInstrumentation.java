/*
 * Rewrites class files so that chosen methods report their running time through PerfMeasure.
 * instrumentClass(byte[]) parses the bytes with BCEL and acts only when zaltevo.props has a key
 * equal to the class name. instrumentClass(JavaClass) then picks each method whose "class.method"
 * key exists. For each one, injectPerfMeasureInMethod renames the body and adds a wrapper under
 * the old name and signature. The wrapper builds a label, creates a PerfMeasure, calls the renamed
 * body, closes the measure and returns the result.
 */
package zaltevo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

public class TimeInstrumentation {
  private final static String PROPERTYFILENAME = "zaltevo.props";
  private final static String SBCN = "java.lang.StringBuffer";
  private final static String PMCN = "zaltevo.PerfMeasure";
  private final static String CONSTRUCTORNAME = "<init>";

  static private Properties instrumentationProperties = new Properties();

  static {
    try {
      // The file is read from the system class path; if it is absent or unreadable the trace is
      // printed and the table stays empty, so no class is instrumented.
      instrumentationProperties.load(ClassLoader.getSystemClassLoader().getResourceAsStream(PROPERTYFILENAME));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String getProperty(String key) {
    return instrumentationProperties.getProperty(key);
  }

  /**
   * Returns the rewritten bytes, or null both when the class has no key and when parsing,
   * instrumenting or dumping throws.
   */
  public static byte[] instrumentClass(byte[] cls) {
    byte[] newcls=null;
    String classname=null;
    try {
      JavaClass jc=new ClassParser(new ByteArrayInputStream(cls),"").parse();
      classname=jc.getClassName();
      if ( getProperty( classname )!=null ) {
        jc=instrumentClass(jc);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        jc.dump(baos);
        newcls=baos.toByteArray();
      }
    } catch (Exception e) {
      e.printStackTrace();
      newcls=null;
    }
    if ( newcls!=null ) System.out.println("zaltevo instrument Class:"+classname);
    return newcls;
  }

  public static JavaClass instrumentClass(JavaClass cl) {
    String classname=cl.getClassName();
    ClassGen cg=new ClassGen(cl);
    // The count is taken before the loop, so wrappers appended during it are not visited. The key
    // holds only the method name, so every overload of a listed name is wrapped.
    int n=cg.getMethods().length;
    for ( int i=0; i<n; i++ ) {
      Method m=cg.getMethodAt(i);
      String propertyname=classname+"."+m.getName();
      if ( getProperty(propertyname) != null ) injectPerfMeasureInMethod(cg,i);
    }
    return cg.getJavaClass();
  }

  private static void injectPerfMeasureInMethod(ClassGen cl, int mindex) {
    ConstantPoolGen cp=cl.getConstantPool();
    Method m=cl.getMethodAt(mindex);
    Code code=m.getCode();
    int accessflags=m.getAccessFlags();
    String methodname=m.getName();
    String signature=m.getSignature();
    // Constructors and methods without bytecode, such as abstract or native ones, stay unchanged.
    if ( methodname.equals(CONSTRUCTORNAME) || code==null ) return;
    
    //method renaming + access adaptation!!!
    String newmethodname="zaltevo_"+methodname;
    // The original body lives on as zaltevo_<name>, and a public one becomes private. The
    // wrapper keeps the old name and access flags.
    m.setNameIndex(cp.addUtf8(newmethodname));
    if ( m.isPublic() ) {
      m.setAccessFlags(accessflags & ~Constants.ACC_PUBLIC | Constants.ACC_PRIVATE); // ~ flip bitwise
    }
    cl.setMethodAt(m,mindex);

    cp.addMethodref(cl.getClassName(),methodname,signature);
    int mir=cp.addMethodref(cl.getClassName(),newmethodname,signature);

    InstructionList nil=new InstructionList();
    Type[] atypes=Type.getArgumentTypes(signature);
    Type rtype=Type.getReturnType(signature);
    int n=atypes.length;
    // apos[i] is the slot offset of argument i from the first argument, with long and double
    // taking two slots, and pos ends as the total size; for (int, long, String) apos is {0, 1, 3,
    // 4} and pos is 4.
    int[] apos=new int[n+1];
    int pos=0;
    for ( int i=0; i<n; i++ ) {
      if ( atypes[i]==Type.LONG || atypes[i]==Type.DOUBLE )
	pos=pos+2;
      else // all other cases need 1 position in the local variable frame
	pos=pos+1;
      apos[i+1]=pos;
    }
    apos[0]=0;
    MethodGen mg=new MethodGen(accessflags,rtype,atypes,null,methodname,cl.getClassName(),nil,cp);
    InstructionFactory ifac=new InstructionFactory(cl);
    int thisoffset=(m.isStatic()?0:1);
    
    //store method name, delimiter and class name in local variables
    int vo=pos+1;
    nil.append(new PUSH(cp,methodname));
    nil.append(InstructionFactory.createStore(Type.OBJECT,vo));
    vo++;
    nil.append(new PUSH(cp,";"));
    nil.append(InstructionFactory.createStore(Type.OBJECT,vo));
    int vo_delim=vo;
    vo++;
    nil.append(new PUSH(cp,cl.getClassName()));
    nil.append(InstructionFactory.createStore(Type.OBJECT,vo));
    vo++;
    //gen new PerfMeasure a9=new PerfMeasure(new StringBuffer().append C1.append(C2)...toString);
    nil.append(ifac.createNew(PMCN));
    nil.append(InstructionConstants.DUP);
    nil.append(ifac.createNew(SBCN));
    nil.append(InstructionConstants.DUP);
    // invoke new StringBuffer() via invokespecial
    nil.append(ifac.createInvoke(SBCN,CONSTRUCTORNAME,Type.VOID,Type.NO_ARGS,Constants.INVOKESPECIAL));
    //append class name, delimiter and method name
    for ( int i=vo-1; i>=pos+1; i-- ) {
      nil.append(InstructionFactory.createLoad(Type.OBJECT,i));
      nil.append(sb_append_Instruction(cp,Type.STRING));
    }
    nil.append(InstructionFactory.createLoad(Type.OBJECT,vo_delim));
    nil.append(sb_append_Instruction(cp,Type.STRING));
    //append parameters
    for ( int i=0; i<n; i++ ) {
      nil.append(InstructionFactory.createLoad(atypes[i],apos[i]+thisoffset));
      nil.append(sb_append_Instruction(cp,atypes[i]));
      //append delim
      nil.append(InstructionFactory.createLoad(Type.OBJECT,vo_delim));
      nil.append(sb_append_Instruction(cp,Type.STRING));
    }
    //invoke toString()
    nil.append(ifac.createInvoke(SBCN,"toString",Type.STRING,Type.NO_ARGS,Constants.INVOKEVIRTUAL));
    //invoke PerfMeasure constructor with the built string
    nil.append(ifac.createInvoke(PMCN,CONSTRUCTORNAME,Type.VOID,new Type[]{Type.STRING},Constants.INVOKESPECIAL));
    // Slot pos+1+thisoffset is the delimiter slot for an instance method and the method name slot
    // for a static one; both are dead because every string load has already been emitted.
    nil.append(InstructionFactory.createStore(Type.OBJECT,1+pos+thisoffset));

    // push parameter for call to newmethod
    if ( !m.isStatic() ) nil.append(InstructionFactory.createLoad(Type.OBJECT,0));
    for ( int i=0; i<n; i++ ) nil.append(InstructionFactory.createLoad(atypes[i],apos[i]+thisoffset));
    // invokespecial calls this class's own body, not a subclass's zaltevo_<name> that overrides it
    if ( m.isStatic() ) nil.append(new INVOKESTATIC(mir));
    else nil.append(ifac.createInvoke(cl.getClassName(),newmethodname,rtype,atypes,Constants.INVOKESPECIAL));
    // The result goes into slot pos+2+thisoffset, another string slot no longer read, while
    // closeMeasure runs.
    if ( rtype!=Type.VOID )
      nil.append(InstructionFactory.createStore(rtype,2+apos[n]+thisoffset));
    // invoke PerfMeasure closemeasure
    nil.append(InstructionFactory.createLoad(Type.OBJECT,1+pos+thisoffset));
    // No exception handler is added, so when the renamed body throws, closeMeasure is not reached
    // and nothing is printed.
    nil.append(ifac.createInvoke(PMCN,"closeMeasure",Type.VOID,Type.NO_ARGS,Constants.INVOKEVIRTUAL));
    if ( rtype!=Type.VOID ) {
      nil.append(InstructionFactory.createLoad(rtype,2+apos[n]+thisoffset));
      nil.append(InstructionFactory.createReturn(rtype));
    } else {
      nil.append(new RETURN());
    }
    mg.setInstructionList(nil);
    // Limits are computed once the list is complete; the list is disposed only after getMethod has
    // turned it into bytecode.
    mg.setMaxLocals();
    mg.setMaxStack();
    cl.addMethod(mg.getMethod());
    nil.dispose();
  }

  /**
   * Primitives use the append overload of their own type, but byte and short, which StringBuffer
   * has none for, go through append(int). Everything else, including String and arrays, goes
   * through append(Object).
   */
  private static Instruction sb_append_Instruction(ConstantPoolGen cp, Type t) {
    int sb_append_mr;
    if ( t==Type.BYTE || t==Type.SHORT ) t=Type.INT;
    if ( t==Type.BOOLEAN || t==Type.INT || t==Type.CHAR ||
	 t==Type.LONG || t==Type.FLOAT || t==Type.DOUBLE ) {
      sb_append_mr=cp.addMethodref(SBCN,"append",Type.getMethodSignature(Type.STRINGBUFFER,new Type[]{t}));
    } else {
      sb_append_mr=cp.addMethodref(SBCN,"append",Type.getMethodSignature(Type.STRINGBUFFER,new Type[]{Type.OBJECT}));
    }
    return new INVOKEVIRTUAL(sb_append_mr);
  }
}
