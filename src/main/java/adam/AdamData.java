package adam;

// Has a tag and a payload.  Has methods, such as checking for DCBness and manipulating
// the same.  Can tag as either data or capability.


public class AdamData {
	
	// raw data
	private long data;
	private double fpData;
	private int tag;
	private boolean capability;
	
	// DataTagType static defs
	private static final short wordType     = 6;
	private static final short pintType     = 5;
	private static final short pshortType	 = 4;
	private static final short pcharType	 = 3;
	private static final short floatType    = 2;
	private static final short OSType       = 1;
	private static final short typeIDFsize   = 6;
	
	// DataDepTag static defs
	private static final int validType     = 1;
	public static final int dVALID          = validType;
	private static final int mutableType   = 2;
	public static final int dMUTABLE        = mutableType;
	private static final int primaryType   = 4;
	public static final int dPRIMARY        = primaryType;
	private static final int overflowType  = 8;
	public static final int dOVERFLOW       = overflowType;
	private static final int typeDepTagFsize = 9;
	
	public static final int defaultDataTag = dVALID | dMUTABLE | dPRIMARY;
		
	// Hardware page table defs
	public static final int cENVCAP = (0x1<<0);
	public static final int cINCONLY = (0x1<<1);
	public static final int cVALID = (0x1<<2);
	public static final int cMARKED = (0x1<<3);
	public static final int cREAD = (0x1<<4);
	public static final int cWRITE = (0x1<<5);
	public static final int cUNCOPYABLE = (0x1<<6);
	public static final int cOWNER = (0x1<<7);
	public static final int cPRIMARY = (0x1<<8);
	
	// lengths of fields
	public static final short bsFsize = 6;
	public static final short lenFsize = 4;
	public static final short fingerFsize = 5;
	public static final short capTagFsize = 9;
	public static final short squidFsize = 5;
	public static final short pIDFsize = 16;
	public static final short adrFsize = 34;
	
	// lane widths of packed data
	private static final short pshortFsize = 16;
	private static final short pcharFsize = 16;
	
	// constructor for when it's tagged as CAPABOLIC
	public AdamData(short bs, short len, short finger, int tagType, short squid, int pID, long address) {
		capability = true;
		tag = (bs & ((1<<bsFsize)-1)) << (lenFsize+fingerFsize) | 
								(len & ((1<<lenFsize)-1)) << fingerFsize | 
								(finger & ((1<<fingerFsize)-1));
		// Data layout: address in bits 0-33, pID in 34-49, squid in 50-54, tagType in 55-63. This
		// fills all 64 bits, so tagType's top bit is the sign bit, which is why the cap accessors
		// use >>>.
		data =  (address & ((1L<<adrFsize)-1)) | 
						(pID & ((1L<<pIDFsize)-1)) << adrFsize |
						(squid & ((1L<<squidFsize)-1)) << (pIDFsize+adrFsize) |
						(tagType & ((1L<<capTagFsize)-1)) << (squidFsize+adrFsize+pIDFsize);
	}
	// or when it's tagged as DATA
	public AdamData(double fpDat, int tags) {
		capability = false;
		fpData = fpDat;
		data = 0;
		tag = (tags & ((1<<typeDepTagFsize)-1)) | floatType << typeDepTagFsize; 
	}
	public AdamData(long word, int tags) {
		capability = false;
		data = word;
		fpData = 0;
		tag = (tags & ((1<<typeDepTagFsize)-1)) | wordType << typeDepTagFsize;
	}
	public AdamData(int pintHi, int pintLo, int tags) {
		capability = false;
		// pintLo is masked so that a negative low word does not sign-extend over the high word.
		// pintHi's sign bits are shifted out past bit 63.
		data = (long)pintHi << 32 | (pintLo & 0xffffffffL);
		fpData = 0;
		tag = (tags & ((1<<typeDepTagFsize)-1)) | pintType << typeDepTagFsize;
	}
	public AdamData(short pshortHiHi, short pshortHiLo, short pshortLoHi, short pshortLoLo, int tags) {
		capability = false;
		// HiHi needs no mask because the 48-bit shift pushes its sign extension out of the long.
		data = (long)pshortHiHi << (3*pshortFsize) |
					  (long)(pshortHiLo & ((1<<pshortFsize)-1)) << (2*pshortFsize) |
					  (long)(pshortLoHi & ((1<<pshortFsize)-1)) << (pshortFsize) |
		 			  (long)(pshortLoLo & ((1<<pshortFsize)-1));
		tag = (tags & ((1<<typeDepTagFsize)-1)) | pshortType << typeDepTagFsize;
	}
	public AdamData(int pcharHiHi, int pcharHiLo, int pcharLoHi, int pcharLoLo, int tags) {
		capability = false;
		// Each char lane keeps only its low 16 bits. Anything higher is dropped.
		data = (long)(pcharHiHi & ((1<<pcharFsize)-1)) << (3*pcharFsize) |
					  (long)(pcharHiLo  & ((1<<pcharFsize)-1) ) << (2*pcharFsize) |
					  (long)(pcharLoHi & ((1<<pcharFsize)-1)) << (pcharFsize) |
		 			  (long)(pcharLoLo & ((1<<pcharFsize)-1));
		tag = (tags & ((1<<typeDepTagFsize)-1)) | pcharType << typeDepTagFsize;
	}

