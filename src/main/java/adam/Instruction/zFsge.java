package adam.Instruction;

/** Float form of zSge: fpOp does the work. */
public class zFsge extends zSge {
}
