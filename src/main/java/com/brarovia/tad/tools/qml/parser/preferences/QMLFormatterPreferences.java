package com.brarovia.tad.tools.qml.parser.preferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Preferences for the QML Formatter.
 */
public class QMLFormatterPreferences {
	private static final String QML_PARSER_PLUGIN_ID = "com.brarovia.tad.tools.qml.parser";
	
	// Indentation Policy
	public static final String PREF_FORMATTER_INDENT_POLICY = QML_PARSER_PLUGIN_ID + ".formatter.indent.policy";
	//   : Tabs
	public static final String PREF_FORMATTER_INDENT_TABS  = QML_PARSER_PLUGIN_ID + ".formatter.indent.tabs";
	public static final String PREF_FORMATTER_INDENT_SPACES = QML_PARSER_PLUGIN_ID + ".formatter.indent.spaces";
	// Indentation Width
	public static final String PREF_FORMATTER_INDENT_WIDTH = QML_PARSER_PLUGIN_ID + ".formatter.indent.width";
	
	// Map to keep the Preference Defaults
	private static Map<String, String> DEFAULT_VALUE_MAP = new HashMap<String, String>();
	static {
		// The policy's value is itself a key constant, compared by string equality in
		// getIndentString and getIndentLength.
		DEFAULT_VALUE_MAP.put(PREF_FORMATTER_INDENT_POLICY, PREF_FORMATTER_INDENT_SPACES);
		DEFAULT_VALUE_MAP.put(PREF_FORMATTER_INDENT_WIDTH, "4");
	}
	
	private static IEclipsePreferences PREFERENCES = InstanceScope.INSTANCE.getNode(QML_PARSER_PLUGIN_ID);
	
	/**
	 * Get the String representation of the preference
	 * @param key - key of the preference
	 */
	public static String getPreferenceString(String key) {
		// A stored instance-scope value wins over the default; a key with neither returns null.
		String value = PREFERENCES.get(key, null);
		if (value == null) {
			value = getDefaultValue(key);
		}
		return value;
	}
	
	/**
	 * Get the integer representation of the preference
	 */
	public static int getPreferenceInt(String key) {
		// A value that is not a decimal integer, or null, throws NumberFormatException.
		return Integer.valueOf(getPreferenceString(key));
	}
	
	/**
	 * Get the default value of the specified preference key
	 */
	public static String getDefaultValue(String key) {
		return DEFAULT_VALUE_MAP.get(key);
	}
	
	/**
	 * Get all the keys
	 */
	public static Collection<String> getAllKeys() {
		// Only keys with a default are listed; the tabs and spaces keys are not.
		return Collections.unmodifiableCollection(DEFAULT_VALUE_MAP.keySet());
	}
	
	public static IEclipsePreferences getPreferences() {
		return PREFERENCES;
	}
	
	/**
	 * Parses the indent policy and width to return the indentation String
	 */
	public static String getIndentString() {
		String indentPolicyPref = getPreferenceString(PREF_FORMATTER_INDENT_POLICY);
		String result = null;
		// Any policy value other than the spaces key, including the tabs key, selects a single
		// tab.
		if(indentPolicyPref.equals(PREF_FORMATTER_INDENT_SPACES)) {
			int indentWidth = getPreferenceInt(PREF_FORMATTER_INDENT_WIDTH);
			// A new char array is zero-filled, so replacing '\0' yields indentWidth spaces; a
			// width of 4 gives "    ".
			result = new String(new char[indentWidth]).replace('\0', ' ');
		} else {
			result = "\t";
		}
		return result;
	}
	
	/**
	 * Parses the indent policy and width to return the indentation length
	 */
	public static int getIndentLength() {
		String indentPolicyPref = getPreferenceString(PREF_FORMATTER_INDENT_POLICY);
		int result = 0;
		if(indentPolicyPref.equals(PREF_FORMATTER_INDENT_SPACES)) {
			result = getPreferenceInt(PREF_FORMATTER_INDENT_WIDTH);
		} else {
			result = getTabLength();
		}
		return result;
	}
	
	// @@@ TODO : Modify this to return the actual preference. 
	// As of now the user does not have the option to change this
	public static int getTabLength () {
		return 4;
	}
}
