/*
 * Collects the resource classes that a subclass registers under a namespace, each with an optional
 * ready-made instance, and exposes them read-only to code in the same package. A class registered
 * without an instance has no entry in the instance map, so getInstanceForResourceClass returns
 * null for it.
 */
package scanserver.clientapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rest Api class for accessing ScanCentral REST services.
 */
public abstract class RestApi
{
	private final String nameSpace;

	private final Set<Class<?>> resourceClasses = new HashSet<>();
	/**
	 * Holds only classes registered with a non-null instance. Registering a class again with a new
	 * instance replaces the old one, while registering it again with null keeps the old one.
	 */
	private final Map<Class, Object> resourceInstances = new HashMap<>();

	protected RestApi(String nameSpace)
	{
		this.nameSpace = nameSpace;
	}

	protected final void addResourceClass(Class resourceClass)
	{
		addResourceClass( resourceClass, null );
	}

	protected final void addResourceClass(Class resourceClass, Object resourceInstance)
	{
		this.resourceClasses.add( resourceClass );

		if( resourceInstance!=null )
			resourceInstances.put(resourceClass, resourceInstance);
	}

	final Set<Class<?>> getResourceClasses(){
		return Collections.unmodifiableSet(resourceClasses);
	}

	final Object getInstanceForResourceClass(Class resourceClass){
		return resourceInstances.get(resourceClass);
	}

	final String getNameSpace() {
		return nameSpace;
	}

	/** The name of the http header used to verify the payload */
	static final String PAYLOAD_SIG_VERIFICATION_HEADER = "X-PAYLOAD-VERIFY";

}
