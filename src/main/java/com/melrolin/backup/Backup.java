/*
 * Exports the channel table as an OPML 2.0 document, plain or gzip-compressed, and imports OPML
 * back into it through the content resolver. Each channel becomes one outline element: its xmlUrl
 * holds the feed link, and namespaced attributes carry the auto-download, cache-limit and notify
 * settings. Import looks those attributes up in the same namespace, so both sides must agree on
 * it. createFileForBackupManagerAndNotify writes a compressed export while holding a lock shared
 * with TheBackupAgent, then tells the system backup service that data changed.
 */
package com.melrolin.backup;

import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.blacklist.FeedsBlacklistManager;
import com.melrolin.database.DB;
import com.melrolin.parser.ParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Backup {
	/**
	 * Namespace URI used both when writing the settings attributes and when looking them up on
	 * import; if it changes, files written with the old value lose those settings on import.
	 */
	private final String melrolin_namespace = "melrolin";
	private Context mContext;

	public Backup(Context context) {
		mContext = context.getApplicationContext();
	}

	public void createFileForBackupManagerAndNotify() {
		// Held during the write, so other code that synchronizes on the same lock never sees a
		// half-written file.
		synchronized (TheBackupAgent.sLOCK) {
			File file = new File(mContext.getFilesDir(), App.BACKUPMANAGER_FILENAME);
			if (!toOPMLFile(file, true))
				return;
		}

		// Called after the lock is released, once the file is complete; a failed write tells nothing.
		BackupManager backupMgr = new BackupManager(mContext);
		backupMgr.dataChanged();
	}

	public int importOPMLFile(File file, boolean compressed) throws Exception {
		InputStream istream = new FileInputStream(file);
		// Must match how the file was written: a gzip export read with compressed set to false
		// fails to parse.
		if (compressed)
			istream = new GZIPInputStream(istream);

		return importOPMLFile(istream);
	}

	public int importOPMLFile(InputStream file) throws Exception {
		final List<ContentValues> subList = new ArrayList<>();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed so that localName is filled in and attributes can be
		// looked up by namespace URI and local name below.
		spf.setNamespaceAware(true);
		// Do not resolve external entities from imported files
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		SAXParser sp = spf.newSAXParser();

		sp.parse(file, new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName,
									 Attributes attributes) throws SAXException {
				super.startElement(uri, localName, qName, attributes);

				// Runs for every element, so outlines nested inside other outlines are imported
				// too; the name check ignores case.
				if ("outline".equalsIgnoreCase(localName)) {
					// getIndex returns -1 for a missing attribute, and getValue(-1) returns null,
					// so absent settings are stored as null values.
					String feedlink_value = attributes.getValue(attributes
							.getIndex("", "xmlUrl"));

					String autodownload_value = attributes.getValue(attributes
							.getIndex(melrolin_namespace,
									"autodownload"));
					String cachelimit_value = attributes.getValue(attributes
							.getIndex(melrolin_namespace,
									"cachelimit"));
					String notify_value = attributes.getValue(attributes
							.getIndex(melrolin_namespace, "notify"));

					String parsedUrl = null;
					// A link that validateLink rejects leaves parsedUrl null and the outline is
					// skipped; the same happens when the blacklist refuses the link.
					try {
						parsedUrl = ParserFactory.validateLink(feedlink_value).toString();
					} catch (IllegalArgumentException e) {

					}
					if (!TextUtils.isEmpty(parsedUrl)
							&& FeedsBlacklistManager.canImportFeed(parsedUrl)) {
						ContentValues cv = new ContentValues();
						cv.put("ch_feedlink", parsedUrl);
						// The title is a placeholder until the feed is refreshed, since exports do
						// not write titles.
						cv.put("ch_title",
								mContext.getString(R.string.need_refresh));
						cv.put("ch_autod", autodownload_value);
						cv.put("ch_climit", cachelimit_value);
						cv.put("ch_notif", notify_value);
						subList.add(cv);
					}
				}
			}
		});

		// All rows go in a single bulkInsert after parsing finishes, so a parse exception thrown
		// midway inserts nothing.
		ContentValues[] cvs = subList.toArray(new ContentValues[0]);
		int insertCount = 0;
		subList.clear();
		insertCount = mContext.getContentResolver().bulkInsert(
				DB.Channel.CONTENT_URI, cvs);

		return insertCount;
	}

	@WorkerThread
	public boolean toOPMLFile(File out, boolean zipped) {

		OutputStream file;
		try {
			// An existing file is overwritten. If opening fails, false is returned.
			file = new FileOutputStream(out);
			if (zipped) {
				file = new GZIPOutputStream(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return toOPMLFile(file);
	}

	@WorkerThread
	public boolean toOPMLFile(@NonNull Uri file) {

		OutputStream ostream;
		try {
			// openOutputStream can return null; the writer constructor in the private overload
			// then throws, and that exception is caught and gives false.
			ostream = mContext.getContentResolver().openOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return toOPMLFile(ostream);
	}

	private boolean toOPMLFile(OutputStream ostream) {
		Cursor cursor = null;
		XmlSerializer _xml;
		Writer _writer;

		_xml = Xml.newSerializer();

		try {
			_writer = new OutputStreamWriter(ostream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			_xml.setOutput(_writer);
			_xml.startDocument("UTF-8", true);
			// The namespace must stay equal to melrolin_namespace, which the import uses to find
			// these attributes. They are written as pk:autodownload and so on.
			_xml.setPrefix("pk", "melrolin");
			_xml.startTag("", "opml");
			_xml.attribute("", "version", "2.0");

			_xml.startTag("", "head");
			_xml.startTag("", "dateCreated");
			_xml.text(String.format("%tc", Calendar.getInstance()));
			_xml.endTag("", "dateCreated");
			_xml.endTag("", "head");

			_xml.startTag("", "body");

			ContentResolver resolver = mContext.getContentResolver();
			String[] columns = new String[]{
					"ch_feedlink", "ch_title",
					"ch_autod", "ch_climit",
					"ch_notif"};
			// A null cursor skips the loop and still yields a well-formed document with an empty
			// body.
			cursor = resolver.query(DB.Channel.CONTENT_URI, columns,
					null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				_xml.startTag("", "outline");
				_xml.attribute("",
						"xmlUrl",
						cursor.getString(cursor
								.getColumnIndex("ch_feedlink")));

				// Integer columns are written as decimal text; for example, a ch_climit of 50
				// becomes pk:cachelimit="50", and import stores that string back.
				_xml.attribute(melrolin_namespace, "autodownload",
						""
								+ cursor.getInt(cursor
								.getColumnIndex("ch_autod")));
				_xml.attribute(melrolin_namespace, "cachelimit",
						""
								+ cursor.getInt(cursor
								.getColumnIndex("ch_climit")));
				_xml.attribute(melrolin_namespace, "notify",
						""
								+ cursor.getInt(cursor
								.getColumnIndex("ch_notif")));
				_xml.endTag("", "outline");

			}
			_xml.endTag("", "body");
			_xml.endTag("", "opml");
			_xml.endDocument();
			// Pushes the serializer's buffered output into the writer before the writer is closed.
			_xml.flush();

		} catch (IOException e) {
			e.printStackTrace();
			return false;

		} finally {
			// If close throws, the return in this block overrides the true below, so a complete
			// write can still report false.
			if (cursor != null)
				cursor.close();
			try {
				// Closing the writer also closes the wrapped stream. A GZIP stream writes its
				// trailer only on close, so skipping this would leave a truncated archive. A failed
				// close gives false.
				_writer.close();
			} catch (IOException e1) {
				return false;
			}
		}
		return true;
	}

}
