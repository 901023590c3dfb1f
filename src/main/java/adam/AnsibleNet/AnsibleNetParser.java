package adam.AnsibleNet;

import adam.AdamManager;
import adam.BreakPointMgr;
import adam.ProcNode;
import adam.SimStructuralException;
import adam.TypeException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;


/****
 * Reads a netlist file and builds the components and wires it describes.
 ****/
public class AnsibleNetParser {

    /**
     * Counters grow once per declaration; a repeated unique name replaces the earlier hashtable
     * entry but is still counted. The arrays are sized by the hashtables.
     */
    int numComps = 0;
    int numNets = 0;
    int numProcs = 0;
    int numRouters = 0;
    /**
     * Line of the first token of the declaration being parsed, used in error messages.
     */
    int lineNo = 0;
    AdamManager myGui = null;

/****
 * Components are referred to by a unique name and routing ID.  Unique
 *   names are very useful for the user, and routing IDs are mandatory.
 * <p>
 * componentsByName is a hashtable containing references to all
 *   components in the net indexed by unique name.
 */
    Hashtable componentsByName;
    Hashtable wiresByName;
    Hashtable procsByName;  //The Level5/6 nodes separate from the rest.
    Hashtable routersByName; //For up/down-routers.

    AnsibleComponent[] components;
    AnsibleWire[] wires;
    Thread[] processors;
    AnsibleComponent[] routers;

    /**** maxX, maxY are used to find the minimum scrolling space
   *     needed for the scrolling panel that holds the net. */
    int maxX, maxY;

    StreamTokenizer tokenizer;

/****
 * We pass this BreakPointMgr out.
 */
    BreakPointMgr bpMgr = new BreakPointMgr();


    public AnsibleNetParser() {
        routersByName = new Hashtable();
        componentsByName = new Hashtable();
        wiresByName = new Hashtable();
        procsByName = new Hashtable();
    }


    /**
     * Attach before parseFile so load messages reach the GUI console.
     */
    public void attachGUI(AdamManager gui) {
        myGui = gui;
    }

    public void detachGUI() {
        myGui = null;
    }

    /**
     * Zero until parseFile has measured the components.
     */
    public int getPreferredX() {
        return (maxX);
    }

    public int getPreferredY() {
        return (maxY);
    }


    /**
     * Errors always go to standard output and, when a GUI is attached, to its console as well.
     */
    private void reportError(String error) {
        System.out.println("Netlist Parser: " + error);
        if (myGui != null)
            myGui.consoleMsg("Netlist Parser: " + error + "\n");
    }


    /**
     * Unlike reportError, a message goes to exactly one place: the GUI console if attached,
     * otherwise standard output.
     */
    private void consoleMsg(String msg) {
        if (myGui != null)
            myGui.consoleMsg("Netlist Parser: " + msg + "\n");
        else
            System.out.println("Netlist Parser: " + msg);
    }


