/*
 * Plugin class for the parser bundle, carrying its bundle identifier.
 */
package com.brarovia.tad.tools.qml.parser;

import org.eclipse.core.runtime.Plugin;

public class QMLParserPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.brarovia.tad.tools.qml.parser"; // NON-NLS-1$
}
