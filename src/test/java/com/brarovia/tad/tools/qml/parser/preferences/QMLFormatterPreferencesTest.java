/*
 * Tests QMLFormatterPreferences through the preference node it reads: tests store policy and width
 * values and read back the indent string and length, or run PreferenceInitializer and compare the
 * default-scope node with getDefaultValue for each key. The node is cleared before and after each
 * test, so stored values never pass between tests.
 */
package com.brarovia.tad.tools.qml.parser.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarovia.tad.tools.qml.parser.internal.PreferenceInitializer;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job "formatter preferences": the indent unit follows the stored policy and width, and the
 * initializer stores every default without replacing the user's values.
 */
public class QMLFormatterPreferencesTest {

	private final IEclipsePreferences node = QMLFormatterPreferences.getPreferences();

	@AfterEach
	public void clear() throws Exception {
		node.clear();
	}

	@Test
	public void indentFollowsPolicyAndWidth() throws Exception {
		node.clear();
		// With nothing stored, the indent is four spaces.
		assertEquals("    ", QMLFormatterPreferences.getIndentString());
		assertEquals(4, QMLFormatterPreferences.getIndentLength());

		node.put(QMLFormatterPreferences.PREF_FORMATTER_INDENT_POLICY, QMLFormatterPreferences.PREF_FORMATTER_INDENT_TABS);
		assertEquals("\t", QMLFormatterPreferences.getIndentString());
		// Under the tab policy the indent length is the tab length, not an indent width.
		assertEquals(QMLFormatterPreferences.getTabLength(), QMLFormatterPreferences.getIndentLength());

		node.put(QMLFormatterPreferences.PREF_FORMATTER_INDENT_POLICY, QMLFormatterPreferences.PREF_FORMATTER_INDENT_SPACES);
		node.put(QMLFormatterPreferences.PREF_FORMATTER_INDENT_WIDTH, "2");
		assertEquals("  ", QMLFormatterPreferences.getIndentString());
		assertEquals(2, QMLFormatterPreferences.getIndentLength());
	}

	@Test
	public void initializerStoresEveryDefaultAndKeepsUserValues() throws Exception {
		node.clear();
		node.put(QMLFormatterPreferences.PREF_FORMATTER_INDENT_WIDTH, "2");
		new PreferenceInitializer().initializeDefaultPreferences();
		final IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(node.name());
		for (String key : QMLFormatterPreferences.getAllKeys()) {
			assertEquals(QMLFormatterPreferences.getDefaultValue(key), defaults.get(key, null), key);
		}
		// The default-scope node must hold exactly two keys after initializing.
		assertEquals(2, defaults.keys().length);
		// The width of 2 stored before initializing still gives two spaces, so the defaults did
		// not replace it.
		assertEquals("  ", QMLFormatterPreferences.getIndentString());
	}
}
