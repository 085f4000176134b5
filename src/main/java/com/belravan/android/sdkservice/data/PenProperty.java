package com.belravan.android.sdkservice.data;

/**
 * Pen properties with their codes, names and descriptions.
 */
public enum PenProperty {

	/**
	 * Each name here is "pp" followed by the four hex digits of its code. fromName matches on that
	 * string, not on the constant identifier.
	 */
	PEN_ID(0x0000,  "pp0000", "Pen ID"),
	PIN_CODE(0x2203, "pp2203", "Pin Code"),
	PLATFORM_VERSION(0x8007,  "pp8007", "Platform Version"),
	EDITION_BIT(0x8009, "pp8009", "Edition Identifier"),
	PEN_NAME(0x8011, "pp8011", "Pen Name"),
	
	// Pen Activation Properties
    PEN_ACTIVATION_STATE(0x2030, "pp2030", "Pen Activation State"),
	PEN_ACTIVATION_TOKEN(0x2031, "pp2031", "Pen Activation Token");
 
	private final int code; 
	/**
	 * This field is separate from Enum.name(). getName returns this string, not the constant
	 * identifier.
	 */
	private final String name;
	private final String description;

	
	PenProperty(final int code, final String name, final String description)
	{
		this.code = code;
		this.name = name;
		this.description = description;
	}
	
	
	/**
	 * Looks up the pen property with the given property name.
	 * @param name Pen property name
	 * @return pen property object, or null if none matches
	 */
	public static PenProperty fromName(final String name)
	{
		// Null or empty input returns null without scanning. Otherwise the match is exact and
		// case-sensitive.
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (PenProperty property : PenProperty.values()) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}
	
	
	/**
	 * @return pen property code
	 */
	public int getCode()
	{
		return this.code;
	}
	
	
	/**
	 * @return pen property data description
	 */
    public String getDescription()
    {
    	return this.description;
    }


	/**
	 * @return pen property data name
	 */
	public String getName()
	{
		return this.name;
	}
		
}
