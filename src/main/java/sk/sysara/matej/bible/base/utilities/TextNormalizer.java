/*
 * Maps accented Latin letters to their plain ASCII base letters, one char at a time, keeping the
 * case of the input letter. The String overload copies the input into a char array and runs each
 * element through normalizeChar. The CharSequence overload converts its input to a String and goes
 * through the same path. A single shared instance comes from getInstance; the class keeps no
 * per-call state.
 */
package sk.sysara.matej.bible.base.utilities;

public class TextNormalizer {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static TextNormalizer normalizer;
	
	private TextNormalizer(){
		
	}
	
	public static TextNormalizer getInstance() {
		if(normalizer == null){
			normalizer = new TextNormalizer();
		}
		return normalizer; 
	}
	
	public String normalize(String input){
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = normalizeChar(chars[i]);
		}
			
		return new String(chars);
	}
	
	/**
	 * Returns a String, not the caller's CharSequence type.
	 */
	public CharSequence normalize(CharSequence input){
		return normalize(input.toString());
	}
	
	public char normalizeChar(char c){
		switch (c) {

		case '\u00C0' :
		case '\u00C1' :
		case '\u00C2' :
		case '\u00C4' :
		case '\u00C5' :
		case '\u0100' :
		case '\u0102' :
		case '\u0104' :
		case '\u01CD' :
		case '\u0202' :
		case '\u0226' :
			return 'A';
		  
		case '\u00C8' :
		case '\u00C9' :
		case '\u00CB' :
		case '\u0114' :
		case '\u0118' :
		case '\u011A' :
			return 'E';
		 
		case '\u00CD' :
		case '\u00CE' :
		case '\u012C' :
		    return 'I';
		    
		case '\u00D1' :
		case '\u0143' :
		case '\u0147' :
			return 'N';		
		
		case '\u00D2' :
		case '\u00D3' :
		case '\u00D4' :
		case '\u00D6' :
		case '\u014E' :
		case '\u0150' :
		case '\u01D1' :
		case '\u020C' :
			return 'O';
			
		case '\u00D9' :
		case '\u00DA' :
		case '\u00DB' :
		case '\u00DC' :
		case '\u016A' :
		case '\u016C' :
		case '\u016E' :
		case '\u0170' :
		case '\u01D3' :
			return 'U';
			
		case '\u00DD' :
		case '\u0176' :
		case '\u0178' :
		case '\u1EF2' :
			return 'Y';
			
			
		case '\u00E0' :
		case '\u00E1' :
		case '\u00E2' :
		case '\u00E4' :
		case '\u00E5' :
		case '\u0101' :
		case '\u0103' :
		case '\u0105' :
		case '\u01CE' :
		case '\u0203' :
		case '\u0227' :
			return 'a';
		  
		case '\u00E8' :
		case '\u00E9' :
		case '\u00EB' :
		case '\u0115' :
		case '\u0119' :
		case '\u011B' :
			return 'e';
		 
		case '\u00ED' :
		case '\u00EE' :
		case '\u012D' :
		    return 'i';
		    
		case '\u00F1' :
		case '\u0144' :
		case '\u0148' :
			return 'n';		
		
		case '\u00F2' :
		case '\u00F3' :
		case '\u00F4' :
		case '\u00F6' :
		case '\u014F' :
		case '\u0151' :
		case '\u01D2' :
		case '\u020D' :
			return 'o';
			
		case '\u00F9' :
		case '\u00FA' :
		case '\u00FB' :
		case '\u00FC' :
		case '\u016B' :
		case '\u016D' :
		case '\u016F' :
		case '\u0171' :
		case '\u01D4' :
			return 'u';
			
		case '\u00FD' :
		case '\u00FF' :
		case '\u0177' :
		case '\u1EF3' :
			return 'y';
			
		case '\u0106' :
		case '\u0108' :
		case '\u010C' :
			return 'C';
		
			
		case '\u0107' :
		case '\u0109' :
		case '\u010D' :
			return 'c';
		
		case '\u010E' :
		case '\u0110' :
			return 'D';
		
		case '\u010F' :
		case '\u0111' :
			return 'd';
		
		case '\u0139' :
		case '\u013D' :
		case '\u0141' :
		case '\u2C62' :
			return 'L';
		
		case '\u013A' :
		case '\u013E' :
		case '\u0142' :
		case '\u019A' :
			return 'l';
		
		case '\u0154' :
		case '\u0158' :
			return 'R';
		
		case '\u0155' :
		case '\u0159' :
			return 'r';
		
		case '\u015A' :
		case '\u015C' :
		case '\u0160' :
		case '\u0218' :
			return 'S';
		
		case '\u015B' :
		case '\u015D' :
		case '\u0161' :
		case '\u0219' :
			return 's';
		
		case '\u0164' :
		case '\u021A' :
			return 'T';
		
		case '\u0165' :
		case '\u021B' :
			return 't';
		
		case '\u0179' :
		case '\u017B' :
		case '\u017D' :
		case '\u2C6B' :
			return 'Z';
		
		case '\u017A' :
		case '\u017C' :
		case '\u017E' :
		case '\u2C6C' :
			return 'z';
			
		// Any char not listed, including plain ASCII, is returned unchanged.
		default:
			return c;
		}
	}
}
