/*
 * Turns HTML templates into localized copies by swapping dictionary tags for text from .utx files
 * in an include folder. The constructor must finish first: it reads the version string from the
 * version file, then parses every .utx file there into a per-file map of element names to text.
 * Each call to run reads one template in the charset for its language and expands each line's
 * tags, recursing into dictionary text that holds further tags. It also replaces the version
 * marker and writes the result. Lookup failures are counted in numErrors, which checkErrors
 * reports, and raises as an exception, once all files are done.
 */
package obbetro.support.ihmi.debug;

import obbetro.support.common.CommonApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.ui.console.MessageConsoleStream;

public class LocalizeHtm {

	public final static String VERSION_FILE = "version.ht";
	
	private final static String UTX = ".utx"; 

	private String lang = "eg";
	
	private int numErrors = 0;
	
	private MessageConsoleStream err;
	
	private String version = "";
	
	/// first key is filename, second key is elementname
	private HashMap<String, HashMap<String, String>> dictMaps = new HashMap<String, HashMap<String, String>>();
		
	private String inFileName;

	private int lineNum;
	
	private String include;

	@SuppressWarnings("serial")
	private final HashMap<String, String> langEncode = new HashMap<String, String>() {
		{
			put("eg", "UTF-8");
			put("kn", "SHIFT-JIS");
			put("ch", "GB2312");
		}	
		@Override
		public String get(Object key){
			// Any code not listed, for example "fr", falls back to the "eg" entry, so it gets
			// UTF-8 rather than null.
			if (!containsKey(key)) {
				return get("eg");
			}
			return super.get(key);
		}
	};
		
