package adam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/** Code contains the actual adam code to_be_ executed. It has a name
  * (possibly "no code loaded") and a list of executable elements, 
  * e.g. InstOp or InstUop.
  */
public class Code extends Object {

  /** Name of this program */
  public String name;
  /** Filename we loaded this from */
  private String fileName;
  /** Directory we loaded this from */
  private String dir;
  /** A context which to report messages to */
  private TstateGUI myGui;

  /** The list of instructions.
   * Deep copies of this should be made via the copyCodeTo() method
   */
  public List code;

  /** Offset of <main:> label, or 0 if no label was found
   */
  private int mainOffset = 0;

  // Parse codes for the instruction template found on a line.
  private final static int OP_NONE  = 0;
  private final static int OP_OP    = 1;
  private final static int OP_OPC   = 2;
  private final static int OP_UOP   = 3;
  private final static int OP_UOPC  = 4;
  private final static int OP_BRA   = 5;
  private final static int OP_BRAC  = 6;
  private final static int OP_BRC   = 7;
  private final static int OP_CHG   = 8;
  private final static int OP_STR   = 9;
  private final static int OP_HALT  = 10;
  private final static int OP_NOP   = 11;

  // Queue selectors for getQspec()
  private final static int Q_QA = 0;
  private final static int Q_QB = 1;
  private final static int Q_QC = 2;

  // Our symbol table.
  Hashtable symbolTab = new Hashtable();
  // Line number:
  int lineNo = 0;
  // Are we in a comment?
  boolean comment = false;
  // Have we found the instruction?
  boolean foundInst = false;
  // What type of instruction did we find?
  int typeFound = OP_NONE;
  // The internal buffer for the comment:
  String commentString = new String();
  // And its string arg:
  String stringStr = null;
  // The instruction found:
  String inst = null;

  // Q addrs and registers:
  // QA
  int qa = -1;
  // QB
  int qb = -1;
  // QC
  int qc = -1;

  // Condition code flags:
  boolean ccQa = false;
  boolean ccQb = false;
  boolean ccQc = false;

  // and immediate numeric arguments:
  long n = 0;
  /**
   * Only the HALT template sets m, as the second of its two numbers.
   */
  long m = 0;
  /**
   * Decimal literals are stored in fpn with nIsFloat set. Only 0x hex literals are stored in n.
   */
  double fpn = 0;
  boolean nIsFloat = false;

  // and a label ref:
  int labelRef = -1;

  // Our current pass:
  int pass = 1;

  // Be quiet?
  public boolean quiet = false;

  // Print (lots of) debugging info?
  public boolean debug = false;

  /** Create an empty program with no GUI attached.
    */
  public Code() {
    name = new String("no code loaded");
    myGui = null;
    // The synchronized wrapper locks single calls only. A caller walking the list must hold the
    // list's lock itself.
    code = Collections.synchronizedList(new LinkedList());
  }

  /** Return the entry-offset of this program (address of main: label).
    */
  public int getMain() {
    return mainOffset;
  }

  /**
   * The offset is not checked against the number of instructions.
   */
  public void setMain(int offset) {
    mainOffset = offset;
  }

  /** Return the instruction at a specified offset in this program
    * 
    * @param offset: the offset of the instruction to return
    */
  public AdamExec get(int offset) {
    // Throws IndexOutOfBoundsException for an offset outside 0 to size-1.
    return (AdamExec)code.get(offset);
  }

/** attach a GUI to which messages can be sent
  *
  * @param gui GUI context to which to send messages
  */
public void attachGUI(TstateGUI gui) {
  myGui = gui;
}

/** detach any GUI
  */
public void detachGUI() {
  myGui = null;
}

// Reports an error on stdout and, if one is attached, on the GUI console
private void reportError(String error) {
   System.out.println(error);
 if (myGui != null) {
   myGui.consoleMsg(error + "\n");
 }
}

// Sends a message to the GUI console, or to stdout if no GUI is attached
private void consoleMsg(String msg) {
  if (myGui != null) {
    myGui.consoleMsg(msg + "\n");
  } else {
    System.out.println(msg);
  }
}

