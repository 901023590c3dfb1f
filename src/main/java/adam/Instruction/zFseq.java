package adam.Instruction;

/** Float form of zSeq: fpOp does the work. */
public class zFseq extends zSeq {
}
