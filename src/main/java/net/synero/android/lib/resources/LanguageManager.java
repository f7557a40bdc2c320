/*
 * Chooses and applies the app's display language. The constructor reads language names and codes
 * from string arrays once and turns each code into a supported locale. It then lets LocaleStore
 * restore a saved choice. If there is none, it matches the system locale's language and falls back
 * to index 0. setLanguage is the one place that switches language: it sets the default locale,
 * updates the shared Resources configuration and saves the choice. So the constructor must run
 * first to set resources and store.
 */
package net.synero.android.lib.resources;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

import net.synero.android.R;
import net.synero.android.lib.sys.Application;

public final class LanguageManager
{
	private static Resources resources;
	public static Locale currentLocale;

	public static LocaleStore store;

	/**
	 * -1 means no language has been chosen yet; store.load() may set it from the saved file.
	 */
	public static int currentIndex = -1;
	public static int defaultIndex = 0;
	public static int supportedCount = 0;

	public static Locale spanishLocale = new Locale("es", "ES");
	public static Locale supportedLocales[] = { Locale.ENGLISH, Locale.FRENCH, Locale.ITALIAN, Locale.GERMAN, spanishLocale };
	public static String languageNames[];
	public static String[] languageCodes;

	public LanguageManager()
	{
		resources = Application.context.getResources();
		store = new LocaleStore(this, Application.appContext, "locale");

		if ((languageNames == null) || (languageCodes == null))
		{
			languageNames = resources.getStringArray(R.array.languageLongNames);
			languageCodes = resources.getStringArray(R.array.languageCodes);
			if (languageNames.length != languageCodes.length)
			{
				Log.e("MultiLingual", "Long names and codes in langs.xml must both have the same number of values");
			}
			supportedCount = languageNames.length;
			for (int i = 0; i < supportedCount; i++)
			{
				// Replaces the built-in entries with language-only locales; for example, the code
				// "es" gives a locale with no country.
				supportedLocales[i] = new Locale(languageCodes[i]);
			}
		}

		store.load();

		if (currentIndex == -1)
		{
			currentLocale = resources.getConfiguration().locale;
			// Compares only the language part of the system locale, so a regional variant still
			// matches its base language.
			currentIndex = findSupportedLocale(currentLocale.getLanguage());
			if (currentIndex == -1)
			{
				Log.w("MultiLingual", "autoDetectLanguage() could not detect supported language for default :: "
						+ currentLocale.getDisplayLanguage() + " ISO code ::" + currentLocale.getLanguage());
				setLanguage(0);
			}
			else
			{
				setLanguage(currentIndex);
				Log.d("MultiLingual", "autoDetectLanguage() detected lang :: " + currentLocale.getDisplayLanguage() + " ISO code ::"
						+ currentLocale.getLanguage());
			}
		}
		if (currentIndex == -1)
		{
			Log.w("MultiLingual", "auto/saved language not supported defaulting to English");
			setLanguage(0);
		}
		else
		{			
			setLanguage(currentIndex);
		}

	}

	public static final String getCurrentLanguage()
	{
		return currentLocale.getLanguage();
	}

	public static void setLanguage(int i)
	{
		currentIndex = i;
		// i must be a valid index into supportedLocales, or this throws.
		currentLocale = supportedLocales[currentIndex];
		Locale.setDefault(currentLocale);
		Configuration c = new Configuration();
		c.locale = currentLocale;
		resources.updateConfiguration(c, Application.displayMetrics);
		store.save();
	}

	static int findSupportedLocale(String iso)
	{
		int retval = -1;
		Log.d("MultiLingual", "getSupportedLocale(" + iso + ")");
		for (int i = 0; i < supportedCount; i++)
		{
			// There is no break, so if two entries share a language, the last index wins.
			if (supportedLocales[i].getLanguage().equals(iso))
			{
				retval = i;
			}
		}
		Log.d("MultiLingual", "getSupportedLocale:: returning " + retval);
		return retval;
	}

	public static final String getLocalizedString(int id)
	{
		return resources.getString(id);
	}
}