  /** loadFile; read an instruction file;
    *
    * @param directory: directory filename to read file from
    * @param file: filename to read file from
    */
public int loadFile(String directory, String file)
    throws ParseException
{
  InputStream inFile = null;
  Reader inFileReader = null;

  // Holds the number of instructions seen so far. A label is bound to its value when the label is
  // read.
  int instNo = 0;

  fileName = file;
  dir = directory;

  // An absent or empty file name loads nothing and returns 0, leaving name and code as they were.
  if (file == null || file.length() == 0) {
    return 0;
  }

  // Each load starts afresh: the first pass, no labels and an empty program.
  pass = 1;
  foundInst = false;
  symbolTab.clear();
  code.clear();

  if (directory != null) {
    // The directory is joined by plain concatenation, so it must carry its own trailing separator,
    // e.g. "progs/" + "x".
    name = directory + file;
  } else {
    name = file;
  }

  try {
    inFile = new FileInputStream(name);
  } catch (IOException e) {
    try {
      // Fall back to the class path
      inFile = this.getClass().getClassLoader().getResourceAsStream(name);
    } catch (Exception e2) {
      return 0;
    }
  }

  // Null here means the class-path lookup found nothing either. The caller then sees 0
  // instructions.
  if (inFile == null) {
    return 0;
  }

  Reader reader = new BufferedReader(new InputStreamReader(inFile));


  try {
    StreamTokenizer tokenizer = new StreamTokenizer(reader);

    tokenizer.eolIsSignificant(true);
    tokenizer.lowerCaseMode(false);
    tokenizer.slashStarComments(true);
    tokenizer.slashSlashComments(true);
    tokenizer.quoteChar('"');
    // Adding '_' keeps names like main_loop as one word. A letter followed by digits, like q12,
    // already forms one word.
    tokenizer.wordChars('_', '_');
    tokenizer.parseNumbers();

    // The file is read twice. Pass 1 only records labels and counts instruction lines. Pass 2
    // builds the instructions, so an operand may name a label defined further down.
    while (true) {
      int type = tokenizer.nextToken();
      lineNo = tokenizer.lineno();

      // A last line with no newline is ended as if it had one, so its instruction is still built.
      if (type == StreamTokenizer.TT_EOF && foundInst) {
        tokenizer.pushBack();
        type = StreamTokenizer.TT_EOL;
      }

      // End of file: finish after the second pass, otherwise reopen the
      // file and start the second pass
      if (type == StreamTokenizer.TT_EOF) {
        if (pass != 1) {
          if (!quiet) {
            consoleMsg("Loaded " + instNo + " instructions from " + name + "\n");
          }
          return instNo;
        }

        pass = 2;
        // main is looked up only after every label is known. Without it, execution starts at
        // instruction 0.
        Integer mainOff = (Integer)symbolTab.get("main");
        if (mainOff == null) {
          consoleMsg("warning: no main: label found in " + name +
                     "; assuming start at 0");
          mainOffset = 0;
        } else {
          mainOffset = mainOff.intValue();
        }

        // Pass 2 opens File(directory, file), or the class-path resource that pass 1 fell back to,
        // and must set up the tokenizer exactly as pass 1 did, so that instruction numbers match
        // the stored label offsets.
        File f = new File(directory, file);
        inFileReader = f.exists() ? (Reader)new FileReader(f)
            : new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream(name));
        tokenizer = new StreamTokenizer(inFileReader);
        tokenizer.eolIsSignificant(true);
        tokenizer.lowerCaseMode(false);
        tokenizer.slashStarComments(true);
        tokenizer.slashSlashComments(true);
        tokenizer.quoteChar('"');
        tokenizer.wordChars('_', '_');
        tokenizer.parseNumbers();

        // The first token of pass 2 is read here and then handled by the same code below as any
        // other token.
        type = tokenizer.nextToken();
        lineNo = tokenizer.lineno();
        // Restarting at 0 lines the pass-2 instruction numbers up with the offsets in symbolTab.
        instNo = 0;
      }

      // New line.  Reset "found a instruction" status.
      if (type == StreamTokenizer.TT_EOL) {
        if (pass == 2) {
          // A queue number of 128 or more only draws a warning; the instruction is still built.
          if (qa >= AdamProps.numQ || qb >= AdamProps.numQ || qc >= AdamProps.numQ) {
            System.out.println("Warning! Queue found with out-of-range "
                                     + "queue number on line " +
                               tokenizer.lineno());
          }

          // typeFound holds one of the OP_ codes. OP_NONE means the line had no instruction.
          switch (typeFound) {
            case OP_NONE:
              // Empty or comment-only line: nothing to add
              break;

            case OP_OP:
              code.add(new InstOp(instNo, inst, ccQa, qa,
                                  ccQb, qb, ccQc, qc, commentString));
              break;

            case OP_OPC:
              code.add(new InstOpc(instNo, inst, ccQa, qa, nIsFloat,
                                   n, fpn, ccQc, qc, commentString));
              break;

            case OP_UOP:
              code.add(new InstUop(instNo, inst, ccQa, qa, ccQc, qc,
                                   commentString));
              break;

            case OP_UOPC:
              code.add(new InstUopc(instNo, inst, nIsFloat, n, fpn,
                                    ccQc, qc, commentString));
              break;

            case OP_BRA:
              code.add(new InstBra(instNo, inst, labelRef, commentString));
              break;

            case OP_BRAC:
              code.add(new InstBrac(instNo, inst, labelRef, ccQc, qc,
                                    commentString));
              break;

            case OP_BRC:
              code.add(new InstBrc(instNo, inst, ccQa, qa, labelRef,
                                   commentString));
              break;

            case OP_CHG:
              code.add(new InstChg(instNo, inst, ccQa, qa, commentString));
              break;

            case OP_STR:
              code.add(new InstPrints(instNo, inst, stringStr,
                                      commentString));
              break;

            case OP_HALT:
              code.add(new InstHalt(instNo, inst, (int)(nIsFloat ? fpn : n), (int)m,
                                    commentString));
              break;

            case OP_NOP:
              code.add(new InstNop(instNo, inst, commentString));
              break;

            default:
              throw new ParseException(name +
                          ": internal error in Code.loadFile(); unknown " +
                          "parsecode found on line " + tokenizer.lineno());
          }
        }

        // Reset state:
        inst = null;
        typeFound = OP_NONE;
        comment = false;
        stringStr = null;
        commentString = new String();
        qa = -1;
        qb = -1;
        qc = -1;
        ccQa = false;
        ccQb = false;
        ccQc = false;
        n = 0;
        m = 0;
        labelRef = -1;
        fpn = 0.0;
        nIsFloat = false;

        // Only lines that built an instruction advance the count, which keeps it equal to the
        // pass-1 count.
        if (foundInst) {
          instNo++;
        }
        foundInst = false;
        continue;
      }

      // If we're in a comment, read, append and continue:
      if (tokenizer.ttype == ';') {
        commentString = commentString.concat(";");
        comment = true;
        continue;
      } else if (comment) {
        if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
          commentString = commentString.concat(" " + tokenizer.sval);
        } else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
          commentString = commentString.concat(" " + tokenizer.nval);
        } else {
          char[] oneChar = new char[1];
          oneChar[0] = (char)tokenizer.ttype;
          commentString = commentString.concat(new String(oneChar));
        }
        continue;
      }