    /**
     * Consumes one token and requires it to be a comma; the message tells an early line end apart
     * from any other token.
     */
    private void findComma() throws IOException {
        if (tokenizer.nextToken() != ',') {
            if ((tokenizer.ttype != StreamTokenizer.TT_EOL) &&
                    (tokenizer.ttype != StreamTokenizer.TT_EOF))
                throw new IOException("Unexpected token on line " + lineNo);
            else
                throw new IOException("Unexpected end of line on line " + lineNo);
        }
    }


/****
 * Takes a filename and reads in a file describing the
 * structure of a net, then instantiates such a net.
 * <p>
 * If the dirname parameter is null, then it will be ignored.
 */
    public int parseFile(String dirname, String fname) throws IOException {
        // Returns 0 for a missing name, the same result as a file that cannot be opened.
        if (fname == null) {
            return (0);
        }  //return in a huff

        // Plain concatenation, so dirname must already end with a path separator.
        if (dirname != null)
            fname = dirname.concat(fname);

        InputStream is;
        // A file path is tried first, then the same name as a classpath resource;
        // getResourceAsStream returns null rather than throwing when nothing is found, hence the
        // check below.
        try {
            is = new FileInputStream(fname);
        } catch (IOException ex) {
            try {
                is = getClass().getClassLoader().getResourceAsStream(fname);
            } catch (Exception exx) {
                System.out.println("Can't open " + fname + " for loading.");
                return (0);
            }
        }


        if (is == null) {
            System.out.println("Can't open " + fname + " for loading.");
            return (0);
        }

        Reader reader = new BufferedReader(new InputStreamReader(is));


        try {
            tokenizer = new StreamTokenizer(reader);

            //Configure tokenizer
            tokenizer.eolIsSignificant(true); //end-of-line is important!
            tokenizer.lowerCaseMode(false); //all tokens case-sensitive
            tokenizer.slashStarComments(true); //C-style comment punctuation
            tokenizer.slashSlashComments(true); //C++comments too
            // A quoted string comes back with ttype '"', not TT_WORD, so quoted names are rejected
            // wherever a word is expected.
            tokenizer.quoteChar('\"');  //For quoted strings.

            //Component names may contain digits and underscores.
            tokenizer.wordChars('_', '_');
            // Numbers arrive as doubles in nval; the int casts below drop any fraction, e.g. 12.7
            // becomes 12. A name may hold digits after its first character, but one starting with
            // a digit is read as a number.
            tokenizer.parseNumbers();

            int type;
            while (true) {
                type = tokenizer.nextToken();
                lineNo = tokenizer.lineno();
                if (type == StreamTokenizer.TT_EOF) {
                    consoleMsg("Loaded " + numComps + " components and " + numNets + " wires.");
                    break;
                }

                //Ignore blank lines:
                while (type == StreamTokenizer.TT_EOL)
                    type = tokenizer.nextToken();

                if (type == StreamTokenizer.TT_EOF) {
                    consoleMsg("Loaded " + numComps + " components and " + numNets + " wires.");
                    break;  //break out of the while loop.
                }

                // Expected forms, comma after the keyword included: "component, name, routeID, x,
                // y, orientation, red, green, blue, class" and "wire, name, srcComp, srcPort,
                // dstComp, dstPort". Nothing checks for the line end after the last field, so a
                // stray token there is taken as the next declaration.
                if (type == StreamTokenizer.TT_WORD) {        //component or wire declaration
                    if (tokenizer.sval.equals("component")) {  //Unique for each component.
                        String uniqueName;
                        String compClass;
                        int routeID, xLoc, yLoc, orientation, rVal, gVal, bVal;


                        //Sucessive field extractions.
                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_WORD)
                            throw new IOException("Malformed component uniquename on line " +
                                    lineNo);
                        uniqueName = tokenizer.sval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed component routeID on line " +
                                    lineNo);
                        routeID = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed x location on line " + lineNo);
                        xLoc = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed y location on line " + lineNo);
                        yLoc = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed orientation on line " + lineNo);
                        orientation = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed red value on line " + lineNo);
                        rVal = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed green value on line " + lineNo);
                        gVal = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed blue value on line " + lineNo);
                        bVal = (int) tokenizer.nval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_WORD)
                            throw new IOException("Malformed component class on line " +
                                    lineNo);
                        compClass = tokenizer.sval;

                        //Craft the proper component type in accordence with "compClass":
                        if (compClass.equals("AnsibleUpRouterV1") ||
                                compClass.equals("AnsibleDnRouterV1")) {
                            //do nothing.
                        } else if (compClass.equals("ADAMprocV1")) {
                            ProcNode pn = null;
                            try {
                                pn = new ProcNode(routeID, bpMgr);
                            } catch (SimStructuralException se) {
                                throw new IOException("structural exception while building processor node " + routeID);
                            } catch (TypeException te) {
                                throw new IOException("Type exception while building processor node " + routeID);
                            }
                            pn.setGfxAttributes(uniqueName, xLoc, yLoc, orientation, rVal, gVal, bVal);

                            //Store in lookup tables by unique names:
                            procsByName.put(uniqueName, pn);
                            componentsByName.put(uniqueName, pn);

                            numComps++;
                            numProcs++;
                        } else
                            throw new IOException("Unknown component class on line " +
                                    lineNo);
                    } else if (tokenizer.sval.equals("wire")) {
                        String uniquename, componentA, componentB;
                        int componentAport, componentBport;

                        // Built before any field is read; a parse error simply drops it.
                        AnsibleWire tempWire = new Wire();

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_WORD)
                            throw new IOException("Malformed uniquename for wire on line " +
                                    lineNo);
                        uniquename = tokenizer.sval;

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_WORD)
                            throw new IOException("Malformed source component for wire on line " +
                                    lineNo);
                        componentA = tokenizer.sval;
                        //Check unique name against compName hashtable.  If fails, then abort:
                        if (!componentsByName.containsKey(componentA))
                            throw new IOException("Source component not found for wire on line " +
                                    lineNo);
                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed source component port for wire on line " +
                                    lineNo);
                        componentAport = (int) tokenizer.nval;

                        //Get a reference to this component:
                        AnsibleComponent srcComp = (AnsibleComponent) componentsByName.get(componentA);

                        //Attach an "out" pointer to an "in" pointer
                        if (!srcComp.assignOutput(tempWire, componentAport)) {
                            throw new IOException("Attempt to assign wire to component " +
                                    srcComp.getUniqueName() + " port " +
                                    componentAport + " failed.");
                        }

                        findComma();
                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_WORD)
                            throw new IOException("Malformed destination component for wire on line " +
                                    lineNo);
                        componentB = tokenizer.sval;

                        if (!componentsByName.containsKey(componentB))
                            throw new IOException("Destination component not found for wire on line " +
                                    lineNo);

                        AnsibleComponent dstComp = (AnsibleComponent) componentsByName.get(componentB);

                        findComma();

                        type = tokenizer.nextToken();
                        if (type != StreamTokenizer.TT_NUMBER)
                            throw new IOException("Malformed destination component port for wire on line " +
                                    lineNo);
                        componentBport = (int) tokenizer.nval;

                        //Attach the wire to its destination:
                        tempWire.assignOutput(dstComp, componentBport);

                        // Wire endpoints are the two port positions, in the same unscaled units as
                        // component locations.
                        tempWire.setGfxAttributes(uniquename,
                                srcComp.getPortXLoc(componentAport),
                                srcComp.getPortYLoc(componentAport),
                                dstComp.getPortXLoc(componentBport),
                                dstComp.getPortYLoc(componentBport));


                        //Here is where it gets put in the index hashtable:
                        wiresByName.put(uniquename, tempWire);
                        numNets++;
                    } else {  //sval == something other than "component" or "wire"
                        throw new IOException("Unexpected component type identifier on line " +
                                lineNo);
                    }
                } else {
                    throw new IOException("Unexpected symbol at beginning of line on line " +
                            lineNo);
                }
            }

        } catch (IOException ex) {
            // A parse error ends the load without propagating; everything declared before the bad
            // line stays and is still built into the arrays below.
            reportError(ex.getMessage());
        }
        reader.close();


        //build up the array from the hashtables:
        components = new AnsibleComponent[componentsByName.size()];

        int index = 0;
        Enumeration compElements = componentsByName.elements();
        while (compElements.hasMoreElements()) {
            components[index] = (AnsibleComponent) compElements.nextElement();
            index++;
        }


        wires = new AnsibleWire[wiresByName.size()];
        index = 0;
        Enumeration wireElements = wiresByName.elements();
        while (wireElements.hasMoreElements()) {
            wires[index] = (AnsibleWire) wireElements.nextElement();
            index++;
        }


        //build up the procs array from the proc's hashtable:
        processors = new Thread[procsByName.size()];

        index = 0;
        Enumeration procElements = procsByName.elements();
        while (procElements.hasMoreElements()) {
            // Each processor node must also be a Thread for this cast to succeed.
            processors[index] = (Thread) procElements.nextElement();
            index++;
        }


        //build routers array from routersByName.
        //  Note that the routers array contains all the down-
        // routers as well.  It's been done this way so that they
        // can be treated as a homogenous array.
        routers = new AnsibleComponent[routersByName.size()];


        index = 0;
        Enumeration routerElements = routersByName.elements();
        while (routerElements.hasMoreElements()) {
            routers[index] = (AnsibleComponent) routerElements.nextElement();
            index++;
        }


/****
 *  Find the maxes:
 */
        maxX = 0;
        maxY = 0;

        for (index = 0; index < components.length; index++) {

            if ((components[index].getXLoc() + components[index].getWidth()) > maxX)
                maxX = ((components[index].getXLoc() + components[index].getWidth()));
            if ((components[index].getYLoc() + components[index].getHeight()) > maxY)
                maxY = ((components[index].getYLoc() + components[index].getHeight()));
        }
        maxX += 300;
        maxY += 300;
        // Number of component declarations read; 0 when nothing was loaded.
        return (numComps);

    }


    /**
     * Returns the parser's own array, not a copy; null until parseFile has built it.
     */
    public AnsibleComponent[] getCompArray() {
        return (components);
    }

    public AnsibleWire[] getWireArray() {
        return (wires);
    }

    public Thread[] getProcArray() {
        return (processors);
    }

    public AnsibleComponent[] getRouterArray() {
        return (routers);
    }

}
