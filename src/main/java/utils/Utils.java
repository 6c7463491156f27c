/*
 * Holds static helpers for a Swing desktop application, grouped by task: UI font and table column
 * sizing, string and file utilities, digit and checksum validators, logo image loading and
 * scaling, activation key generation and checking, and error dialogs with logging. The only shared
 * state is three lookup maps, filled once in the static initializer and read only by
 * isValidCFPersonaFisica. The key methods must agree on one layout: generateActivationKey writes
 * the digits that checkActivationKeyCorrectness, checkActivationKeyValidity and
 * getRemainingDaysOfKey later parse by fixed position. showException and printException both build
 * their text with getExceptionMessage and write it through printError before any dialog is shown.
 */
package utils;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Every member is static, so the class is never instantiated for its behaviour.
 */
public class Utils {
	/**
	 * Per-character values added for characters at even 1-based positions (second, fourth, ...) of
	 * the first fifteen characters; it covers only A-Z and 0-9.
	 */
	private static HashMap<Character,Integer> mapCFcharsValuesPari;
	/**
	 * Per-character values added for characters at odd 1-based positions (first, third, ...); it
	 * covers the same 36 keys as the map above.
	 */
	private static HashMap<Character,Integer> mapCFcharsValuesDispari;
	/**
	 * Maps the final check letter A-Z to 0-25, so it can be compared with a remainder mod 26;
	 * digits have no entry here.
	 */
	private static HashMap<Character,Integer> mapCFcontrolChars;
	
	static {
		// The three maps are filled here exactly once, when the class loads, and are never changed
		// afterwards.
		mapCFcharsValuesPari = new HashMap<Character,Integer>();
		mapCFcharsValuesPari.put('A', 0);
		mapCFcharsValuesPari.put('B', 1);
		mapCFcharsValuesPari.put('C', 2);
		mapCFcharsValuesPari.put('D', 3);
		mapCFcharsValuesPari.put('E', 4);
		mapCFcharsValuesPari.put('F', 5);
		mapCFcharsValuesPari.put('G', 6);
		mapCFcharsValuesPari.put('H', 7);
		mapCFcharsValuesPari.put('I', 8);
		mapCFcharsValuesPari.put('J', 9);
		mapCFcharsValuesPari.put('K', 10);
		mapCFcharsValuesPari.put('L', 11);
		mapCFcharsValuesPari.put('M', 12);
		mapCFcharsValuesPari.put('N', 13);
		mapCFcharsValuesPari.put('O', 14);
		mapCFcharsValuesPari.put('P', 15);
		mapCFcharsValuesPari.put('Q', 16);
		mapCFcharsValuesPari.put('R', 17);
		mapCFcharsValuesPari.put('S', 18);
		mapCFcharsValuesPari.put('T', 19);
		mapCFcharsValuesPari.put('U', 20);
		mapCFcharsValuesPari.put('V', 21);
		mapCFcharsValuesPari.put('W', 22);
		mapCFcharsValuesPari.put('X', 23);
		mapCFcharsValuesPari.put('Y', 24);
		mapCFcharsValuesPari.put('Z', 25);
		mapCFcharsValuesPari.put('0', 0);
		mapCFcharsValuesPari.put('1', 1);
		mapCFcharsValuesPari.put('2', 2);
		mapCFcharsValuesPari.put('3', 3);
		mapCFcharsValuesPari.put('4', 4);
		mapCFcharsValuesPari.put('5', 5);
		mapCFcharsValuesPari.put('6', 6);
		mapCFcharsValuesPari.put('7', 7);
		mapCFcharsValuesPari.put('8', 8);
		mapCFcharsValuesPari.put('9', 9);
		
		mapCFcharsValuesDispari = new HashMap<Character,Integer>();
		mapCFcharsValuesDispari.put('A', 1);
		mapCFcharsValuesDispari.put('B', 0);
		mapCFcharsValuesDispari.put('C', 5);
		mapCFcharsValuesDispari.put('D', 7);
		mapCFcharsValuesDispari.put('E', 9);
		mapCFcharsValuesDispari.put('F', 13);
		mapCFcharsValuesDispari.put('G', 15);
		mapCFcharsValuesDispari.put('H', 17);
		mapCFcharsValuesDispari.put('I', 19);
		mapCFcharsValuesDispari.put('J', 21);
		mapCFcharsValuesDispari.put('K', 2);
		mapCFcharsValuesDispari.put('L', 4);
		mapCFcharsValuesDispari.put('M', 18);
		mapCFcharsValuesDispari.put('N', 20);
		mapCFcharsValuesDispari.put('O', 11);
		mapCFcharsValuesDispari.put('P', 3);
		mapCFcharsValuesDispari.put('Q', 6);
		mapCFcharsValuesDispari.put('R', 8);
		mapCFcharsValuesDispari.put('S', 12);
		mapCFcharsValuesDispari.put('T', 14);
		mapCFcharsValuesDispari.put('U', 16);
		mapCFcharsValuesDispari.put('V', 10);
		mapCFcharsValuesDispari.put('W', 22);
		mapCFcharsValuesDispari.put('X', 25);
		mapCFcharsValuesDispari.put('Y', 24);
		mapCFcharsValuesDispari.put('Z', 23);
		mapCFcharsValuesDispari.put('0', 1);
		mapCFcharsValuesDispari.put('1', 0);
		mapCFcharsValuesDispari.put('2', 5);
		mapCFcharsValuesDispari.put('3', 7);
		mapCFcharsValuesDispari.put('4', 9);
		mapCFcharsValuesDispari.put('5', 13);
		mapCFcharsValuesDispari.put('6', 15);
		mapCFcharsValuesDispari.put('7', 17);
		mapCFcharsValuesDispari.put('8', 19);
		mapCFcharsValuesDispari.put('9', 21);
		
		mapCFcontrolChars = new HashMap<Character,Integer>();
		mapCFcontrolChars.put('A', 0);
		mapCFcontrolChars.put('B', 1);
		mapCFcontrolChars.put('C', 2);
		mapCFcontrolChars.put('D', 3);
		mapCFcontrolChars.put('E', 4);
		mapCFcontrolChars.put('F', 5);
		mapCFcontrolChars.put('G', 6);
		mapCFcontrolChars.put('H', 7);
		mapCFcontrolChars.put('I', 8);
		mapCFcontrolChars.put('J', 9);
		mapCFcontrolChars.put('K', 10);
		mapCFcontrolChars.put('L', 11);
		mapCFcontrolChars.put('M', 12);
		mapCFcontrolChars.put('N', 13);
		mapCFcontrolChars.put('O', 14);
		mapCFcontrolChars.put('P', 15);
		mapCFcontrolChars.put('Q', 16);
		mapCFcontrolChars.put('R', 17);
		mapCFcontrolChars.put('S', 18);
		mapCFcontrolChars.put('T', 19);
		mapCFcontrolChars.put('U', 20);
		mapCFcontrolChars.put('V', 21);
		mapCFcontrolChars.put('W', 22);
		mapCFcontrolChars.put('X', 23);
		mapCFcontrolChars.put('Y', 24);
		mapCFcontrolChars.put('Z', 25);	
	}
	
