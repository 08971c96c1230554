package com.tm.tracing;

import android.graphics.drawable.Drawable;

/**
 * This class represents the owner of a trace, identified by its name
 * and optionally an icon and a label.
 * The only setter for the values of this class is the constructor.
 * 
 */
public class TraceOwner
{


	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
    private final String name;
    /**
     * No getter exposes the icon.
     */
    private final Drawable icon;
    /**
     * The label is null when the one-argument constructor is used, and getOwnerLabel in
     * AppTrafficEntry then returns null.
     */
    private final String label;


    /* ------------------------------------------------------------------------
     * creation
     */

    public TraceOwner(String packageName)
    {
        this(packageName, null, null);
    }


    public TraceOwner(String packageName, Drawable appIcon, String appLabel)
    {
        this.name = packageName;
        this.icon = appIcon;
        this.label = appLabel;
    }

    
    /* ------------------------------------------------------------------------
     * processing 
     */

    public String getName()
    {
        return this.name;
    }


    public String getLabel()
    {
        return this.label;
    }

}
