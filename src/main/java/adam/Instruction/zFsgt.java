package adam.Instruction;

/** Float form of zSgt: fpOp does the work. */
public class zFsgt extends zSgt {
}