	/**
	 * Walks every UIManager default and swaps each FontUIResource value for f. Keys holding other
	 * values are left alone. Components created before the call keep their old fonts until their
	 * UI is updated, so this belongs early in startup.
	 */
	public static void setUIFont (FontUIResource f){
	    Enumeration<Object> keys = UIManager.getDefaults().keys();
	    while (keys.hasMoreElements()) {
	      Object key = keys.nextElement();
	      Object value = UIManager.get (key);
	      if (value instanceof FontUIResource)
	        UIManager.put (key, f);
	      }
	} 
	
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
	
	/**
	 * Returns true for (null, null) and ("a", "a"), and false for (null, "a") and ("a", null). The
	 * null check on s1 comes first because s1.equals would throw on null.
	 */
	public static boolean areStringsEqualOrBothNull(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		else return s1.equals(s2);
	}

	/**
	 * Century years are leap only when divisible by 400, and other years when divisible by 4. For
	 * example 1900 gives false, 2000 gives true and 2024 gives true.
	 */
	public static boolean isAnnoBisestile(int anno) {
		if (anno % 100 == 0) {
			return (anno %400 == 0);
		}
		else {
			return (anno % 4 == 0);
		}
	}
	
	/**
	 * Picks one of two fixed amounts by comparing cal with a hard-coded cutoff. Dates strictly
	 * before the cutoff give 1.81, and the cutoff day itself or later gives 2.0.
	 */
	public static float calcolaBollo(GregorianCalendar cal) {
		GregorianCalendar calNuovoBollo = new GregorianCalendar(2013,Calendar.JULY,1);
		if (cal.before(calNuovoBollo)) {
			return 1.81F;
		}
		else {
			return 2.0F;
		}
	}
	
	/**
	 * Returns the text after the last dot: "archive.tar.gz" gives "gz". A name with no dot
	 * ("file") or whose only dot is the first character (".profile", index 0) gives "".
	 * Directories always give "".
	 */
	public static String getFileExtension(File file) {
		if (file.isDirectory()){
			return "";
		}
		String name = file.getName();
		int index = name.lastIndexOf(".");
		if (index <= 0){
			return "";
		}
		return name.substring(index + 1);
	}
	
