/*
 * A checked exception with the four standard constructors, each passing its message and cause
 * straight to Exception; callers must declare or catch it.
 */
package com.cymetix.android_api;

public class CymetixSecurityException extends Exception {
    
	private static final long serialVersionUID = -4076945800985829906L;
	
	
	public CymetixSecurityException()
    {
        super();
    }

    public CymetixSecurityException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CymetixSecurityException(String message)
    {
        super(message);
    }

    public CymetixSecurityException(Throwable cause)
    {
        super(cause);
    }

}