	public LocalizeHtm(String include, MessageConsoleStream err) {
		this.include = include;
		this.err = err;
		
		// Load version info
		File versFile = new File(include + File.separator + VERSION_FILE);
		version = ""; 
		try {
			BufferedReader br = new BufferedReader(new FileReader(versFile));
			String line;
			// Takes the first space-free token inside the quotes: for #define VERSION "V9.10 beta"
			// the version becomes "V9.10", and "V9.10" alone gives "V9.10".
			Pattern ptn = Pattern.compile("^ *#define *VERSION *\"([^ \"]+).*\"");
			while ((line = br.readLine()) != null) {
				Matcher match = ptn.matcher(line);
				if (match.find()) {
					version = match.group(1);
					break;
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			err.println("Unable to open " + versFile.getAbsolutePath() + ".");
		} catch (IOException e) {
			err.println("Version file load error " + e.getMessage() + ".");
		}
		// Without a version the dictionaries are never loaded, so every later lookup reports its
		// dictionary as missing.
		if (version.equals("")) {
			err.println("Cannot get version file " + versFile.getName() + ".");
			return;
		}

		// Load dictionary file
		File incFolder = new File(include);
		if (!incFolder.exists()) {
			err.println("Invalid directory name " + include);
			return;
		}
		CommonApi.ExtFilter flt = new CommonApi.ExtFilter(UTX);
		String[] fileList = incFolder.list(flt);
		for (int i = 0; i < fileList.length; i++) {
			String filename = fileList[i].toLowerCase();
			String utxLang = filename.replace(UTX,  "");
			// The language is the last two characters before the extension, so "menukn.utx" is
			// loaded with the "kn" charset, SHIFT-JIS.
			utxLang = utxLang.substring(utxLang.length() - 2);
			dictMaps.put(filename, loadDict(fileList[i], utxLang));
		}
	}

	public boolean run(File inFile, String outFilePath, String lang) {
		inFileName = inFile.getName(); 
		this.lang = lang;
		
		BufferedWriter bosOut = null;
		try {
			try {
				// Reads the whole template in one go. It is decoded with the same charset that is
				// used below to write the output.
				String lines = new String(Files.readAllBytes(Paths.get(inFile.getAbsolutePath())), langEncode.get(lang));
				bosOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFilePath), langEncode.get(lang)));
				String line;
				lineNum = 0;
				
				int startPos = 0, endPos = 0;
				// Line endings become LF, so the output always uses LF even when the input had
				// CRLF.
				lines = lines.replaceAll("\\r\\n", "\n");
				while(startPos < lines.length()) {
					endPos = lines.indexOf("\n", startPos);
					if (endPos == -1) {
						endPos = lines.length();
					} else {
						// The newline is kept in the substring, so writing each processed line
						// rebuilds the text. A last line with no newline runs to the end of the
						// text.
						++endPos;
					}
					line = lines.substring(startPos, endPos);
					++lineNum;
					line = replaceToLocalizedText(line);
					// The regex matches the literal marker @@VERSION@@.
					line = line.replaceAll("@\\@VERSION@@", version);
					bosOut.write(line);
					startPos = endPos;
				}
				
				return true;
			} finally {
				if (bosOut != null) {
					bosOut.close();
				}
			}
		} catch (IOException e) {
			err.println("file load error " + e.getMessage() + ".");
			return false;
		}
	}

	public void checkErrors() throws Exception {
		if (numErrors > 0) {
			err.println(Integer.toString(numErrors) + " erros are found.");
			throw new Exception(Integer.toString(numErrors) + " erros are found.");
		}
	}
	
	private void printError(String message) {
		++numErrors;
		err.println("'" + inFileName + "' line " + Integer.toString(lineNum) + ": error: " + message + ".");
	}
	
	/**
	 * Handles two tag forms, <!-- #echo dict=menu ele=title --> and {{menu.title}}. Each tag is
	 * replaced by the looked-up text.
	 */
	private String replaceToLocalizedText(String line) {
		String[] repTagMark = {
				"<!--\\s*#echo\\s+dict\\s*=\\s*(\\w+)\\s+ele\\s*=\\s*(\\w+)\\s*-->",
				"\\{\\{(\\w+)\\.(\\w+)\\}\\}"
				};
		String rtnLine = line;
		for (int i = 0; i < repTagMark.length; ++i) {
			Pattern ptn = Pattern.compile(repTagMark[i]);
			Matcher match = ptn.matcher(rtnLine);
			while (match.find()) {
				// The dictionary file is the tag's dict name plus the current language.
				// {{menu.title}} with lang "kn" looks up "menukn.utx".
				String utxFileName = (match.group(1) + lang + UTX).toLowerCase(); 
				// String.replace swaps every copy of this exact tag in the line at once.
				rtnLine = rtnLine.replace(match.group(), getLocalizedText(utxFileName, match.group(2)));
			}
		}
		return rtnLine;
	}
		
	private String getLocalizedText(String dict, String elem) {
		if (!dictMaps.containsKey(dict)) {
			printError("Unable to find dict '" + dict + "'"); 
			return "";
		}
		HashMap<String, String> dictMap = dictMaps.get(dict);
		if (dictMap.containsKey(elem)) {
			// Dictionary text is expanded again, so entries may hold tags that point to other
			// entries.
			return replaceToLocalizedText(dictMap.get(elem));
		}
		// Both failure paths add to the error count and return "". The tag is therefore removed
		// from the output instead of left in place.
		printError("Underfined element '" + elem + "' in " +  dict);
		return "";
	}

	private HashMap<String, String> loadDict(String dict, String langUtx) {
		HashMap<String, String> ret = new HashMap<String, String>();
		String elem = "";
		
		File utxFile = new File(include + File.separator + dict);
		if (!utxFile.exists()) {
			printError("Unable to find dict '" + dict + "'");
		} else {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(utxFile), langEncode.get(langUtx)));
				String line;
				int lineCount = 0;
				while ((line = br.readLine()) != null) {
					++lineCount;
					if (!encodeCheck(line)) {
						err.println("'" + dict + "' line " + lineCount + ": error: The data cannot be encoded.");
					}
					// A line whose first non-blank character is * is a comment and is skipped.
					Pattern ptn = Pattern.compile("^\\s*\\*");
					Matcher match = ptn.matcher(line);
					if (match.find()) {
						continue;
					}
					// A header such as $12, TITLE or $-, TITLE starts the element TITLE. An
					// optional quoted text on the same line becomes its first value.
					ptn = Pattern.compile("\\$(?:[\\d]+|-)\\s*,\\s*(\\w+)");
					match = ptn.matcher(line);
					if (match.find()) {
						elem = match.group(1);
						if (ret.containsKey(elem)) {
							err.println("'" + dict +"' line " + lineCount + ": error: " + elem + " is duplicated.");
							// The duplicate's continuation lines go to the unused key "", so the
							// first definition stays as it was.
							elem = "";
						} else {
							ptn = Pattern.compile("\\s*([\"'])(.*)\\1");
							match = ptn.matcher(line);
							if (match.find()) {
								ret.put(elem, match.group(2));
							}
						}
						continue;
					}
					// A line that is only a quoted string continues the last element named by a
					// header and is appended to its text. Before any header the key is "".
					ptn = Pattern.compile("^\\s*([\"'])(.*)\\1\\s*$");
					match = ptn.matcher(line);
					if (match.find()) {
						if (!ret.containsKey(elem)) {
							ret.put(elem, "");
						}
						ret.put(elem, ret.get(elem) + match.group(2));
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				err.println("Unable to open " + utxFile.getAbsolutePath() + ".");
			} catch (IOException e) {
				err.println("Version file load error " + e.getMessage() + ".");
			}
		}
		return ret;
	}
	
	private boolean encodeCheck(String line) {
		for (int i=0; i<line.length(); ++i) {
			// The decoder puts U+FFFD where bytes are not valid in the dictionary's charset, so
			// its presence marks a line that did not decode.
			if ( line.charAt(i) == '\uFFFD') {
				return false;
			}
		}
		return true;
	}
}