	// true if tagged as a capability
	public boolean isCap() { return capability; }
	
	// tag operations
	public int tagVal() { return tag;}
	public short tagBS() { return (short)((tag >> (lenFsize+fingerFsize)) & ((1<<bsFsize)-1)); }
	public short tagLen() {	return (short)((tag >> (fingerFsize)) & ((1<<lenFsize)-1)); }
	public short tagFinger() { return (short)(tag & ((1<<fingerFsize)-1)); }
	
	// capability accessors
	public long capBase() { return data & ((1L<<adrFsize)-1);}
	public int capPID() { return (int)((data >>> adrFsize) & ((1L<<pIDFsize)-1)); }
	public int capType() { return (int)((data >>> (adrFsize+pIDFsize+squidFsize)) & ((1L<<capTagFsize)-1));	}
	public short capSquid() { return (short)((data >>> (adrFsize+pIDFsize)) & ((1L<<squidFsize)-1)); }
	
	// data accessors
	public double floatVal() { if ((capability == true) || !(extDTagType(tag) == floatType)) 
					    System.out.println("float data operation attempt on capability or non-float");
				       return fpData; }
	public long rawData() { return data; }
	public int rawTag() { return tag; }
	public long wordVal() { if ((capability == true) || !(extDTagType(tag) == wordType)) 
						System.out.println("data operation attempt on capability");
					   return data; }
	
	// validity checks
	public boolean dTagValid() { return dTagValid(this); }
	public boolean dTagMutable() { return dTagMutable(this); }
	public boolean dTagPrimary() { return dTagPrimary(this); }
	public boolean dTagOverflow() { return dTagOverflow(this); }
	
	// data accessors for ints
	public int pintHiVal() { return (int)((data >>> 32) & -1); }
	public int pintLoVal() { return (int)(data & -1); }
	// data accessors for shorts
	public short pshortLoLoVal() { return (short)(data & ((1<<pshortFsize)-1)); }
	public short pshortLoHiVal() { return (short)((data >>> (pshortFsize)) & ((1<<pshortFsize)-1)); }
	public short pshortHiLoVal() { return (short)((data >>> (2*pshortFsize)) & ((1<<pshortFsize)-1)); }
	public short pshortHiHiVal() { return (short)((data >>> (3*pshortFsize)) & ((1<<pshortFsize)-1)); }
	// data accessors for chars
	public int pcharLoLoVal() { return (int)(data & ((1<<pcharFsize)-1)); }
	public int pcharLoHiVal() { return (int)((data >>> (pcharFsize)) & ((1<<pcharFsize)-1)); }
	public int pcharHiLoVal() { return (int)((data >>> (2*pcharFsize)) & ((1<<pcharFsize)-1)); }
	public int pcharHiHiVal() { return (int)((data >>> (3*pcharFsize)) & ((1<<pcharFsize)-1)); }
	
