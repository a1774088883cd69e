package com.brarovia.tad.tools.qml.parser.internal;

import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Default settings for the QML formatter preferences
 *
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	/**
	 * Puts a default value for each key from getAllKeys() into the preference node, replacing any
	 * value already stored under that key.
	 */
	public void initializeDefaultPreferences() {
		IEclipsePreferences node = QMLFormatterPreferences.getPreferences();
		for (String key : QMLFormatterPreferences.getAllKeys()) {
			node.put(key, QMLFormatterPreferences.getDefaultValue(key));
		}
	}
}
