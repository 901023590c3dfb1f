package adam.Instruction;

/** Float form of zAdd: fpOp does the work. */
public class zFadd extends zAdd {
}
