/*
 * Turns a Java string into a PDF literal string by escaping parentheses, swapping a fixed set of
 * accented Latin letters, ß and the euro sign for backslash-plus-three-octal-digit escapes, and
 * wrapping the result in parentheses. Each substitution is guarded by an indexOf check and done by
 * the private replace helper, which builds a new string, so the input is never modified. For
 * example, "(é)" becomes "\(é\)", then "\(\351\)", and is returned as "(\(\351\))". A null
 * argument throws NullPointerException at the first indexOf call.
 */
package gnu.jpdf;

/**
 * Helper class to create the PDF String representation of a given java String:
 * <ul>
 * <li>special characters are substituted with the corresponding PDF value</li>
 * <li>the string is framed between ( and )</li>
 * </ul>
 * 
 */
public class PDFStringHelper {

	/**
	 * Escapes ( and ) and replaces the handled accented characters and the
	 * euro sign with their octal PDF codes.
	 */
	public static String makePDFString(String sText) {
		
		// The indexOf guard only skips a useless rebuild; replace would return an equal string
		// when nothing matches.
		if (sText.indexOf("(") > -1)
			sText = replace(sText, "(", "\\(");
		if (sText.indexOf(")") > -1)
			sText = replace(sText, ")", "\\)");
		
		if (sText.indexOf("à") > -1)
			sText = replace(sText, "à", new String("\\340"));
		if (sText.indexOf("á") > -1)
			sText = replace(sText, "á", new String("\\341"));

		if (sText.indexOf("è") > -1)
			sText = replace(sText, "è", new String("\\350"));
		if (sText.indexOf("é") > -1)
			sText = replace(sText, "é", new String("\\351"));

		if (sText.indexOf("ì") > -1)
			sText = replace(sText, "ì", new String("\\354"));
		if (sText.indexOf("í") > -1)
			sText = replace(sText, "í", new String("\\355"));

		if (sText.indexOf("ò") > -1)
			sText = replace(sText, "ò", new String("\\362"));
		if (sText.indexOf("ó") > -1)
			sText = replace(sText, "ó", new String("\\363"));

		if (sText.indexOf("ù") > -1)
			sText = replace(sText, "ù", new String("\\371"));
		if (sText.indexOf("ú") > -1)
			sText = replace(sText, "ú", new String("\\372"));

		if (sText.indexOf("€") > -1)
			sText = replace(sText, "€", new String("\\200"));

		if (sText.indexOf("À") > -1)
			sText = replace(sText, "À", new String("\\300"));
		if (sText.indexOf("Á") > -1)
			sText = replace(sText, "Á", new String("\\301"));

		if (sText.indexOf("È") > -1)
			sText = replace(sText, "È", new String("\\310"));
		if (sText.indexOf("É") > -1)
			sText = replace(sText, "É", new String("\\311"));

		if (sText.indexOf("Ì") > -1)
			sText = replace(sText, "Ì", new String("\\314"));
		if (sText.indexOf("Í") > -1)
			sText = replace(sText, "Í", new String("\\315"));

		if (sText.indexOf("Ò") > -1)
			sText = replace(sText, "Ò", new String("\\322"));
		if (sText.indexOf("Ó") > -1)
			sText = replace(sText, "Ó", new String("\\323"));

		if (sText.indexOf("Ù") > -1)
			sText = replace(sText, "Ù", new String("\\331"));
		if (sText.indexOf("Ú") > -1)
			sText = replace(sText, "Ú", new String("\\332"));

		if (sText.indexOf("Ä") > -1)
			sText = replace(sText, "Ä", new String("\\304"));
		if (sText.indexOf("Ë") > -1)
			sText = replace(sText, "Ë", new String("\\313"));
		if (sText.indexOf("Ï") > -1)
			sText = replace(sText, "Ï", new String("\\317"));
		if (sText.indexOf("Ö") > -1)
			sText = replace(sText, "Ö", new String("\\326"));
		if (sText.indexOf("Ü") > -1)
			sText = replace(sText, "Ü", new String("\\334"));

		if (sText.indexOf("ä") > -1)
			sText = replace(sText, "ä", new String("\\344"));
		if (sText.indexOf("ë") > -1)
			sText = replace(sText, "ë", new String("\\353"));
		if (sText.indexOf("ï") > -1)
			sText = replace(sText, "ï", new String("\\357"));
		if (sText.indexOf("ö") > -1)
			sText = replace(sText, "ö", new String("\\366"));
		if (sText.indexOf("ü") > -1)
			sText = replace(sText, "ü", new String("\\374"));

		if (sText.indexOf("ß") > -1)
			sText = replace(sText, "ß", new String("\\337"));
		
		// The outer parentheses are the PDF literal-string delimiters; the inner ones were escaped
		// above so they do not end it early.
		return "(" + sText + ")";
	}

	/**
	 * Copies text into a new builder, writing newText in place of each occurrence of oldText.
	 */
	private  static String replace(String text, String oldText, String newText)
	{
		StringBuilder sb = new StringBuilder();
		int previous = 0;
		int start = 0;
		while (start > -1)
		{
			start = text.indexOf(oldText, previous);
			if (start > -1)
			{
				sb.append(text.substring(previous, start));
				sb.append(newText);
				// Advancing by one character matches the length of every oldText passed from
				// makePDFString, which are all single characters.
				previous = start + 1;
			}
		}
		// Tail copy; for replace("a(b", "(", "\\(") the loop emits "a\(" with previous at 2, and
		// this adds "b". When the last match is the final character, previous equals the length
		// and nothing is appended.
		if (previous < text.length())
		{
			sb.append(text.substring(previous));
		}
		return sb.toString();
		
	}


}
