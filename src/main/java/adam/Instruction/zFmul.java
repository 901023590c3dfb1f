package adam.Instruction;

/** Float form of zMul: fpOp does the work. */
public class zFmul extends zMul {
}
