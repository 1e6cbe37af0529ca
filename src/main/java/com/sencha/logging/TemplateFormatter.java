package com.sencha.logging;

/**
 * The formatter for plain output (-plain): the console format with highlighting off,
 * still counting warnings and errors.
 */
public class TemplateFormatter extends SenchaConsoleFormatter {
}
