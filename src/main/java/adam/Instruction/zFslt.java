package adam.Instruction;

/** Float form of zSlt: fpOp does the work. */
public class zFslt extends zSlt {
}
