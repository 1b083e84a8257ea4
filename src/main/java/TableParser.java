/**
 * The Class TableParser. Parses space separated records, each terminated by ';',
 * into the given tables.
 */

final public class TableParser {
    /** The state machine value telling which field of the record is read next */
    private byte state = 0;
    private String[] Tokens = new String[20];
    private int EnterableCount;
    private short tuplesNum;
    /** Start index of the field being read */
    private int prevIndx = 0;

    public TableParser () {
    }
         
    /**
	 * Computes (n - vld) * ((vlu - offset) / 10 + 1), where a zero vld counts as 1,
	 * a non-positive difference counts as 1 and a non-positive result becomes 1.
	 * @param n  
	 * @param vld 
	 * @param vlu 
	 * @param offset 
	 * @return the enterable value
	 */		
    final static short enterableValue (short n, short vld, short vlu, short offset) {
		short divisor = vld == (short)0 ? (short)(1) : vld;
		short step = (short)((vlu - offset) / 10);
		short diff = (short)(n - divisor);
		short base = diff <= (short)(0) ? (short)(1) : diff;
		short result = (short)(base * (step + 1));
		if (result <= (short)(0)) {
			result = (short)(1);
		}
		return result;
    }

    /**
	 * Parse the enterable values. The string is parsed and extracted directly into the given arrays 
	 * @param line  
	 * @param records 
	 * @param EnterableMinValue_CharStatus_EnterableTempValue_EnterableMaxValue 
	 */
 	final void startParse(String line, String[][] records, short[][] EnterableMinValue_CharStatus_EnterableTempValue_EnterableMaxValue) {		
		int i=0;
		int lineLen= line.length();
		prevIndx = 0;
		final int maxFields= 0x0f;
        final int itemCount=17;
        
        
        for (i=0; i<lineLen; i++) {
			if (line.charAt(i) == (char)' ') {
				
                
				 switch (state) {
					case 0: 					// record id
						Tokens[0] = line.substring(prevIndx, i);
						state = (byte)1;
					break;
					case 1: 					// enterableName
						Tokens[1] = line.substring(prevIndx, i);
						state = (byte)2;
					break;
					case 2: 					// the 16 numeric values
						Tokens[EnterableCount+2] = line.substring(prevIndx, i);
						if (EnterableCount<maxFields) {
							EnterableCount++;
						}
						else {
                            EnterableCount = 0;
                            state = (byte)(3);
                        } 
                        
					break;
					case 3: 					// the value after the numeric block
						Tokens[itemCount + 1] = line.substring(prevIndx, i);
						state = 5;
					break;
					case 5: 					// the trailing field
						Tokens[itemCount + 2] = line.substring(prevIndx, i);
					break;
					default:
					break;
				}
				prevIndx = i +1;
			}
			if (line.charAt(i) == (char)';') {
				state = 0;
                i += 2;					// Jump carriage and record separator
				prevIndx = i + 1;	
				if (Short.parseShort(Tokens[0]) <=(short)0x63) {			// The record Id < '100'
                    EnterableMinValue_CharStatus_EnterableTempValue_EnterableMaxValue[tuplesNum][0] = Short.parseShort(Tokens[0]);             // record id 
                    for (int indx = 2; indx <= itemCount; indx++ )      // Values from 2 to 17  
                        EnterableMinValue_CharStatus_EnterableTempValue_EnterableMaxValue[tuplesNum][indx-1] = Short.parseShort(Tokens[indx]);
                       
                    EnterableMinValue_CharStatus_EnterableTempValue_EnterableMaxValue[tuplesNum][itemCount] =  Short.parseShort(Tokens[18]); // value read after the numeric block		
					records[tuplesNum][0] = Tokens[1];				// EnterableName 

					records[tuplesNum][1] = Tokens[itemCount + 2];	// trailing field
                    ++tuplesNum;                                        // next row
				}               
			} 
		}   
    }


    /**
	 * Substring between.
	 * @param str the string to fetch a sub string 
	 * @param openMarker the open marker 
	 * @param closeMarker the closing marker 
	 * @param pos the position where to find the substring 
	 * @return the string
	 */	
    public static String substringBetween(String str, String openMarker, String closeMarker, int pos) {
		int start = 0;
        int end = 0;
        
		if (null == str || str.equals("") ) {
			return null;
		}
		if (openMarker != null) {
			start = str.indexOf(openMarker, pos);
		}
		if (start > -1) {
			String result;
			if (null == closeMarker) {
				if (openMarker != null) {
					result = str.substring(start + openMarker.length());
				}
				else {
					result = str;
				}
			
				return result;
			}
			end = str.indexOf(closeMarker, openMarker == null ? start : start + openMarker.length());
			if (end > -1) {
				if (openMarker == null) {
					result = str.substring(0, end);
				}
				else {
					result = str.substring(start + openMarker.length(), end);
				}
			
				return result;
			}
		}
		return null;
	}

    	
}
