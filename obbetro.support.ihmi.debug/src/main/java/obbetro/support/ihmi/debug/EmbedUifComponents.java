/*
 * Expands custom <ihmi> or <vuif> component tags in an HTML page into markup taken from .vut
 * template files, and adds a script that initializes each component. The constructor loads every
 * .vut file in the include folders into a map from template name to parsed pieces. run then reads
 * one page, strips ordinary HTML comments, replaces each outermost component tag with its filled
 * template, recursing into the result for nested tags, and writes the output. During expansion,
 * components with an id and the SSI if/else/endif directives around them are collected in page
 * order in orderConfigs, which becomes the init script inserted before </body>. Errors are printed
 * with the location held in currFile and currLine and counted in numErrors; they never stop
 * processing, and checkErrors raises them as an exception at the end.
 */
package obbetro.support.ihmi.debug;

import obbetro.support.common.CommonApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.ui.console.MessageConsoleStream;

public class EmbedUifComponents {

	/**
	 * Opening tag of a .vut block, such as "<% template name %>" or "<% if name %>"; it also
	 * matches "<% end %>", which is why extractTagged tests each match against the end pattern.
	 */
	private static final String VUTTAG_START = "<%\\s*[\\w\\s]*\\s*%>";
	private static final String VUTTAG_END = "<%\\s*end\\s*%>";
	/**
	 * The lookahead keeps SSI directives ("<!--#", optionally with spaces before #) from being
	 * treated as comments to strip.
	 */
	private static final String COMMENTTAG_START = "<!--(?! *#)";
	private static final String COMMENTTAG_END = "-->";
	/**
	 * Open tag with any attributes; a quoted value may contain '>' without ending the tag.
	 */
	private static final String IHMIVUIF_START = "<(?:ihmi|vuif)(?:[^\">]+|\"[^\"]*\")*>";
	private static final String IHMIVUIF_END = "</(?:ihmi|vuif)>";
	private static final String VUT = ".vut";
	private static final String TAG_IHMI = "ihmi";
	private static final String TAG_VUIF = "vuif";
	private MessageConsoleStream err;
	private int numErrors = 0;
	/**
	 * Template name to parsed pieces: String text segments and Object[] {control, name, List}
	 * blocks built by parseTemplate.
	 */
	private HashMap<String, List<Object>> templates = new HashMap<String, List<Object>>();
	/**
	 * Line and file named in error messages; both are updated while scanning so they point at the
	 * tag being processed.
	 */
	private int currLine;
	private File currFile;
	/**
	 * Component configs with an id and SSI directive maps, in page order; rebuilt for each page
	 * and turned into init calls.
	 */
	private List<HashMap<String, String>> orderConfigs;
    /**
     * Line separator for generated script text; getLines sets it for each file it reads.
     */
    private String br = "\n";
	
	private interface AttrData{
		String ID = "id";
		String TYPE = "type";
		String CLASS = "class";
		String BODY = "body";
	}
	/**
	 * Keys of the map that extractSsi records for one SSI directive.
	 */
	private interface SsiLine{
		String COMMAND = "command";
		String LINE = "line";
	}
	
	/**
	 * Keywords accepted in .vut tags: template at top level, if inside a template.
	 */
	private interface ControlType{
		String TEMPLATE = "template";
		String IF = "if";
	}

	/**
	 * An include folder that does not exist stops the constructor before any template is parsed,
	 * so every component then reports its template as not defined.
	 * A template name defined in several files keeps the last
	 * one parsed, through putAll, and an exception while parsing one file skips the files after
	 * it.
	 */
	public EmbedUifComponents(String[] includePath, MessageConsoleStream err) {
		this.err = err;
		List<String> vutFiles = new ArrayList<>();
		for (int i = 0; i < includePath.length; i++) {
			File incFolder = new File(includePath[i]);
			if (!incFolder.exists()) {
				err.println("Invalid directory name "+includePath[i]);
				return;
			}
			CommonApi.ExtFilter flt = new CommonApi.ExtFilter(VUT);
			String[] fileList = incFolder.list(flt);
			for (int j = 0; j < fileList.length; j++) {
				vutFiles.add(incFolder.getAbsolutePath()+File.separator+fileList[j]);
			}
		}
		try {
			for (int i = 0; i < vutFiles.size(); i++) {
				HashMap<String, List<Object>> map = parseTemplates(vutFiles.get(i));
				templates.putAll(map);
			}
		} catch (Exception e) {
			err.println("vut load error: " + e.getMessage());
		}
	}
	