      // Outside a comment, every line must start with a word: either a label or a mnemonic.
      if (type != StreamTokenizer.TT_WORD) {
        throw new ParseException(name +
            ": expected label or instruction on line " + tokenizer.lineno());
      }

      String labelOrIdent = tokenizer.sval;
      type = tokenizer.nextToken();

      // A word followed by ':' is a label. In pass 1 it is bound to the number of the next
      // instruction. In both passes the line reads on, so an instruction after a label is built.
      if (tokenizer.ttype == ':') {
        if (pass == 1) {
          symbolTab.put(labelOrIdent, new Integer(instNo));
        }
        continue;
      } else {
        // In pass 1 the rest of an instruction line is skipped, because only the count matters.
        if (pass == 1) {
          if (tokenizer.ttype == StreamTokenizer.TT_EOL) {
            tokenizer.pushBack();
          } else {
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOL
                   && tokenizer.ttype != StreamTokenizer.TT_EOF);
            tokenizer.pushBack();
          }
          instNo++;
          continue;
        }

        // The operand token is put back so the code below reads it again as the first operand.
        tokenizer.pushBack();
      }

      // If we're a instruction, we're already set to determine what:
      if (foundInst == true) {
        // foundInst is still set here when a second instruction word appears before the end of the
        // line.
        throw new ParseException(name +
                      ": unexpected characters after instruction on line " +
                      tokenizer.lineno());
      }

      foundInst = true;
      // Mnemonics are matched in lower case. Labels and queue names keep their case, so Q1 is
      // rejected while q1 is accepted.
      inst = labelOrIdent.toLowerCase();
      type = tokenizer.nextToken();

      if (type == StreamTokenizer.TT_EOF) {
      throw new ParseException(name + ": expected label, constant, queue " +
                               "or string at " + tokenizer.lineno() +
                               " but got end of file.");
      } else if (type == ';' || type == StreamTokenizer.TT_EOL) {
        // No operands means the NOP template. The ';' or EOL is pushed back for the main loop.
        typeFound = OP_NOP;
        tokenizer.pushBack();
        continue;
      } else if (type == '"') {
        typeFound = OP_STR;
        stringStr = new String(tokenizer.sval);
        continue;

      } else if (type == '@' || type == StreamTokenizer.TT_WORD) {
                                    // Grab Q-spec or label.
        String labelOrQ = tokenizer.sval;
        // '@' cannot be part of a word, so "@" is never a label and is treated as a queue spec
        // below.
        if (type == '@') {
          labelOrQ = "@";
        }

        // Every label is already in symbolTab from pass 1, so forward references resolve here.
        if (symbolTab.get(labelOrQ) != null) {
          // it's a label
          labelRef = ((Integer)symbolTab.get(labelOrQ)).intValue();

          // what's next?  should be a EOL or ',' (OP_BRAC)
          type = tokenizer.nextToken();

          // A label followed by a queue spec is the BRAC template; a label alone is BRA.
          if (tokenizer.ttype == ',') {
            typeFound = OP_BRAC;
            type = tokenizer.nextToken();
                                   // Must be q-spec:
            getQspec(tokenizer, Q_QC);

          } else {
            typeFound = OP_BRA;
            tokenizer.pushBack();
          }

        } else {
          // it's not a label, thus it must be a Q-spec.  If it's a q-spec
          // then we're a CHG, OP, OPC, UOP or BRC type instruction.  The
          // next items determine:
          getQspec(tokenizer, Q_QA);
          // A single queue is the CHG template. A comma means more operands follow.
          type = tokenizer.nextToken();

          if (type != ',') {
            tokenizer.pushBack();
            typeFound = OP_CHG;
          } else {
            // The next item should be either another queue-spec or a number
            // to determine if we're OP or OPC:
            type = tokenizer.nextToken();

            // A queue, a number and a queue is the OPC template.
            if (type == StreamTokenizer.TT_NUMBER) {
              extractNum(tokenizer);
              // Move to the second comma delimiter:
              type = tokenizer.nextToken();
              if (type != ',') {
                throw new ParseException(name + ": expected three arguments "
                           + "for OPC template on line " + tokenizer.lineno());
              }
              type = tokenizer.nextToken();
              // Now it should be a Q-spec:
              getQspec(tokenizer, Q_QC);
              typeFound = OP_OPC;

            } else if (type == StreamTokenizer.TT_WORD || type == '@') {
              // It should now be a q-spec or a label.  Consult the SymTab:
              String mySval = tokenizer.sval;
              if (type == '@') {
                mySval = "@";
              }
              if (symbolTab.get(mySval) == null) {
                // Assume it's a queue-spec:
                // Make it qb
                getQspec(tokenizer, Q_QB);
                type = tokenizer.nextToken();

                // Two queues make a UOP. Its constructor takes the second queue as qc, so the
                // number read into qb and its '@' flag are moved across.
                if (type != ',') {
                  // OK, UOP:
                  ccQc = ccQb;
                  ccQb = false;
                  qc = qb;
                  qb = -1;

                  typeFound = OP_UOP;
                  tokenizer.pushBack();
                } else {
                  // OP type, so get qc:
                  type = tokenizer.nextToken();
                  getQspec(tokenizer, Q_QC);

                  typeFound = OP_OP;
                }
              } else {
                // It's a label, so we're OP_BRC type:
                labelRef = ((Integer)symbolTab.get(tokenizer.sval)).intValue();

                typeFound = OP_BRC;
              }
            } else {
              throw new ParseException(name +
                                 ": expected label or queue spec on line " +
                                 tokenizer.lineno());
            }
          }
        }
      } else if (type == StreamTokenizer.TT_NUMBER) {
        // Must be UOPC or HALT
        extractNum(tokenizer);
        type = tokenizer.nextToken();
        if (type != ',') {
          throw new ParseException(name +
                            ": expected , after numerical argument in UOPC " +
                            "or HALT template on line " + tokenizer.lineno());
        }
        type = tokenizer.nextToken();
        // A second number makes this HALT (n, m). A queue spec makes it UOPC (n, qc).
        if (type == StreamTokenizer.TT_NUMBER){
          typeFound = OP_HALT;
          m = (int)tokenizer.nval;
        } else {
          getQspec(tokenizer, Q_QC);
          typeFound = OP_UOPC;
        }
      }
    }

  } catch (IOException e) {
    reportError("IO Error Recieved: " + e.getClass().getName() +
                                                   ": " + e.getMessage());
  } finally {
    try {
      reader.close();
      if (inFileReader != null) inFileReader.close();
    } catch (IOException e) { }
  }

  // Reached only after an IOException, which is reported rather than thrown. The count so far is
  // returned.
  return instNo;
}

