package com.eldano.hospice.resources;

import org.eclipse.core.runtime.Plugin;

/**
 * The plug-in that holds the program's data files; its class is the anchor they are read through.
 */
public class ResourcesPlugin extends Plugin {
}
