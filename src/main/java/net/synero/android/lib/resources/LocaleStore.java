/*
 * Persists the chosen language as a single UTF string holding its language code, not its index, so
 * the saved choice is matched again by code when it is loaded.
 */
package net.synero.android.lib.resources;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.synero.android.lib.resources.persistence.SaveGame;

public final class LocaleStore extends SaveGame
{
	final LanguageManager owner;

	public LocaleStore(final LanguageManager mgr, final Context context, final String nameSuffix)
	{
		super(context, nameSuffix);
		owner = mgr;
	}

	@Override
	protected final void readFrom(DataInputStream is)
	{
		try
		{
			// A code that is no longer supported leaves currentIndex and currentLocale unchanged,
			// so the caller falls back to detection.
			int langIndex = LanguageManager.findSupportedLocale(is.readUTF());
			if (langIndex != -1)
			{
				LanguageManager.currentIndex = langIndex;
				LanguageManager.currentLocale = LanguageManager.supportedLocales[LanguageManager.currentIndex];
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected final void writeTo(DataOutputStream os)
	{
		try
		{
			// Needs currentLocale to be set, which setLanguage does before it saves.
			os.writeUTF(LanguageManager.currentLocale.getLanguage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