public void getQspec(StreamTokenizer tokenizer, int whichQ)
    throws IOException, ParseException
{
  int type = tokenizer.ttype;
  if (type == '@') {
    switch (whichQ) {
      case Q_QA:
        ccQa = true;
        break;

      case Q_QB:
        ccQb = true;
        break;

      case Q_QC:
        ccQc = true;
        break;

      default:
        throw new ParseException(name +
              ": internal loadFile() error, bad Q-spec received in " +
              "getQspec() on line " + tokenizer.lineno());
    }
    type = tokenizer.nextToken();
  }

  if (type == StreamTokenizer.TT_WORD) {
    // Now, we have a word.  If it's a q-spec, it'll be 'q' followed by some
    // numbers.  If not, we have a problem.
    String qnum = tokenizer.sval;
    // Only a lower-case 'q' is accepted. The characters after it go to Integer.parseInt.
    if (qnum.charAt(0) != 'q') {
        // We have a problem then, Houston...
        throw new ParseException(name + ": expected queue specifier in " +
                                 "format q### on line " + tokenizer.lineno());
    }
    switch(whichQ) {
      case Q_QA:
        qa = Integer.parseInt(qnum.substring(1));
        break;

      case Q_QB:
        qb = Integer.parseInt(qnum.substring(1));
        break;

      case Q_QC:
        qc = Integer.parseInt(qnum.substring(1));
        break;

      default:
        throw new ParseException(name +
            ": internal loadFile() error, bad Q-spec received in " +
            "getQspec() on line " + tokenizer.lineno());
    }
  } else {
    throw new ParseException(name + ": expected queue specifier on line "
                             + tokenizer.lineno());
  }
}