	// capability operations
	public boolean isCapLegal() {
		return isCapLegal(this);
	}
	public AdamData addToCap(long offset) {
		return addToCap(this, offset);
	}
	
	// type checks
	public boolean isWordType() { if (capability == true) return false;
								   return (extDTagType(tag) == wordType); }
	public boolean isPintType() { if (capability == true) return false;
		   	 				       return (extDTagType(tag) == pintType); }
	public boolean isPshortType() { if (capability == true) return false;
   	 				       return (extDTagType(tag) == pshortType); }
	public boolean isPcharType() { if (capability == true) return false;
	      	   				        return (extDTagType(tag) == pcharType); }
	public boolean isFloatType() { if (capability == true) return false;
   	 				        return (extDTagType(tag) == floatType); }
   	 // check knowledge of object types
   	 public void setTags(int tags) {
   	 	tag = tags;
   	 }
	 public boolean typesMatch(AdamData ad) {
		if (ad.isCap()) {
			if (capability == true) return true;
			return false;
		} else {
		   	 	if (extDTagType(tag) == extDTagType(ad.tagVal())) return true;	
				return false;
		}
	}	   	 
	 
	// equals ONLY if in all respects (including tags) equivelant
	public boolean equals(AdamData ad) {
		if (capability == true) {
			if (ad.isCap() == false) return false;
			return ((ad.tag == tag) && (ad.data == data)); 
		} else {
			if (ad.isCap() == true) return false;
			if (ad.tag != tag) return false;
			if (extDTagType(tag) != extDTagType(ad.tagVal())) return false;
			switch (extDTagType(tag)) {
				case OSType: return (ad.rawData() == data);
				case floatType: return (ad.floatVal() == fpData);
				case pcharType: return (ad.rawData() == data);
				case pshortType: return (ad.rawData() == data);
				case pintType: return (ad.rawData() == data);
				case wordType: return (ad.wordVal() == data);
		 		default:
		 			 	System.out.println("tag value between comparison types match but is unknown to the system");
		 			 	return false;
			}
		} 			
	}
  
  // describe the object
  public String descString() {
  	StringBuffer sb = new StringBuffer();
  	
  	if (capability) {
  		sb.append("PID: 0x");
	  	sb.append(Integer.toHexString(capPID()).toUpperCase());
	  	sb.append(" base: 0x");
	  	sb.append(Long.toHexString(capBase()).toUpperCase());
	} else {
		if (isFloatType()) {
			sb.append(Double.toString(floatVal()));
			sb.append("f");
		}
		else if (isWordType()) {
			sb.append("0x");
			sb.append(Long.toHexString(wordVal()).toUpperCase());
			sb.append("L");
		}
		else if (isPintType()) {
			sb.append("0x");
			sb.append(Integer.toHexString(pintHiVal()).toUpperCase());
			sb.append(":0x");
			sb.append(Integer.toHexString(pintLoVal()).toUpperCase());
		}
		else if (isPshortType()) {
			sb.append("0x");
			sb.append(Integer.toHexString(pshortHiHiVal()&0xffff).toUpperCase());
			sb.append(":0x");
			sb.append(Integer.toHexString(pshortHiLoVal()&0xffff).toUpperCase());
			sb.append(":0x");
			sb.append(Integer.toHexString(pshortLoHiVal()&0xffff).toUpperCase());
			sb.append(":0x");
			sb.append(Integer.toHexString(pshortLoLoVal()&0xffff).toUpperCase());
		} else { // char
			// A char value returns its four lanes as text, high lane first, without the hex
			// formatting used for the other types.
			char dVal[] = { (char)pcharHiHiVal(), (char)pcharHiLoVal(), 
								(char)pcharLoHiVal(), (char)pcharLoLoVal()};
			return new String(dVal);
		}
	}
	  	
  	return sb.toString();
  }
  
