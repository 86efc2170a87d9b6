/*
 * Keeps media bytes encrypted on disk, one file per entry named by a numeric id. An in-memory
 * table maps each query-stripped URI to the chunk holding that file's key, IV and metadata. The
 * table keeps insertion order, which serves as recency: markRecent reinserts a key at the end, fit
 * evicts from the front, and getLeastRecent reports the front. Keys live only in memory, so
 * createInstance wipes the directory first; the table is guarded by locking on it, while file
 * reads and writes run outside the lock.
 */
package com.syvolio.androidplayer.encryptedcache;

import android.net.Uri;
import android.os.StatFs;

import com.syvolio.androidplayer.AndroidConfig;
import com.syvolio.client.logging.Development;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.MetadataOnlyMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

public class EncryptedFileSystem implements IMediaCache<Uri, byte[], IMedia> {
	
	private static final String TAG = "EFS";
	
	private final File dir;
	/**
	 * Ids start at 1 and only grow, so a new file never reuses the name of a live one within this
	 * instance.
	 */
	private AtomicInteger lastId = new AtomicInteger(0);
	private final Map<String, Chunk> table = new LinkedHashMap<String, Chunk>();
	
	private EncryptedFileSystem(File dir) {
		if (!dir.isDirectory()||!dir.canWrite()||!dir.canRead()||!dir.canExecute()) {
			throw new IllegalArgumentException("Invalid directory: "+dir);
		}
		this.dir = dir;
	}
	
