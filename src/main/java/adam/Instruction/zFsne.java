package adam.Instruction;

/** Float form of zSne: fpOp does the work. */
public class zFsne extends zSne {
}