  ///////////
  // static functions to extract data
	   
	// static routines
	public static int extDTagType(int tag) { return ((tag >> typeDepTagFsize) & ((1<<typeIDFsize)-1)); }
	public static int extDTypeDepTag(int tag) { return (tag & ((1<<typeDepTagFsize)-1)); }
				   
	// A capability's tag holds its segment fields, so its validity is the cVALID bit of its type.
	public static boolean dTagValid(AdamData ad) { return ad.capability ? ((ad.capType() & cVALID) == cVALID) : ((ad.tag & dVALID) == dVALID); }
	public static boolean dTagMutable(AdamData ad) { return ((ad.tag & dMUTABLE) == dMUTABLE); }
	public static boolean dTagPrimary(AdamData ad) { return ((ad.tag & dPRIMARY) == dPRIMARY); }
	public static boolean dTagOverflow(AdamData ad) { return ((ad.tag & dOVERFLOW) == dOVERFLOW); }
				   
	/**
	 * bs at all ones (63) marks a big segment: the finger must be at most len. Otherwise the
	 * segment starts finger blocks below base rounded down to 2^bs and spans 2^bs*(len+1). For
	 * bs=4, len=2, finger 0, base=0x35: beginning 0x30, length 48, end 0x60.
	 */
	public static boolean isCapLegal(AdamData ad) {
		long end;
		long base;
		long beginning;
		long length;
		short bs;
		int len;
		short finger;
		
		bs = ad.tagBS();
		len = ad.tagLen();
		finger = ad.tagFinger();
		base = ad.capBase();
		
		if (bs == ((1<<bsFsize)-1)) {
			// if the big segment flag is set, then we only care about the finger being within bounds
			if (finger >= ++len) return false;
			return true;
		} else {
			// << binds tighter than &, so this clears the low bs bits of base.
			beginning = (base & (~(0L)) << bs) - ((long)finger << bs);
			length = (1L<<bs)*(len+1);
			end = beginning+length;
			if (base < beginning || base >= end) return false;
		}
		
		return true;
	}
	
	/**
	 * A big segment's size is len+1. Otherwise it is 2^bs*(len+1); for example, bs=4, len=2 gives
	 * 48.
	 */
	public long capSegmentSize() {
		short bs;
		short len;

		bs = tagBS();
		len = tagLen();
		
		if (bs == ((1<<bsFsize)-1)) return len+1;
		return (1L<<bs)*(len+1);
	}
	
	/**
	 * Returns null if the new finger falls outside 0..len or the result fails isCapLegal. The new
	 * finger counts blocks from the segment start, the old finger's blocks included. For bs=4,
	 * finger 0, base=0x35, offset=0x10: 0x35+0x10-0x30 = 0x15, so the finger becomes 1.
	 */
	public static AdamData addToCap(AdamData ad, long offset) {
		long base;
		short bs;
		short len;
		short finger;
		long newFinger;
		long absoluteLocation;
		
		bs = ad.tagBS();
		len = ad.tagLen();
		finger = ad.tagFinger();
		base = ad.capBase();
		
		// A zero offset returns the same object, not a new one.
		if (offset == 0) return ad;
		
		if (bs == ((1<<bsFsize)-1))
			newFinger = finger+(short)offset;	// finger pointers last at max 32K in big BS
		else {
			absoluteLocation = base+offset-(base & (~(0L)) << bs) + ((long)finger << bs);
			newFinger = (absoluteLocation) >> bs;
		}
		
		if (newFinger <= len && newFinger >=0) { 
			// The new address base+offset is cut to 34 bits by the constructor.
			AdamData retVal = new AdamData( bs, len, (short)newFinger, ad.capType(), ad.capSquid(), ad.capPID(), base+offset);
			if (retVal.isCapLegal() == false) 
				return null;
			else {
				return retVal;
			}
		} else {
			return null;
		}
				   		
	}
}
