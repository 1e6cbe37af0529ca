package com.sencha.logging;

/**
 * The formatter for plain output (-plain): the console format, which still counts warnings and
 * errors; Sencha turns SenchaConsoleFormatter.EnableHighlights off along with it.
 */
public class TemplateFormatter extends SenchaConsoleFormatter {
}
