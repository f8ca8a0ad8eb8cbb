package com.qualara.work.spssb;

import java.util.Locale;

/**
 * This class contains the helper methods for getting the language option and the syntax locale from the
 * context's locale.
 */
public class LanguageUtil 
{
	/**
	 * Copyright string
	 */
	static final String COPYRIGHT = "Copyright Example Software Inc. 2000, 2009";
	
	/**
	 * conjunction
	 */
	private static final String CONJUNCTION = "_";
    private static final String LANGUAGE_ZH = "zh";
	
	/**
	 * Get the language part of the syntax locale.  This method will return the xx_XX format if the
	 * language is Simplified or Traditional Chinese or the xx format for some other language.
	 * @param locale - the locale
	 * @return - the language part of the locale 
	 */
	public static String getLanguageOption(Locale locale)
	{
        // Only Chinese keeps the country, so zh_CN and zh_TW stay distinct. Any other locale gives
        // just its language, for example "fr" for fr_FR.
        if (LANGUAGE_ZH.equals(locale.getLanguage()))
        {
            return getSyntaxLocale(locale);
        } 
        else
        {
            return locale.getLanguage();  
        }
        
	}
	
	/**
	 * Get the syntax locale of the locale. It will contain both the language and the country part of the locale.
	 * @param locale - the locale
	 * @return - the syntax locale
	 */
	public static String getSyntaxLocale(Locale locale)
	{
		// An empty country still adds the separator, for example Locale("zh") gives "zh_".
		return locale.getLanguage() + CONJUNCTION + locale.getCountry();
	}
}