	/**
	 * Deletes depth-first, since File.delete only removes an empty directory. The first child that
	 * fails to delete stops the walk and returns false, and children already removed stay removed.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	/**
	 * Mirrors src into dest recursively: directories are created when missing, and files are
	 * copied in 1024-byte chunks. FileOutputStream truncates an existing dest file, so files
	 * already at the destination are overwritten.
	 */
	public static void copyDir(File src, File dest) throws IOException {
	    if (src.isDirectory()) {
	        if (!dest.exists()) {
	        	boolean b = dest.mkdir();
	        	if (!b) {
	        		// Fails fast, since copying children into a directory that could not be made
	        		// would fail for each of them anyway.
	        		throw new IOException("Directory non creata:\n\n" + dest.getCanonicalPath());
	        	}
	        }
	        String files[] = src.list();
	        for (String file : files) {
	            File srcFile = new File(src, file);
	            File destFile = new File(dest, file);

	            copyDir(srcFile, destFile);
	        }
	    }
	    else {
	        FileInputStream in = new FileInputStream(src);
	        FileOutputStream out = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        // read returns -1 at end of stream, which ends the loop; the > 0 test also stops on a
	        // zero-length read.
	        while ((length = in.read(buffer)) > 0) {
	            out.write(buffer, 0, length);
	        }
	        in.close();
	        out.close();
	    }
	}	
	
	/**
	 * Splits s into chunks of at most n characters, breaking after the last space inside each
	 * chunk when there is one, and trimming each chunk. For example "hello world foo" with n=8
	 * takes "hello wo", cuts after the space at index 5 and adds "hello". The rest, "world foo",
	 * becomes "world", and then "foo" is added as the short tail.
	 */
	public static ArrayList<String> splitEveryNChars(String s, int n) {
		ArrayList<String> strings = new ArrayList<String>();
    	while (s.length() > 0) {
    		if (s.length() <= n) {
    			strings.add(s.trim());
    			s = "";							
    		}
    		else {
    			String substr = s.substring(0, n);
    			int index;
    			
    			// Break at the last space within the chunk, if any
    			index = n-1;
    			while (index >= 0 && substr.charAt(index) != ' ') {
    				index--;
    			}
    			
    			// No space in the chunk, so it is cut hard at exactly n characters.
    			if (index < 0) {
    				index = n-1;
    			}
	    		substr = substr.substring(0, index + 1);
	    		strings.add(substr.trim());
	    		// Uses the untrimmed chunk length so the space that ended the chunk is consumed
	    		// and the next chunk starts after it.
	    		s = s.substring(substr.length());
    		}
    	}
    	return strings;
	}
	
