// Stand-in for androidx.core.content.FileProvider: a ContentProvider giving content:// Uris for
// files under the roots named in the <paths> XML of its meta-data
// "android.support.FILE_PROVIDER_PATHS", and serving those files.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final Map<String, Map<String, File>> rootsByAuthority = new HashMap<String, Map<String, File>>();

	private String authority;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Unlike FileProvider, which throws SecurityException here when the provider is exported
		// or does not grant URI permissions, this stub accepts any provider declaration.
		super.attachInfo(context, info);
		authority = info.authority.split(";")[0];
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		Map.Entry<String, File> best = null;
		for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
			String rootPath = root.getValue().getPath();
			if ((path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/"))
					&& (best == null || rootPath.length() > best.getValue().getPath().length()))
				best = root;
		}
		if (best == null)
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		String rest = path.substring(Math.min(path.length(), best.getValue().getPath().length()));
		if (rest.startsWith("/"))
			rest = rest.substring(1);
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(rest, "/")).build();
	}

	/** Root name to canonical folder, read once per authority from the provider's paths XML. */
	private static synchronized Map<String, File> roots(Context context, String authority) {
		Map<String, File> roots = rootsByAuthority.get(authority);
		if (roots != null)
			return roots;
		roots = new HashMap<String, File>();
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null)
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		XmlResourceParser in = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
		if (in == null)
			throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
		try {
			for (int type; (type = in.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (type != XmlPullParser.START_TAG)
					continue;
				String tag = in.getName();
				File base = null;
				// Tags other than these six are skipped here, external-media-path among them,
				// while FileProvider maps that tag to the app's first external media folder.
				if ("root-path".equals(tag))
					base = new File("/");
				else if ("files-path".equals(tag))
					base = context.getFilesDir();
				else if ("cache-path".equals(tag))
					base = context.getCacheDir();
				else if ("external-path".equals(tag))
					base = Environment.getExternalStorageDirectory();
				else if ("external-files-path".equals(tag))
					base = context.getExternalFilesDir(null);
				else if ("external-cache-path".equals(tag))
					base = context.getExternalCacheDir();
				if (base != null) {
					String p = in.getAttributeValue(null, "path");
					roots.put(in.getAttributeValue(null, "name"), new File(base, p == null ? "" : p).getCanonicalFile());
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
		} finally {
			in.close();
		}
		rootsByAuthority.put(authority, roots);
		return roots;
	}

	private File getFileForUri(Uri uri) throws FileNotFoundException {
		String path = uri.getEncodedPath();
		int split = path.indexOf('/', 1);
		String name = Uri.decode(path.substring(1, split < 0 ? path.length() : split));
		File root = roots(getContext(), authority).get(name);
		if (root == null || split < 0)
			throw new IllegalArgumentException("Unable to find configured root for " + uri);
		try {
			File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath()))
				throw new SecurityException("Resolved path jumped beyond configured root");
			return file;
		} catch (IOException e) {
			// FileProvider throws IllegalArgumentException on this failure. Here it is
			// FileNotFoundException, which query turns into a null cursor and delete turns into 0.
			throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFileForUri(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		// Columns other than the display name and size stay in the cursor with null values,
		// whereas FileProvider drops unknown columns from the cursor it returns.
		for (int i = 0; i < projection.length; i++)
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
				row[i] = file.getName();
			else if (OpenableColumns.SIZE.equals(projection[i]))
				row[i] = file.length();
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		return mime != null ? mime : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			return getFileForUri(uri).delete() ? 1 : 0;
		} catch (FileNotFoundException e) {
			return 0;
		}
	}
}
