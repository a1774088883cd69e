package com.brarovia.tad.tools.qml.parser.internal;

import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Default settings for the QML formatter preferences
 *
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	/**
	 * Puts a default value for each key from getAllKeys() into the plug-in's default scope, so values
	 * the user stored in the instance scope stay.
	 */
	public void initializeDefaultPreferences() {
		IEclipsePreferences node = DefaultScope.INSTANCE.getNode(QMLFormatterPreferences.getPreferences().name());
		for (String key : QMLFormatterPreferences.getAllKeys()) {
			node.put(key, QMLFormatterPreferences.getDefaultValue(key));
		}
	}
}
