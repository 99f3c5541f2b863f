import com.elnetec.java.utilities.EbcdicConverter;
import com.elnetec.java.utilities.ICUCommonUtils;

/**
 * Converts a line of text to EBCDIC code page 037 and back, then decodes a line of Japanese text
 * on double-byte code page 930 with its shift placeholders.
 */
public class EbcdicExample {
	public static void main(String[] args) throws Exception {
		byte[] ebcdic = EbcdicConverter.utfToEbcdic("Hello, EBCDIC!", "037");
		System.out.println("037 bytes:  " + ICUCommonUtils.showbytesAsHex(ebcdic));
		System.out.println("037 text:   " + EbcdicConverter.ebcdicToUtf(ebcdic, "037", false));

		byte[] japanese = EbcdicConverter.utfToEbcdic("ab\u65E5\u672Ccd", "930");
		System.out.println("930 bytes:  " + ICUCommonUtils.showbytesAsHex(japanese));
		System.out.println("930 text:   " + EbcdicConverter.ebcdicToUtf(japanese, "930", true));
	}
}
