package sk.sysara.matej.bible.core.localservices;

import android.os.AsyncTask;
import java.util.concurrent.Callable;
import sk.sysara.matej.bible.core.localservices.support.XmlElement;

public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer>
{
	private class ImportCrossReferencesSystem implements Callable<Integer>, XmlElement
	{
		// Scales the processed count to at most 98 % of the whole task.
		private float progress(final long current, final int totalVerses)
		{
			// For example, 50 of 100 verses gives 0.49; zero totalVerses yields NaN or Infinity
			// rather than an exception.
			return current*0.98F/totalVerses;
		}

		// Throws any throwable without having to declare it.
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow$(final Throwable t) throws T
		{
			// The cast is erased at runtime, so checked exceptions pass through unwrapped.
			throw (T)t;
		}
	}
}
