package adam.Instruction;

/** Float form of zSle: fpOp does the work. */
public class zFsle extends zSle {
}
