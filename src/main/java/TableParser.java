/**
 * The Class TableParser. Parses space separated records, each terminated by ';',
 * into the given tables.
 */

final public class TableParser {
    /** The state machine value telling which field of the record is read next */
    private byte state = 0;
    private String[] Tokens = new String[20];
    private int valueIndex;
    /**
     * Row count kept across calls, so each call appends after the rows already filled.
     */
    private short tuplesNum;
    /** Start index of the field being read */
    private int prevIndx = 0;

    public TableParser () {
    }
         
    /**
	 * Computes (attack - defense) * ((attackerLevel - defenderLevel) / 10 + 1), where a zero defense counts as 1,
	 * a non-positive difference counts as 1 and a non-positive result becomes 1.
	 * @param attack 
	 * @param defense 
	 * @param attackerLevel 
	 * @param defenderLevel 
	 * @return the damage
	 */		
    final static short damage (short attack, short defense, short attackerLevel, short defenderLevel) {
		short divisor = defense == 0 ? 1 : defense;
		short step = (short)((attackerLevel - defenderLevel) / 10);
		short diff = (short)(attack - divisor);
		short base = diff <= 0 ? 1 : diff;
		// Truncating division makes level gaps of -9..9 give factor 1, e.g. attack 50, defense 20,
		// levels 35 vs 12: 30 * (2 + 1) = 90. A gap of -10 or lower gives factor 0 or less, and a
		// short overflow can wrap; both end up as 1.
		short result = (short)(base * (step + 1));
		if (result <= 0) {
			result = 1;
		}
		return result;
    }

    /**
	 * Parse the item records. The string is parsed and extracted directly into the given arrays 
	 * @param line  
	 * @param records 
	 * @param stats 
	 */
 	final void startParse(String line, String[][] records, short[][] stats) {		
		int i=0;
		int lineLen= line.length();
		prevIndx = 0;
		final int maxFields= 0x0f;
        final int itemCount=17;
        
        
        // A field is taken only when a space follows it, so a field directly before ';' is not
        // read.
        for (i=0; i<lineLen; i++) {
			if (line.charAt(i) == (char)' ') {
				
                
				 switch (state) {
					case 0: 					// record id
						Tokens[0] = line.substring(prevIndx, i);
						state = (byte)1;
					break;
					case 1: 					// item name
						Tokens[1] = line.substring(prevIndx, i);
						state = (byte)2;
					break;
					case 2: 					// the 16 numeric values
						// valueIndex 0..15 fills Tokens[2..17]; the sixteenth value switches to
						// state 3.
						Tokens[valueIndex+2] = line.substring(prevIndx, i);
						if (valueIndex<maxFields) {
							valueIndex++;
						}
						else {
                            valueIndex = 0;
                            state = (byte)(3);
                        } 
                        
					break;
					case 3: 					// the value after the numeric block
						Tokens[itemCount + 1] = line.substring(prevIndx, i);
						state = 5;
					break;
					case 5: 					// the trailing field
						// Every further field overwrites this slot, so the last space-terminated
						// field before ';' wins.
						Tokens[itemCount + 2] = line.substring(prevIndx, i);
					break;
					default:
					break;
				}
				prevIndx = i +1;
			}
			if (line.charAt(i) == (char)';') {
				state = 0;
                // Together with the loop's i++, this skips the two characters after ';'.
                i += 2;					// Jump carriage and record separator
				prevIndx = i + 1;	
				// Rows with id above 99 are dropped; a non-numeric token throws
				// NumberFormatException.
				if (Short.parseShort(Tokens[0]) <=(short)0x63) {			// The record Id < '100'
                    stats[tuplesNum][0] = Short.parseShort(Tokens[0]);             // record id 
                    for (int indx = 2; indx <= itemCount; indx++ )      // Values from 2 to 17  
                        stats[tuplesNum][indx-1] = Short.parseShort(Tokens[indx]);
                       
                    stats[tuplesNum][itemCount] =  Short.parseShort(Tokens[18]); // value read after the numeric block		
					records[tuplesNum][0] = Tokens[1];				// item name 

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
			// Without an open marker, the search starts at 0, not at pos.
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