/**
 * The tokenizer splits "0x1F" into the number 0 and the word x1F. A zero followed by a word
 * starting with 'x' is therefore read as hex, giving n = 31 and nIsFloat false. Any other number
 * goes to fpn with nIsFloat set.
 */
public void extractNum(StreamTokenizer tokenizer)
      throws IOException, ParseException
{
  if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
    if (tokenizer.nval == 0.0) {
      if (tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
        if (tokenizer.sval.charAt(0) == 'x') {
          String hexNum = tokenizer.sval.substring(1);
          n = Long.parseLong(hexNum, 16);
          nIsFloat = false;
        }
      } else {
        // The token is not a word, so it is pushed back for the caller.
        tokenizer.pushBack();
        fpn = tokenizer.nval;
        nIsFloat = true; 
      }
    } else {
      fpn = tokenizer.nval;
      nIsFloat = true;
    }
    return;
  } else 
    throw new ParseException(name + ": expected numerical argument on line "
                             + tokenizer.lineno());
}

/** setName sets our name variable.
  *
  * @param newName: name to give to this instance
  */
public void setName(String newName) {
  name = newName;
}

/** Create a deep copy of this Code object, copying it to dest
  */
public void copyCodeTo(Code dest) {
  // Copy the instuction over:
  for (int i = 0; i < code.size(); i++) {
    // Copies are appended after whatever dest.code already holds, so dest must start empty for the
    // main offset to stay valid.
    dest.code.add(((AdamExec)code.get(i)).deepCopy());
  }
  dest.setMain(mainOffset);
  dest.setName(name);
}


}
