package adam.Instruction;

/** Float form of zDiv: fpOp does the work. */
public class zFdiv extends zDiv {
}
