/*
 * Plugin activator that records its single running instance for static lookup and keeps a
 * per-class cache of Disposable managers, each created on its first request.
 */
package com.eldano.hospice.admin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.edit.provider.Disposable;
import org.ifmc.qms.exception.ExceptionHandler;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class AdminPlugin extends Plugin {
	private static AdminPlugin plugin;
	private Map<Class, Disposable> adapters;

	public AdminPlugin() {
		plugin = this;
		adapters = new HashMap<Class, Disposable>();

	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static AdminPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * On a cache miss, creates the class through its no-argument constructor. A failed creation,
	 * or a class that is not Disposable, is reported and caches null, so the next call tries
	 * again.
	 */
	public Object getAdapter(Class clazz)
	{
	    Disposable object = adapters.get(clazz);
	    
	    if (object == null)
	    {
	        try
	        {
	            object = (Disposable)clazz.newInstance();
	        }
	        catch (Throwable t)
	        {
	            ExceptionHandler.handleException(t, false);
	        }
	        adapters.put(clazz, object);
	    }
	    
	    return object;
	}

}