	/**
	 * Compares with equalsIgnoreCase, so "abc" matches "ABC". A null element in arr would throw,
	 * because the call is made on the element.
	 */
	public static boolean arrayContains(String[] arr, String s) {
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			if (arr[i].equalsIgnoreCase(s)) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Accepts only 16-character strings. The first fifteen characters (after upper-casing) are
	 * summed using the odd- or even-position table, and the total mod 26 must equal the table
	 * value of the last character. Any character missing from a table makes get return null, whose
	 * unboxing throws; the catch turns that, and a null cf, into false.
	 */
	public static boolean isValidCFPersonaFisica(String cf) {
		try {
			String cfUpper = cf.toUpperCase();			
			int len = cfUpper.length();
			if (len != 16) return false;
			
			int val = 0;			
			for (int i = 0; i < len-1; i++) {
				// i is 0-based, so i+1 is the 1-based position: i=1 is position 2 and uses the
				// even-position map.
				if ((i+1)%2 == 0) {
					val = val + mapCFcharsValuesPari.get(cfUpper.charAt(i));
				}
				else {
					val = val + mapCFcharsValuesDispari.get(cfUpper.charAt(i));
				}
			}
			int resto = val % 26;
			char c = cfUpper.charAt(len-1);
			return resto == mapCFcontrolChars.get(c);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Accepts only 11 digits. The first ten digits are summed, with every second digit (1-based
	 * even positions) doubled and reduced to its digit sum. The check digit is (10 - sum mod 10)
	 * mod 10, and it must equal the last digit. For example, the first ten digits "1234567890" sum
	 * to 25 from positions 1,3,5,7,9 plus 4+8+3+7+0 = 22, total 47, which is reduced to 17. 10-7
	 * gives 3, so the last digit must be 3. Non-digits make parseInt throw, and the catch returns
	 * false.
	 */
	public static boolean isValidCFDitta(String cf) {		
		try {
			int len = cf.length();
			if (len != 11) return false;
			
			int val = 0;					
			for (int i = 0; i < len-1; i++) {
				if ((i+1)%2 == 0) {
					int v = Integer.parseInt(cf.substring(i, i+1)) * 2;
					// A doubled digit is at most 18, so the tens part is at most 1. 6*2=12 becomes
					// 2+1=3.
					if (v > 9) {
						int v2 = v;
						v = v2 % 10;
						v = v + (v2 / 10);
					}
					val = val + v;
				}
				else {
					val = val + Integer.parseInt(cf.substring(i, i+1));					
				}
			}
			// Uguale a sottrarre 10
			while (val > 19) {
				val = val - 10;
			}
			
			// A sum ending in 0 would give 10, which is mapped to check digit 0 on the next line.
			int resto = 10 - (val % 10);
			if (resto == 10) resto = 0;					
			return resto == Integer.parseInt(Character.toString(cf.charAt(len-1)));
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sums all 11 digits, doubling those at 1-based even positions, then adds one for each doubled
	 * digit of 5 or more. The digit sum of 2d for d>=5 is 2d-9, which equals 2d+1 mod 10, so the
	 * total mod 10 matches a digit-sum check. For example "12345678903" gives odd positions 28,
	 * doubled evens 40 and two digits >=5 (6 and 8), for a total of 70, which is divisible by 10,
	 * so it is valid.
	 */
	public static boolean isValidPI(String pi) {
		try {
			int len =  pi.length();
			if (len != 11) return false;
			
			int val = 0;
			int numCifrePosPariMaggUgualiA5 = 0;
			
			for (int i = 0; i < len; i++) {
				if ((i+1) % 2 == 0) {
					int num = Integer.parseInt(pi.substring(i, i+1));
					val = val + (num*2);
					
					if (num >= 5) {
						numCifrePosPariMaggUgualiA5++;
					}
				}
				else {
					val = val + Integer.parseInt(pi.substring(i, i+1));
				}
			}
			
			return ((val + numCifrePosPariMaggUgualiA5) % 10) == 0;			
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Draws the whole source scaled into a new ARGB image of the given size. AlphaComposite.Src
	 * copies source alpha as-is rather than blending over the blank target, and the hints ask for
	 * bicubic, quality-oriented rendering.
	 */
	private static BufferedImage resizeImage(BufferedImage originalImage, int new_w, int new_h) {
		BufferedImage resizedImage = new BufferedImage(new_w, new_h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resizedImage.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		g.drawImage(originalImage, 0, 0, new_w, new_h, 0, 0, originalImage.getWidth(), originalImage.getHeight(), null);
		g.dispose();
		return resizedImage;
	}
	
	/**
	 * Returns the format name of the first ImageIO reader that recognises the file's contents, or
	 * null when no reader does. The file extension plays no part.
	 */
	public static String getImageFormatName(File f) throws IOException {
	    ImageInputStream iis = ImageIO.createImageInputStream(f);
	    Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
	    if (!iter.hasNext()) {
	        return null;
	    }
	    ImageReader reader = iter.next();
	    iis.close();
	    return reader.getFormatName();
	}
	
	/**
	 * Logos live at "loghi/<pi>_logo", relative to the working directory, with no extension.
	 * Returns null unless that path is a regular file.
	 */
	public static File getLogoFile(String pi) {
		File logo = new File("loghi" + File.separator + pi + "_logo");
		if (!logo.isFile()) {
			return null;
		}
		else return logo;
	}
	
	/**
	 * Decodes the whole image just to read its width and height. ImageIO.read returns null for
	 * content it cannot decode, so buffImg may be null on the next line.
	 */
	public static Dimension getLogoDimension(String pi) throws IOException {
		File logo = new File("loghi" + File.separator + pi + "_logo");	
		if (!logo.isFile()) {
			return null;
		}

		BufferedImage buffImg = ImageIO.read(logo);
		Dimension dim = new Dimension(buffImg.getWidth(),buffImg.getHeight());
		return dim;		
	}
	
	/**
	 * Loads the logo and shrinks it, keeping its aspect ratio, to fit inside the available box. It
	 * never enlarges. Returns null when there is no logo file.
	 */
	public static ImageIcon getLogo(Component window, String pi, int available_width, int available_height) throws IOException {
		File fLogo = new File("loghi" + File.separator + pi + "_logo");									
		if (!fLogo.isFile()) {
			return null;
		}
		BufferedImage buffImg = ImageIO.read(fLogo);
		// ImageIO.read returns null when no reader supports the content. The user is told, and the
		// file is deleted so later calls find no logo.
		if (buffImg == null) {
			JOptionPane.showMessageDialog(window,					
					"Il file selezionato non è un'immagine di un formato ammesso",
					"Immagine non valida",
					JOptionPane.ERROR_MESSAGE);
			fLogo.delete();
			return null;
		}
		
		int width = buffImg.getWidth();
		int height = buffImg.getHeight();		
		// Percentages of the original size that would fill the box in each direction; 100 or more
		// means that side already fits.
		float perc_width = new Integer(available_width).floatValue() * 100 / new Integer(width).floatValue();				
		float perc_height = new Integer(available_height).floatValue() * 100 / new Integer(height).floatValue();
		
		BufferedImage buffImageDest;
		
		if ((perc_width >= 100) && (perc_height >= 100)) {
			buffImageDest = buffImg;
		}
		else {						
			int new_w;
			int new_h;

			// The smaller percentage is the one that makes both sides fit. For example, 400x200
			// into 200x200 gives perc_width 50 and perc_height 100, so new_w=200 and
			// new_h=round(200*50/100)=100.
			if (perc_width < perc_height) {						
				new_w = available_width;
				new_h = Math.round(new Integer(height).floatValue() * perc_width / 100);
			}
			else {						
				new_h = available_height;
				new_w = Math.round(new Integer(width).floatValue() * perc_height / 100);
			}
			buffImageDest = resizeImage(buffImg,new_w,new_h);
		}
		return new ImageIcon(buffImageDest);
	}	
	
	/**
	 * Passes 2*margin, and packColumn adds twice what it receives, so each column grows by
	 * 4*margin in total: margin 3 adds 12 pixels.
	 */
	public static void packColumns(JTable table, int margin) {
		int columnsLength = table.getColumnCount();	
        for (int c = 0; c < columnsLength; c++) {  
        	packColumn(table, c, 2*margin);  
        }
	}
    
	/**
	 * The width is the largest preferred width among the header and every row of the column, plus
	 * 2*margin. The table must use a DefaultTableColumnModel, or the cast throws.
	 */
	private static void packColumn(JTable table, int vColIndex, int margin) {  
		DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();  
		TableColumn col = colModel.getColumn(vColIndex);  
		int rowsLength = table.getRowCount();
		TableCellRenderer renderer = col.getHeaderRenderer();
		
		// Columns without their own header renderer fall back to the table header's default, so
		// header text is still measured.
		if (renderer == null) {
			renderer = table.getTableHeader().getDefaultRenderer();
		}
		
		Component comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, vColIndex);
		int width = comp.getPreferredSize().width;    
		
		// Each cell is rendered with its own renderer, which may differ per row, so each row is
		// measured separately.
		for (int r = 0; r < rowsLength; r++) {  
			renderer = table.getCellRenderer(r, vColIndex);  
			comp = renderer.getTableCellRendererComponent(table, table.getValueAt(r, vColIndex), false, false,r, vColIndex);  
			width = Math.max(width, comp.getPreferredSize().width);  
		}   
		width = width + 2*margin;  
		col.setPreferredWidth(width);  
	}
	
	/**
	 * Expects the 16 digits of a key with its dashes removed. Groups one to three are ABCD, EFGH
	 * and ILMN; their middle two digits must equal (first + last + X) * X mod 100, and the fourth
	 * group must equal (ABCD + EFGH + ILMN) * X mod 10000. The key passes if some X in 0..1000
	 * satisfies all four. A non-digit or a null key makes a call throw, which the catch turns into
	 * false.
	 */
	public static boolean checkActivationKeyCorrectness(String key) {
    	try {
    		if (key.length() != 16) {
    			return false;
    		}
    		
			int A = Integer.parseInt(key.substring(0,1));
			int B = Integer.parseInt(key.substring(1,2));
			int C = Integer.parseInt(key.substring(2,3));
			int D = Integer.parseInt(key.substring(3,4));			
			int E = Integer.parseInt(key.substring(4,5));
			int F = Integer.parseInt(key.substring(5,6));
			int G = Integer.parseInt(key.substring(6,7));
			int H = Integer.parseInt(key.substring(7,8));
			int I = Integer.parseInt(key.substring(8,9));
			int L = Integer.parseInt(key.substring(9,10));
			int M = Integer.parseInt(key.substring(10,11));
			int N = Integer.parseInt(key.substring(11,12));
			int O = Integer.parseInt(key.substring(12,13));
			int P = Integer.parseInt(key.substring(13,14));
			int Q = Integer.parseInt(key.substring(14,15));
			int R = Integer.parseInt(key.substring(15));

			int ABCD = A * 1000 + 
						B * 100 +
						C * 10 +
						D;
			int EFGH = E * 1000 +
						F * 100 +
						G * 10 + 
						H;
			int ILMN = I * 1000 +
						L * 100 +
						M * 10 + 
					   	N;
			
			boolean foundX = false;
			
			for (int X = 0; X <= 1000; X++) {
				// Two-digit result: B is its tens digit and C its units. 84 requires B=8, C=4.
				int BC = (A + D + X) * X % 100;
				
				if ((BC % 10 == C) && (BC / 10 == B)) {
					int FG = (E + H + X) * X % 100;
					if ((FG % 10 == G) && (FG / 10 == F)) {										
						int LM = (I + N + X) * X % 100;
						if ((LM % 10 == M) && (LM / 10 == L)) {
							// Only reached when all three middle pairs matched for this X. OPQR is
							// compared digit by digit, so leading zeros in the key count.
							int OPQR = (ABCD + EFGH + ILMN) * X % 10000;
							if ((OPQR % 10 == R) &&
								((OPQR % 100) / 10 == Q) &&
								((OPQR % 1000) / 100 == P) &&
								(OPQR / 1000 == O)) {									
									foundX = true;
									break;
								}
						}
					}
				}
			}
			return foundX;
    	}
    	catch (Exception e) {
    		return false;
    	}
	}
	
	/**
	 * Reads the issue date from the outer digits of the first three groups: day = A*10+D, month =
	 * E*10+H, year = 2000 + I*10+N. The month uses the 0-based value generateActivationKey stored
	 * from Calendar.MONTH. Expiry is the same day one year later, and the key is valid until the
	 * current time passes that instant. It does not check the checksum;
	 * checkActivationKeyCorrectness does that.
	 */
	public static boolean checkActivationKeyValidity(String key) {
    	try {
    		if (key.length() != 16) {
    			return false;
    		}
    		
    		int A = Integer.parseInt(key.substring(0,1));    		
			int D = Integer.parseInt(key.substring(3,4));			
			int E = Integer.parseInt(key.substring(4,5));			
			int H = Integer.parseInt(key.substring(7,8));
			int I = Integer.parseInt(key.substring(8,9));			
			int N = Integer.parseInt(key.substring(11,12));
			
			int giorno_rilascio = A * 10 + D;
			int mese_rilascio = E * 10 + H;
			int anno_rilascio = I * 10 + N + 2000;			
			
			// GregorianCalendar takes the 0-based month as stored, so no adjustment is needed. Its
			// default leniency rolls out-of-range day or month values forward instead of throwing.
			GregorianCalendar calScadenzaLicenza = new GregorianCalendar(anno_rilascio+1,mese_rilascio,giorno_rilascio);
			
			GregorianCalendar cal = new GregorianCalendar();
			
			if (cal.after(calScadenzaLicenza)) {
				return false;
			}
			else {
				return true;
			}
    	}
    	catch (Exception e) {
    		return false;
    	}
	}
	
	/**
	 * Uses the same digit positions and one-year expiry as checkActivationKeyValidity, but has no
	 * try, so a malformed key throws to the caller. The millisecond difference is divided by one
	 * day and truncated toward zero, so it is 0 on the last day and negative once expired.
	 */
	public static int getRemainingDaysOfKey(String key) {
		int A = Integer.parseInt(key.substring(0,1));    		
		int D = Integer.parseInt(key.substring(3,4));			
		int E = Integer.parseInt(key.substring(4,5));			
		int H = Integer.parseInt(key.substring(7,8));
		int I = Integer.parseInt(key.substring(8,9));			
		int N = Integer.parseInt(key.substring(11,12));
		
		int giorno_rilascio = A * 10 + D;
		int mese_rilascio = E * 10 + H;
		int anno_rilascio = I * 10 + N + 2000;			
		
		GregorianCalendar calScadenzaLicenza = new GregorianCalendar(anno_rilascio+1,mese_rilascio,giorno_rilascio);
		GregorianCalendar cal = new GregorianCalendar();
		
		long diff = calScadenzaLicenza.getTimeInMillis() - cal.getTimeInMillis();		
		return (int)(diff / (24 * 60 * 60 * 1000));
	}
	
    /**
     * Encodes today's date and a random X in 0..999 into four dash-separated groups of four
     * digits, in the layout checkActivationKeyCorrectness verifies. For example, day 5, month
     * value 2, year ending 23 and X=7 give 0845, 0632, 2843, and (845+632+2843)*7 mod 10000 = 240
     * as 0240. The 19-character result must have its dashes removed before the 16-digit checks.
     */
    public static String generateActivationKey() {
    	GregorianCalendar cal = new GregorianCalendar();
    	int anno = cal.get(Calendar.YEAR);
    	// Calendar.MONTH is 0-based. The value is stored unchanged, and the readers pass it
    	// straight back to GregorianCalendar.
    	int mese = cal.get(Calendar.MONTH);
    	int giorno = cal.get(Calendar.DATE);    
    	    	
    	Random random = new Random();
    	int X = random.nextInt(1000);

    	// Genero GIORNO
    	int A = giorno / 10;
    	int D = giorno % 10;
    	    	    	    	
    	int BC = (A + D + X) * X % 100;
    	int B = BC / 10;
    	int C = BC % 10;
    	
    	// Genero MESE
    	int E = mese / 10;
    	int H = mese % 10;
    	
    	int FG = (E + H + X) * X % 100;
    	int F = FG / 10;
    	int G = FG % 10;
    	
    	// Genero ANNO    	
    	int I = (anno - ((anno/100) * 100)) / 10;
    	int N = anno - ((anno/10) * 10);
    	
    	int LM = (I + N + X) * X % 100;
    	int L = LM / 10;
    	int M = LM % 10;
    	    	    	    	    
    	int ABCD = A * 1000 + 
					B * 100 +
					C * 10 +
					D;
		int EFGH = E * 1000 +
					F * 100 +
					G * 10 + 
					H;
		int ILMN = I * 1000 +
					L * 100 +
					M * 10 + 
				   	N;    	    	    	    	
    	
		// Mod 10000 keeps four digits. The digits are split out separately so the leading zeros
		// survive in the key text.
		int OPQR = (ABCD + EFGH + ILMN) * X % 10000;
		int O = OPQR / 1000;
		int P = (OPQR % 1000) / 100;
		int Q = (OPQR % 100) / 10;
		int R = OPQR % 10;
		    		    	
    	StringBuilder key = new StringBuilder();
    	key.append(A);
    	key.append(B);
    	key.append(C);
    	key.append(D);
    	key.append("-");
    	key.append(E);
    	key.append(F);
    	key.append(G);
    	key.append(H);
    	key.append("-");
    	key.append(I);
    	key.append(L);
    	key.append(M);
    	key.append(N);
    	key.append("-");
    	key.append(O);
    	key.append(P);
    	key.append(Q);
    	key.append(R);
    	    	    	    	
    	return key.toString();
    }

    /**
     * "NUOVI_MINIMI" always qualifies, and "MINIMI" only for dates before Consts.CAL_INIZIO_2012.
     * Other values, or any case difference, give false, and a null rf throws.
     */
    public static boolean isRegimeFiscaleSenzaIVA(String rf, GregorianCalendar data) {
    	return (rf.equals("NUOVI_MINIMI")) ||
    		(rf.equals("MINIMI") && 
    				data.before(Consts.CAL_INIZIO_2012));
    }
    
	/**
	 * getCanonicalPath may throw IOException, which is why this method and the similar dialogs
	 * declare it.
	 */
	public static void showFileNotCreatedError(Component parentComp, File f) throws IOException {
		JOptionPane.showMessageDialog(parentComp,
    			"Il file\n" +
    			f.getCanonicalPath() + 
    			"\nNon ha potuto essere creato",
    			"Impossibile creare il file",
    			JOptionPane.ERROR_MESSAGE);	
	}
	
	public static void showDirNotCreatedError(Component parentComp, File dir) throws IOException {
		JOptionPane.showMessageDialog(parentComp,
    			"La directory\n" +
    			dir.getCanonicalPath() + 
    			"\nNon ha potuto essere creata",
    			"Impossibile creare la directory",
    			JOptionPane.ERROR_MESSAGE);
	}
	
	public static void showCFePIClienteDuplicati(Component parentComp, String cf, String pi) {
		JOptionPane.showMessageDialog(parentComp,
    			"Un cliente con questi parametri:\n\n" +
    			"Codice Fiscale: '" + cf + "'\n" + 
    			"Partita IVA: '" + pi + "'\n\n" +
    			"esiste già",
    			"Errore",
    			JOptionPane.ERROR_MESSAGE);		
	}
	
	/**
	 * The month name comes from Consts.ARRAY_MESI indexed by the 0-based Calendar.MONTH value.
	 */
	public static void showMovimentiDuplicati(Component parentComp, String cf_cliente, GregorianCalendar date, String descrizione) {
		JOptionPane.showMessageDialog(parentComp,
    			"Un movimento con questi parametri:\n\n" +
    			"Codice Fiscale cliente: '" + cf_cliente + "'\n" +
    			"Data: " + date.get(Calendar.DATE) + " " + Consts.ARRAY_MESI[date.get(Calendar.MONTH)] + " " + date.get(Calendar.YEAR) + "\n" +
    			"Descrizione: '" + descrizione + "'\n\n" +
    			"esiste già",
    			"Errore",
    			JOptionPane.ERROR_MESSAGE);		
	}

	public static void showAvvisiFatturaDuplicati(Component parentComp, int num, String pi) {
		JOptionPane.showMessageDialog(parentComp,
    			"Un avviso fattura con questi parametri:\n\n" +
    			"Numero: '" + num + "'\n" + 
    			"Partita IVA ditta: '" + pi + "'\n\n" +
    			"esiste già",
    			"Errore",
    			JOptionPane.ERROR_MESSAGE);	
	}
	
	public static void showFattureDuplicate(Component parentComp, int num, String pi) {
		JOptionPane.showMessageDialog(parentComp,
    			"Una fattura con questi parametri:\n\n" +
    			"Numero: '" + num + "'\n" + 
    			"Partita IVA ditta: '" + pi + "'\n\n" +
    			"esiste già",
    			"Errore",
    			JOptionPane.ERROR_MESSAGE);
	}
	
	public static void showFileNotOpened(Component parentComp, File f) throws HeadlessException, IOException {
		JOptionPane.showMessageDialog(parentComp,
    			"Nessuna applicazione associata all'apertura del file\n" +
    			f.getCanonicalPath(),
    			"Errore",
    			JOptionPane.ERROR_MESSAGE);
	}
	
    /**
     * Writes a timestamp, a blank line and str to ApplicationError.txt in the working directory.
     * FileWriter without append replaces the file each time, so only the latest error is kept.
     * Failures are swallowed, so logging never raises an exception into the caller.
     */
    private static void printError(String str) {
    	File f = new File("ApplicationError.txt");
    	FileWriter fw = null;
    	
    	try {    		
    		fw = new FileWriter(f);    		
    		fw.write(new Date().toString());
    		fw.write("\n\n");
    		fw.write(str);
    	}
    	catch (Exception ex) {    		
    	}
    	finally {
        	try {
        		if (fw != null) {
        			fw.close();
        		}
        	}
        	catch (Exception ex) {    		
        	}
    	}
    }
    
    /**
     * Builds the class name, the message (printed as "null" when absent) and at most 25 stack
     * frames, adding "..." when more were cut. Chained causes are not included.
     */
    private static String getExceptionMessage(Throwable e) {
    	final int ELEMENTS = 25; 
    	StringBuilder sb = new StringBuilder();    	    	
		StackTraceElement[] stackTraceEls = e.getStackTrace();		
		int stackTraceLen = stackTraceEls.length;
		
		sb.append(e.getClass().getCanonicalName());
		sb.append("\n\n");
		sb.append(e.getMessage());
		sb.append("\n\n");
		for (int i = 0; i < stackTraceLen && i < ELEMENTS; i++) {
			sb.append(stackTraceEls[i].toString()).append("\n");
		}
		if (stackTraceEls.length > ELEMENTS) {
			sb.append("...");
		}
		
		String finalString = sb.toString();
		return finalString;    	
    }
    
    public static void printException(Throwable e) {
    	String finalString = getExceptionMessage(e);
    	printError(finalString);
    }
    
    /**
     * The file is written before the modal dialog opens, so the log exists even if the dialog is
     * never dismissed.
     */
    public static void showException(Throwable e, Component parentComp) {
    	String finalString = getExceptionMessage(e);    		    	
    	printError(finalString);
    	JOptionPane.showMessageDialog(parentComp,
    		finalString,
            "Errore",
            JOptionPane.ERROR_MESSAGE);		
    }
    
    /**
     * Shows a fixed error dialog telling the user this feature is unavailable in the trial version
     * and needs a purchased licence. It takes no other action.
     */
    public static void showFunctionalityNotAvailable(Component parentComp) {
    	JOptionPane.showMessageDialog(parentComp,
    			"Questa funzionalità non è disponibile, in quanto si sta utilizzando una versione di prova di Personal Invoicer Pro\n\n" + 
    			"Per usufruire di questa funzionalità è necessario acquistare una licenza sul sito\n\n" + 
    			"http://www.vendor-site.example",
                "Funzionalità non disponibile",
                JOptionPane.ERROR_MESSAGE);
    }
}
