/*
 * Formats java.util.logging records for an ANSI console: a colored three-letter level tag, then
 * the message styled by level, then the platform line separator. Formatting a WARNING or SEVERE
 * record also bumps the matching counter in SenchaLogManager. The static helpers style arbitrary
 * text through the FormatCodes table, and setting EnableHighlights to false makes them return text
 * unchanged.
 */
package com.sencha.logging;

import com.sencha.util.PlatformUtil;
import com.sencha.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.fusesource.jansi.Ansi.Attribute;
import org.fusesource.jansi.Ansi.Color;

public class SenchaConsoleFormatter extends Formatter {
  
  /**
   * Maps a style name to its opening code and closing code; every closing code is the reset code,
   * so it also ends any outer style.
   */
  public final static Map<String, int[]> FormatCodes = new HashMap<String, int[]>();
  
  public static boolean EnableHighlights = true;
  
  private static final String _newLine = System.getProperty("line.separator");
  
  private static final int DEFAULT = Color.DEFAULT.fg();
  private static final int RESET = Attribute.RESET.value();
      
  static {
      FormatCodes.put("reset", new int[]{RESET, RESET});
      FormatCodes.put("bold", new int[]{Attribute.INTENSITY_BOLD.value(), RESET});
      FormatCodes.put("dim", new int[]{Attribute.INTENSITY_BOLD_OFF.value(), RESET});
      FormatCodes.put("italic", new int[]{Attribute.ITALIC.value(), RESET});
      FormatCodes.put("underline", new int[]{Attribute.UNDERLINE.value(), RESET});
      FormatCodes.put("inverse", new int[]{Attribute.NEGATIVE_ON.value(), RESET});
      FormatCodes.put("strikethrough", new int[]{Attribute.STRIKETHROUGH_ON.value(), RESET});
      FormatCodes.put("default", new int[]{DEFAULT, RESET});

      FormatCodes.put("white", new int[]{Color.WHITE.fg(), RESET});
      FormatCodes.put("gray", new int[]{90, RESET});
      FormatCodes.put("black", new int[]{Color.BLACK.fg(), RESET});
      FormatCodes.put("blue", new int[]{Color.BLUE.fg(), RESET});    
      FormatCodes.put("cyan", new int[]{Color.CYAN.fg(), RESET});
      FormatCodes.put("green", new int[]{Color.GREEN.fg(), RESET});
      FormatCodes.put("magenta", new int[]{Color.MAGENTA.fg(), RESET});
      FormatCodes.put("red", new int[]{Color.RED.fg(), RESET});
      FormatCodes.put("yellow", new int[]{Color.YELLOW.fg(), RESET});
  }
  
  public static String ansiEscape(int value) {
      // The code is zero-padded to two digits, so 1 yields ESC[01m.
      return StringUtil.formatString("\u001B[%02dm", value);
  }
  
  /**
   * When highlights are on, styleName must be a key in FormatCodes.
   */
  public static String applyStyle(String text, String styleName) {
    int[] codes = FormatCodes.get(styleName);
    if (!SenchaConsoleFormatter.EnableHighlights) {
      return text;
    } else {
      return StringUtil.formatString("%s%s%s", ansiEscape(codes[0]), text, ansiEscape(codes[1]));
    }
  }
  
  /**
   * Applies styles in order, each wrapping the previous result, so {"green","bold"} puts the bold
   * codes outermost around the green ones.
   */
  public static String applyStyle(String text, String[] styles) {
    for(String style : styles) {
      text = applyStyle(text, style);
    }
    return text;
  }
  
  
  private static String formatLevel(String name) {
    // Left-aligns in at least three characters: INF gives [INF].
    return StringUtil.formatString("[%-3s]", name);
  }
  
  /**
   * Levels other than the five matched here, such as CONFIG, return the bare text INF with no
   * brackets or styling.
   */
  public static String formatLevelStyle(Level lvl) {
    String lvlName = "INF";
    
    if (lvl.equals(Level.INFO)) {
        return applyStyle(formatLevel(lvlName), new String[]{"green", "bold"});
    } else if (lvl.equals(Level.FINER) || lvl.equals(Level.FINEST)) {
      lvlName = "TRC";
      return applyStyle(formatLevel(lvlName), new String[]{"blue", "dim"});
    } else if (lvl.equals(Level.FINE)) {
      lvlName = "DBG";
      return applyStyle(formatLevel(lvlName), new String[]{"blue", "bold"});
    } else if (lvl.equals(Level.WARNING)) {
      lvlName = "WRN";
      return applyStyle(formatLevel(lvlName), new String[]{"yellow", "bold"});
    } else if (lvl.equals(Level.SEVERE)) {
      lvlName = "ERR";
      return applyStyle(formatLevel(lvlName), new String[]{"red", "bold"});
    }
    
    return lvlName;
  }
  
  public static String formatLevelStyle(LogRecord record) {
    Level lvl = record.getLevel();
    return formatLevelStyle(lvl);
  }
  
  public static String formatMessageStyle(Level lvl, String message) {
    // Only FINEST messages are dimmed, using gray except on Windows, which gets bold black; every
    // other level uses the default color.
    if (lvl.equals(Level.FINEST)) {
       if (PlatformUtil.isWindows()) {
        return applyStyle(message, new String[]{"black", "bold"});
      } else {
        return applyStyle(message, "gray");
      }
    } 
    return applyStyle(message, "default");
  }
  
  public static String formatMessage(Level level, String message) {
    return StringUtil.formatString("%s %s", formatLevelStyle(level), formatMessageStyle(level, message));
  }
  
  private String formatMessageStyle(LogRecord record) {
    Level lvl = record.getLevel();
    // Formatter.formatMessage localizes the message and substitutes its parameters before styling.
    String message = formatMessage(record);
    return formatMessageStyle(lvl, message);
  }
  
  @Override
  public String format(LogRecord record) {
    // Compares by identity, so only the standard WARNING and SEVERE constants are counted.
    if(record.getLevel() == Level.WARNING) {
      SenchaLogManager.addWarning();
    } else if(record.getLevel() == Level.SEVERE) {
      SenchaLogManager.addError();
    }
    
    return StringUtil.formatString("%s %s%s", formatLevelStyle(record), formatMessageStyle(record), _newLine);
  }
  
}