	/**
	 * Returns false only when an exception escapes; syntax errors in the page are counted in
	 * numErrors and still produce an output file.
	 */
	public boolean run(File inFile, String outFilePath) {
		try {
			String lines = embedUifcomponents(inFile, templates);
			File outFile = new File(outFilePath);
			FileWriter fileWriter = new FileWriter(outFile);
		    fileWriter.write(lines);
		    fileWriter.close();
		} catch (IOException e) {
			err.println("embedUifComponents File error: " + outFilePath + " " + e.getMessage());
			return false;
		} catch (Exception e) {
			err.println("embedUifComponents error: " + inFile.getName() + " " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * numErrors is never reset, so the total covers template loading and every run call so far.
	 * Any error raises an exception after the count is printed.
	 */
	public void checkErrors() throws Exception {
		if (numErrors != 0) {
			err.println(numErrors + " erros are found.");
			throw new Exception(numErrors + " erros are found.");
		}
	}

	/**
	 * currFile must be set before getTagType because its errors use the file name, and the tag
	 * type is read before expansion because expansion replaces the component tags. The </body>
	 * checks run on the expanded text and report at the page's last line.
	 */
	private String embedUifcomponents(File inFile, HashMap<String, List<Object>> templates) throws Exception {
		String lines = getLines(inFile);
	    int numLines = lineNumAtPos(lines, lines.length());
	    this.currFile = inFile;
	    this.orderConfigs = new ArrayList<HashMap<String, String>>();
	    String tagType = getTagType(lines, templates);
	    lines = embedUifComponentsRecursive(lines, templates, null, 0);
	    int numTags = 0;
	    int posBodyEnd = 0;
	    // Counts every </body>, each search restarting just past the previous match.
	    while (lines.indexOf("</body>", posBodyEnd) != -1) {
	    	numTags += 1;
	    	posBodyEnd = lines.indexOf("</body>", posBodyEnd) + "</body>".length();
	    }
	    if (numTags == 0) {
	    	htmlError("There is no </body> tag.", numLines);
	    }
	    else if (numTags > 1) {
	    	htmlError("There are multiple </body> tags.", numLines);
	    }
	    if (numTags != 0)
	    {
	    	// the initialization script goes right before the first </body>
	    	lines = lines.substring(0, lines.indexOf("</body>")) + initializationCode(tagType) + lines.substring(lines.indexOf("</body>"));
	    }
	    // Also removes the blank lines left where comments and tags were cut out.
	    lines = deleteBlankLines(lines);
	    return lines;
	}
	
	/**
	 * A line is kept only if it holds a character other than space, tab or CR. isBlank starts
	 * false, so the first line is kept even if blank, and a final line without a newline is always
	 * kept. Example: "a\n  \n\nb" gives "a\nb".
	 */
	private String deleteBlankLines(String lines) {
	  StringBuilder result = new StringBuilder();
	  int idx = 0;
	  boolean isBlank = false;
	  StringBuilder line = new StringBuilder();
	  while (lines.length() > idx) {
		char c = lines.charAt(idx++);
	    line.append(c);
	    if(c == '\n') {
	      if (isBlank == false) {
	        result.append(line);
	      }
	      line.setLength(0);
	      isBlank = true;
	    } else if (c != ' ' && c != '\t' && c != '\r') {
	      isBlank = false;
	    }
	  }
	  if (line.length() != 0) {
	    result.append(line);
	  }
	  return result.toString();
	}

	private void htmlError(String errMessage) {
	    htmlError(errMessage, currLine);
	}

	private void htmlError(String errMessage, int lineNum) {
	    syntaxError(currFile.getName(), lineNum, errMessage);
	}

	/**
	 * webPage is the file name up to its first dot, so "main.page.stm" gives "main". Configs with
	 * an id become init calls with id and type removed from the map in place; SSI maps emit their
	 * directive text, so the calls stay inside the same #if blocks as their components. ihmi pages
	 * call top.IHMIComponents.cf.initComponents, all others top.initComponents.
	 */
	private String initializationCode(String tagType) {
	    String script = "";
	    String webPage = currFile.getName();
	    if (webPage.indexOf(".") != -1) {
	        webPage = webPage.substring(0, webPage.indexOf("."));
	    }
	    for (int i = 0; i < this.orderConfigs.size(); i++) {
	    	HashMap<String, String> config = this.orderConfigs.get(i);
	        if (config.containsKey(AttrData.ID)) {
	            String id = config.get(AttrData.ID);
	            String type = config.get(AttrData.TYPE);
	            config.remove(AttrData.ID);
	            config.remove(AttrData.TYPE);
	            script += "init(doc, '" + type + "', '" + id + "', " 
	                    + toJson(config) + ");" + br;
	        }
	        else {
	            // SSI directive line, copied as is
	            script += config.get(SsiLine.LINE) + br;
	        }
	    }
	    if (tagType.equals(TAG_IHMI)) {
	        return "<script>" + br + "var webpage = '" + webPage + "';" + br
	                + "var doc = document;" + br
	                + "var init = top.IHMIComponents.cf.initComponents;" + br
	                + script + br + "</script>" + br;
	    }
	    return "<script>\nvar webpage = '" + webPage + "';" + br
	            + "var doc = document;" + br
	            + "var init = top.initComponents;" + br
	            + script + br + "</script>" + br;
	}

	/**
	 * Builds a JavaScript object literal with single-quoted keys and values; only single quotes in
	 * values are escaped, and class becomes className. Key order follows HashMap iteration.
	 * Example: {class=big, label=it's} gives {'className':'big','label':'it\'s'} in some order; an
	 * empty map gives {}.
	 */
	private String toJson(HashMap<String, String> config) {
	    String json = "";
	    for (String key : config.keySet()) {
	        String value = config.get(key);
	        value = value.replace("'", "\\'");
	        if (key.equals(AttrData.CLASS)) {
	        	key = "className";
	        }
	        json += "'" + key + "':'" + value + "',";
	    }
	    // Drops the trailing comma left by the loop.
	    json = json.replaceAll(",$", "");
	    return "{" + json + "}";
	}

	/**
	 * Collects the SSI if/else/endif directives of a fragment in order, each as its command and
	 * full text; other directives are ignored. The command is the first word and must be followed
	 * by at least one space, so "<!--#endif -->" is recorded while "<!--#endif-->" is not.
	 */
	private List<HashMap<String, String>> extractSsi(String lines) {
	    String[] ssiCommands = {"if", "else", "endif"};
	    List<HashMap<String, String>> ssi = new ArrayList<HashMap<String, String>>();
	    Positions pos;
	    int startPos = 0;
		while ((pos = extractTagged(lines, "<!-- *#", "-->", startPos)) != null) {
			startPos = pos.afterIndex;
			if (pos.closeTagIndex == -1) {
				String openTag = lines.substring(pos.openTagIndex);
				htmlError("Mismatch ssi command '" + openTag + "'");
			}
			else {
				ParsResult parsResult = getTaggedTexts(lines, pos);
				String command = "";
				Matcher match = Pattern.compile("^ *(\\w+) +").matcher(parsResult.content);
				if (match.find()) {
					command = match.group(1);
				}
				if (Arrays.asList(ssiCommands).contains(command)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(SsiLine.COMMAND, command);
					map.put(SsiLine.LINE, parsResult.openTag + parsResult.content + parsResult.closeTag);
					ssi.add(map);
				}
			}
		}
		return ssi;
	}

	/**
	 * Expands the outermost component tags in inLines; nested tags land in the body attribute and
	 * are expanded when the filled template goes through the recursive call. parentConfig is null
	 * only at the top level, where comments are stripped first and currLine follows the page;
	 * deeper calls keep the line of the enclosing page tag, so errors inside templates point
	 * there.
	 */
	private String embedUifComponentsRecursive(String inLines,
			HashMap<String, List<Object>> templates,
			HashMap<String, String> parentConfig, int posLine) {
	    String outLines = "";
	    String remainingLines = inLines;
	    if (parentConfig == null) {
	        // at top level, strip HTML comments (SSI directives are kept)
	        int posIndex = 0;
	        Positions pos;
			// Each pass keeps the text before the comment and continues after it; an unclosed
			// comment is reported and stays in the output.
			while((pos = extractTagged(inLines, COMMENTTAG_START, COMMENTTAG_END, posIndex)) != null) {
				posIndex = pos.afterIndex;
				currLine = lineNumAtPos(inLines, pos.openTagIndex);
				if (pos.closeTagIndex == -1) {
					htmlError("MisMatch comments");
				}
				else {
					ParsResult parsResult = getTaggedTexts(inLines, pos);
					outLines += parsResult.before;
					remainingLines = parsResult.after;
				}
			}
	        outLines += remainingLines;
	        inLines = outLines;
	    }
	    outLines = "";
	    remainingLines = inLines;
	    Positions pos;
		while((pos = extractTagged(inLines, IHMIVUIF_START, IHMIVUIF_END, posLine)) != null) {
			posLine = pos.afterIndex;
			if (parentConfig == null)
			{
				currLine = lineNumAtPos(inLines, pos.openTagIndex);
			}
		    if (pos.closeTagIndex == -1) {
		        htmlError("Unable find close tag");
		    }
		    else {
				ParsResult parsResult = getTaggedTexts(inLines, pos);
				HashMap<String, String> config = parseConfig(parsResult.openTag);
				// The body is available to templates as $(body) and is removed before the config
				// is recorded.
				config.put(AttrData.BODY, parsResult.content);
				// The text before the tag is kept even when the tag itself cannot be expanded.
				outLines += parsResult.before;
				String type = config.get(AttrData.TYPE);
				if (type == null) {
					htmlError("Property 'type' is not specified");
				} 
				else if (type.equals("")) {
					htmlError("Property 'type' is not specified");
				} else if (templates.get(type) == null) {
					htmlError("Template '" + type + "' is not defined");
				} else {
					String converted = fillTemplate(config,
							templates.get(type));
					config.remove(AttrData.BODY);
					// SSI directives before this tag are recorded ahead of its config, keeping
					// page order in the init script.
					this.orderConfigs.addAll(this.extractSsi(parsResult.before));
					if (config.containsKey(AttrData.ID)) {
						// a nested component with the parent's id extends the parent's config
						if (isMergeParentConfig(parentConfig, config)) {
							config.remove(AttrData.ID);
							config.remove(AttrData.TYPE);
							// The parent map is already in orderConfigs, so the merged attributes
							// go into the parent's single init call, and the parent map is passed
							// on to the nested expansion.
							parentConfig.putAll(config);
							config = parentConfig;
						} else {
							// Components without an id get no init call but are still passed on as
							// parentConfig.
							this.orderConfigs.add(config);
						}
					}
					// The filled template is scanned again, so component tags it contains,
					// including those brought in by $(body), are replaced too.
					outLines += embedUifComponentsRecursive(converted,
							templates, config, 0);
				}
				remainingLines = parsResult.after;
			}
		}
	    // Records the SSI directives after the last tag.
	    this.orderConfigs.addAll(this.extractSsi(remainingLines));
	    outLines += remainingLines;
	    return outLines;
	}

	/**
	 * True only when the parent exists, has an id, and the nested component's id equals it.
	 */
	private boolean isMergeParentConfig(HashMap<String, String> parentConfig,
			HashMap<String, String> config) {
	    if (parentConfig != null){
	        if (parentConfig.containsKey(AttrData.ID) 
	        		&& parentConfig.get(AttrData.ID).equals(config.get(AttrData.ID))){
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * The close tag of the first complete component decides the page type; a vuif tag, or no
	 * complete tag at all, gives vuif.
	 */
	private String getTagType(String inLines,
			HashMap<String, List<Object>> templates) {
		String tag = "";
	    Positions pos;
	    int startPos = 0;
		while ((pos = extractTagged(inLines, IHMIVUIF_START, IHMIVUIF_END, startPos)) != null) {
			startPos = pos.afterIndex;
			if (pos.closeTagIndex != -1) {
				ParsResult parsResult = getTaggedTexts(inLines, pos);
				tag = parsResult.closeTag;
				break;
			} else {
				htmlError("Unable find close tag");
			}
		}
		if (tag.indexOf(TAG_IHMI) != -1) {
			return TAG_IHMI;
		}
		return TAG_VUIF;
	}

	/**
	 * Each $(key) in a text segment is replaced by the config value, all occurrences at once.
	 * Example: "<b id=\"$(id)\">$(body)</b>" with id=a and body=x gives "<b id=\"a\">x</b>". An if
	 * block is filled recursively and emitted only when the config contains its name, even with an
	 * empty value; other controls emit nothing.
	 */
	private String fillTemplate(HashMap<String, String> config,
			List<Object> typeDatas) {
		String outLines = "";
		for (int i = 0; i < typeDatas.size(); i++) {
			if (!typeDatas.get(i).getClass().isArray()) {
				// plain text: substitute $(name) placeholders
				String text = typeDatas.get(i).toString();
		        Matcher match = Pattern.compile("\\$\\(([^)]+)\\)").matcher(text);
		        while (match.find()) {
		            String key = match.group(1);
		            if (config.containsKey(key)) {
		                text = text.replace(match.group(), config.get(key));
		            }
		            else {
		                htmlError("Property '" + key + "' is not specified");
		                text = text.replace(match.group(), key);
		            }
		        }
		        outLines += text;
			}
			else {
				// control block: {control, name, nested data}
				Object[] head = (Object[]) typeDatas.get(i);
				String control = (String) head[0];
				String name = (String) head[1];
				if (control.equals(ControlType.IF)) {
					if (config.containsKey(name)) {
						@SuppressWarnings("unchecked")
						List<Object> data = (List<Object>) head[2];
						outLines += this.fillTemplate(config, data);
					}
				}
			}
		}
		return outLines;
	}

	/**
	 * Fills the map only when the whole tag is <ihmi or <vuif followed by name="value" pairs; any
	 * other form, such as single quotes or bare attributes, gives an empty map and so a missing
	 * type error. A repeated name keeps its last value.
	 */
	private HashMap<String, String> parseConfig(String tag) {
		HashMap<String, String> config = new HashMap<String, String>();
		Matcher match = Pattern.compile("^<(?:ihmi|vuif)((?:\\s+\\w+=\"[^\"]*\")*)\\s*>$").matcher(tag);
		if (match.find()) {
			String data = match.group();
			match = Pattern.compile("\\s+(\\w+)=\"([^\"]*)\"*").matcher(data);
			while(match.find()) {
				config.put(match.group(1), match.group(2));
			}
			return config;
		}
		return config;
	}

	/**
	 * Only <% template name %> blocks are accepted at top level; each block's content, from after
	 * its open tag to the character before <% end %>, goes to parseTemplate. currFile and currLine
	 * are set so template errors name the .vut file.
	 */
	private HashMap<String, List<Object>> parseTemplates(String vutFilePath) throws Exception {
		HashMap<String, List<Object>> templates = new HashMap<String, List<Object>>();
		this.currFile = new File(vutFilePath);
		currLine = 0;
		String lines = getLines(this.currFile);
		// drop // line comments; the // of a URL such as http://host or file:///path stays
		lines = lines.replaceAll("[ \t]*(?<![:/])//[^\n]*\n", "\n");
		int startPos = 0;
		ParsResult rtn;
		while ((rtn = extractSpecialTag(lines, VUTTAG_START, VUTTAG_END, startPos)) != null) {
			startPos = rtn.pos.afterIndex;
			if (!rtn.control.equals(ControlType.TEMPLATE)) {
				templateError("Invalid keyword " + rtn.control);
			} else {
				templates.put(rtn.name, parseTemplate(lines, rtn.pos.contentIndex, rtn.pos.closeTagIndex - 1));
			}
		}
		return templates;
	}

	private void templateError(String errMessage) {
		syntaxError(this.currFile.getName(), currLine, errMessage);
	}

	/**
	 * Parses startPos to endPos inclusive into String segments and if blocks. Text before each if
	 * block loses its leading whitespace and the final tail its trailing whitespace; empty
	 * segments are dropped. Each if block's content is parsed recursively, so ifs can nest.
	 */
	private List<Object> parseTemplate(String lines, int startPos, int endPos) {
		List<Object> rtnData = new ArrayList<Object>();
		ParsResult parsResult;
		while ((parsResult = extractSpecialTag(lines, VUTTAG_START, VUTTAG_END, startPos, endPos)) != null) {
			startPos = parsResult.pos.afterIndex;
			if (!parsResult.control.equals(ControlType.IF)) {
				templateError("Invalid keyword " + parsResult.control);
			} else {
				parsResult.before = parsResult.before.replaceAll("^\\s+", "");
				if (parsResult.before.length() > 0) {
					rtnData.add(parsResult.before);
				}
				List<Object> data = parseTemplate(lines, parsResult.pos.contentIndex, parsResult.pos.closeTagIndex - 1);
				Object[] head = {parsResult.control, parsResult.name, data};
				rtnData.add(head);
			}
		}
		// endPos is inclusive here, hence the +1.
		String after = lines.substring(startPos, endPos + 1);
		after = after.replaceAll("\\s+$", "");
		if (after.length() > 0) {
			rtnData.add(after);
		}
		return rtnData;
	}

	private ParsResult extractSpecialTag(String lines, String tagStart,
			String tagEnd, int startPos) {
		return extractSpecialTag(lines, tagStart, tagEnd, startPos, lines.length());
	}
	/**
	 * Returns null when no tag is left, when the tag is unclosed, or when the open tag is not two
	 * words such as "<% if name %>"; null ends the caller's loop, so nothing after a malformed tag
	 * in that range is parsed. currLine is set to the open tag's line first.
	 */
	private ParsResult extractSpecialTag(String lines, String tagStart,
			String tagEnd, int startPos, int endPos) {
		Positions pos = extractTagged(lines, tagStart, tagEnd, startPos, endPos);
        if (pos != null) {
			currLine = lineNumAtPos(lines, pos.openTagIndex);
			if (pos.closeTagIndex == -1) {
				templateError("Unable find close tag");
			} else {
				ParsResult result = getTaggedTexts(lines, pos);
				Pattern ptn = Pattern.compile("<%\\s*(\\w+)\\s+(\\w+)\\s*%>");
				Matcher match = ptn.matcher(result.openTag);
				if (match.find()) {
					result.control = match.group(1);
					result.name = match.group(2);
					result.pos = pos;
					return result;
				} else {
					templateError("Invalid tag '" + result.openTag + "'");
				}
			}
		}
		return null;
	}

	/**
	 * The bytes are decoded with the platform default charset. br becomes CRLF when CRLF pairs
	 * outnumber lone LFs: 3 CRLF and 1 lone LF give cntLf 4 - 3 = 1, so CRLF wins.
	 */
	private String getLines(File file) throws Exception {
		String lines = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())));
        // use CRLF for generated lines if the file mostly uses it
        int cntCrLf = 0;
        int pos = lines.indexOf("\r\n", 0);
        while (pos != -1) {
            pos = lines.indexOf("\r\n", pos + 1);
            ++cntCrLf;
        }
        int cntLf = 0;
        pos = lines.indexOf("\n", 0);
        while (pos != -1) {
            pos = lines.indexOf("\n", pos + 1);
            ++cntLf;
        }
        cntLf -= cntCrLf;
        this.br = cntCrLf > cntLf ? "\r\n" : "\n";
		return lines;
	}

	private int lineNumAtPos(String lines, int pos) {
        String localLines = lines.substring(0, pos);
        int lineNum = 0;
        for (char c : localLines.toCharArray()) {
            if (c == '\n') {
            	lineNum++;
            }
        }
		return lineNum + 1;
	}

	/**
	 * Splits the text into before, open tag, content, close tag and after; before starts at
	 * beforeIndex, the search start. Needs closeTagIndex != -1, which every caller checks first.
	 */
	private ParsResult getTaggedTexts(String lines, Positions pos) {
		ParsResult result = new ParsResult();
		result.before = lines.substring(pos.beforeIndex, pos.openTagIndex);
		result.openTag = lines.substring(pos.openTagIndex, pos.contentIndex);
		result.content = lines.substring(pos.contentIndex, pos.closeTagIndex);
		result.closeTag = lines.substring(pos.closeTagIndex, pos.afterIndex);
		result.after = lines.substring(pos.afterIndex);
		return result;
	}
	
	private Positions extractTagged(String lines,
			String tagStart, String tagEnd, int startPos) {
		return extractTagged(lines, tagStart, tagEnd, startPos, lines.length());
	}
	   
	// Finds the next start tag and its matching end tag, skipping nested pairs.
	private Positions extractTagged(String lines,
			String tagStart, String tagEnd, int startPos, int endPos) {
		Positions positions = new Positions();
		positions.beforeIndex = startPos;
		Pattern ptn = Pattern.compile(tagStart);
		Matcher match = ptn.matcher(lines);
		match.region(startPos, endPos);
		if (!match.find()) {
			return null;
		}
		// An open tag reaching past endPos counts as not found.
		positions.openTagIndex = match.start();
		if (match.end() > endPos) {
			return null;
		}
		positions.contentIndex = match.end();
		int currentPos = match.end();
		// Start and end tags are scanned together; a start tag found first is resolved by a
		// recursive call and skipped with its end tag, so the first remaining end tag closes this
		// pair. Example: in "x<ihmi a><ihmi b></ihmi></ihmi>" the inner pair is skipped and the
		// second </ihmi> closes.
		ptn = Pattern.compile(tagStart + "|" + tagEnd);
		match = ptn.matcher(lines);
		match.region(currentPos, endPos);
		while (currentPos < endPos) {
			if (!match.find()) {
				currentPos += 1;
				continue;
			}
			// End tags are told from start tags by the matched text, since "<% end %>" also fits
			// the .vut start pattern.
			if (match.group().matches(tagEnd)) {
				if (match.end() > endPos) {
					currentPos = match.end();
					continue;
				}
				positions.closeTagIndex = match.start();
				positions.afterIndex = match.end();
			} else {
				Positions subPos = extractTagged(lines, tagStart, tagEnd,
						match.start(), endPos);
				// A nested open tag without a close stops the scan, leaving this pair unclosed as
				// well.
				if (subPos.closeTagIndex != -1) {
					currentPos = subPos.afterIndex;
					match.region(currentPos, endPos);
					continue;
				}
			}
			break;
		}
		// With no close tag, afterIndex moves to the end of the string, so callers continuing from
		// it find nothing more and stop.
		if (positions.afterIndex == -1) {
			positions.afterIndex = lines.length();
		}
		return positions;
	}
	
	private void syntaxError(String fileName, int line, String message) {
		numErrors++;
		err.println("'" + fileName + "' line " + line + ": error: " + message);
	}

	/**
	 * Indices into the searched string: search start, open tag, content, close tag, and the
	 * position after the close tag; -1 means not found.
	 */
	private class Positions {
		public int openTagIndex = -1;
		public int closeTagIndex = -1;
		public int contentIndex = -1;
		public int beforeIndex = -1;
		public int afterIndex = -1;
	}
	
	/**
	 * control, name and pos are set only by extractSpecialTag.
	 */
	private class ParsResult {
		public String before;
		public String after;
		public String control;
		public String name;
		public String content;
		public String openTag;
		public String closeTag;
		public Positions pos;
	}

}
