package adam.Instruction;

/** Float form of zSub: fpOp does the work. */
public class zFsub extends zSub {
}