	public static EncryptedFileSystem createInstance(File dir) throws FileSystemException {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				// A directory left from an earlier run is removed with its contents, since its
				// files have no table entries or keys here.
				deleteDir(dir);
			} else {
				if (!dir.delete()) {
					throw new FileSystemException("Can't delete file blocking directory creation: "+dir);
				}
			}
		}
		if (!dir.mkdir()) {
			throw new FileSystemException("Failed to create directory: "+dir);
		}
		Development.trace(TAG, String.format("Created dir: %s", dir));
		return new EncryptedFileSystem(dir);
	}
	
	@Override
	public byte[] getContent(Uri uri) {
		String key = key(uri);
		Chunk chunk;
		synchronized (table) {
			chunk = table.get(key);
		}
		if (chunk!=null) {
			Development.trace(TAG, String.format("Got media data source: %s", key));
			File file = new File(dir, Integer.toString(chunk.id));
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					// The file length sets the buffer size; the loop repeats because one read may
					// return fewer bytes than asked.
					int read, count = 0, length = (int)file.length();
					byte[] bytes = new byte[length];
					do {
						read = fis.read(bytes, count, length - count);
						count += read;
					} while (count<length);
					return Encryption.decrypt(chunk.key, chunk.iv, bytes);
				} finally {
					// close failures are ignored
					try {
						fis.close();
					} catch (IOException e) {}
				}
			} catch (EncryptionException e) {
				// A failed read or decrypt evicts the entry and deletes its file, so later lookups
				// miss and the data source falls back.
				dump(key, true);
				Development.error(TAG, String.format("Error decrypting media data source: %s", key), e);
				return null;
			} catch (IOException e) {
				dump(key, true);
				Development.error(TAG, String.format("Error reading media data source: %s", key), e);
				return null;
			}
		} else {
			Development.trace(TAG, String.format("Did not get media data source: %s", key));
			return null;
		}
	}
	
	@Override
	public boolean hasContent(Uri uri) {
		String key = key(uri);
		boolean contains;
		synchronized (table) {
			contains = table.containsKey(key);
		}
		if (contains) {
			Development.trace(TAG, String.format("Cache contains: %s", key));
			return true;
		} else {
			Development.trace(TAG, String.format("Cache does not contain: %s", key));
			return false;
		}
	}
	
	/**
	 * Deletes the file of the entry for key; with evict the entry also leaves the table, otherwise
	 * the caller must remove it. A failed delete is only logged.
	 */
	private void dump(String key, boolean evict) {
		Chunk chunk;
		synchronized (table) {
			chunk = evict ? table.remove(key) : table.get(key);
		}
		if (chunk!=null) {
			File file = new File(dir, Integer.toString(chunk.id));
			if (!file.delete()) {
				Development.log(TAG, String.format("Could not delete file: %s", file));
			}
		}
	}
	
	/**
	 * Evicts entries from the least recent end until isSpaceAvailable passes, and returns false
	 * once the table is exhausted with still no room. The iterator's remove drops each entry after
	 * dump deletes its file.
	 */
	private boolean fit(int newBytes) {
		synchronized (table) {
			Iterator<String> it = table.keySet().iterator();
			while (!isSpaceAvailable(newBytes)) {
				if (!it.hasNext()) {
					return false;
				}
				dump(it.next(), false);
				it.remove();
			}
			return true;
		}
	}
	
	private boolean isSpaceAvailable(int newBytes) {
		StatFs stat = new StatFs(dir.getAbsolutePath());
		// Fails when newBytes plus the reserve reaches the free bytes; with 100 free, a reserve of
		// 60 and 40 new bytes, 100 >= 100 and no room is reported.
		if (newBytes + AndroidConfig.EFS_MIN_FREE_SPACE >= stat.getAvailableBytes()) {
			Development.log(TAG, String.format("Reaching minimum free space: %s", NumberFormat.getNumberInstance(Locale.US).format(stat.getAvailableBytes())));
			return false;
		}
		File[] files = dir.listFiles();
		// The count is taken before the new file is written, so passing leaves room for at least
		// one more file.
		if (AndroidConfig.EFS_MAX_FILES<=files.length) {
			Development.log(TAG, String.format("Reaching maximum cache files: %s", NumberFormat.getNumberInstance(Locale.US).format(files.length)));
			return false;
		}
		// Usage is summed from the files on disk rather than from the chunk sizes in the table.
		long used = 0;
		for (File f : files) {
			used += f.length();
		}
		// Passes while used plus the new bytes stays within the maximum cache space.
		if(used + newBytes > AndroidConfig.EFS_MAX_CACHE_SPACE) {
			Development.log(TAG, String.format("Reaching maximum cache space: %s", NumberFormat.getNumberInstance(Locale.US).format(used)));
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean putContent(Uri uri, byte[] bytes, IMediaMetadata metadata) {
		String key = key(uri);
		// The cacheable check comes first, so content that is not stored evicts nothing.
		if (!metadata.isCacheable() || !fit(bytes.length)) {
			return false;
		}
		SecretKey secretKey;
		byte[] iv;
		try {
			// Each entry gets its own key and IV, so its chunk is the only way to decrypt its
			// file.
			secretKey = Encryption.nextKey();
			iv = Encryption.nextIv();
			byte[] encryptedBytes = Encryption.encrypt(secretKey, iv, bytes);
			Chunk chunk = new Chunk(nextId(), encryptedBytes.length, secretKey, iv, metadata);
			File file = new File(dir, Integer.toString(chunk.id));
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(encryptedBytes);
			} catch (IOException e) {
				// A partly written file has no entry, so it is deleted here.
				file.delete();
				throw e;
			}
			// An existing entry for the key is dropped with its file, so the new one goes to the
			// most recent end.
			dump(key, true);
			synchronized (table) {
				table.put(key, chunk);
			}
			Development.trace(TAG, String.format("putContent [id=%s, content length=%s, cached items=%s, key=%s]",
					chunk.id,
					NumberFormat.getNumberInstance(Locale.US).format(encryptedBytes.length),
					NumberFormat.getNumberInstance(Locale.US).format(table.size()),
					key));
			return true;
		} catch (EncryptionException e) {
			Development.error(TAG, "Failed to encrypted file.", e);
		} catch (IOException e) {
			Development.error(TAG, "Failed to write encrypted file.", e);
		}
		return false;
	}
	
	/**
	 * No reference counts are kept; use and release do nothing, and addReference only reports
	 * whether the content is cached.
	 */
	@Override
	public void use(Uri source) {}
	
	@Override
	public void release(Uri source) {}
	
	@Override
	public boolean addReference(Uri source) {
		return hasContent(source);
	}
	
	@Override
	public void markRecent(Uri source) {
		String key = key(source);
		synchronized (table) {
			Chunk chunk = table.remove(key);
			if (chunk!=null) {
				table.put(key, chunk);
			}
		}
	}
	
	@Override
	public void markRecent(IMediaMetadata metadata) {
		// The metadata source is parsed as a URI and goes through the same query-stripping key.
		markRecent(Uri.parse(metadata.getSource()));
	}
	
	@Override
	public IMedia getLeastRecent() {
		// Returns the front entry, the one eviction would drop first, wrapped with only its
		// metadata; null when the cache is empty.
		synchronized (table) {
			Iterator<Map.Entry<String, Chunk>> it = table.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<String, Chunk> entry = it.next();
				return new MetadataOnlyMedia(entry.getValue().metadata);
			}
			return null;
		}
	}
	
	private int nextId() {
		return lastId.incrementAndGet();
	}
	
	/**
	 * Deletes depth first, so each directory is empty before its own delete; the first failure
	 * stops the walk with an exception.
	 */
	private static void deleteDir(File dir) throws FileSystemException {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteDir(file);
			} else {
				if (!file.delete()) {
					throw new FileSystemException("Can't delete file: "+file);
				}
				Development.trace(TAG, String.format("Deleted: %s", file));
			}
		}
		if (!dir.delete()) {
			throw new FileSystemException("Can't delete directory: "+dir);
		}
		Development.trace(TAG, String.format("Deleted dir: %s", dir));
	}
	
	/**
	 * Query parameters are dropped, so URIs differing only in their query share one entry; a?t=1
	 * and a?t=2 both key as a.
	 */
	private static String key(Uri uri) {
		return uri.buildUpon().clearQuery().build().toString();
	}

	@Override
	public String toString() {
		return "EncryptedFileSystem [dir=" + dir + ", lastId=" + lastId + ", table.size()=" + table.size() + "]";
	}

}
