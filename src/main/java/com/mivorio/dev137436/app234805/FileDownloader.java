/*
 * Downloads one URL per queued intent into a file and reports each stage as a local broadcast that
 * carries the request intent's extras. onHandleIntent reads the extras on the worker thread and
 * calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock, opens the
 * connection through DownloadHelper and saves with a ProgressReporter. Cancelling crosses threads:
 * onStartCommand and onDestroy set volatile flags on the service and on the current reporter.
 * sourceUri and timestamp, written per download, let onStartCommand match a cancel to the running
 * request.
 */
package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
	 * onCreate has run.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * URI and timestamp of the request onHandleIntent is working on; written on the worker thread
	 * and read in onStartCommand on the main thread, hence volatile.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;

	private volatile boolean cancelled;
	volatile ProgressReporter listener;

	/**
	 * Turns DownloadHelper progress callbacks into PROGRESS broadcasts for one download, with its
	 * own cancel flag that onProgress hands back.
	 */
	private final class ProgressReporter implements DownloadHelper.ProgressListener {
		private String sourceUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;
		
		ProgressReporter(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		@Override
		public final int getProgressStep() {
			// 5% of the total but at least 2 MiB: a 100 MiB file gives 5 MiB steps, while a 10 MiB
			// file (0.5 MiB) or an unset total of 0 gives 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 1024 * 1024 * 2);
		}
		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled no further PROGRESS broadcasts go out; the flag itself is returned on
			// every call.
			if (!cancelled)
				broadcastProgress(sourceUri, downloadedBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flagging the reporter as well lets a download that is still running see the cancel.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand and is no download.
		if ("com.mivorio.dev137436.app234805.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev137436.app234805.extra.TIMESTAMP", 0);
		String destinationPath = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.TO_PATH");
		String mimeType = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app234805.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.OVERWRITE", true);
		
		// Without a source or a destination nothing is downloaded and only ERROR is broadcast,
		// possibly with a null FROM_URI.
		if (sourceUri == null || destinationPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File destinationFile = downloadFile(sourceUri, destinationPath, mimeType, unacceptableMimeTypes, overwrite, intent);
		// A cancel takes precedence: if the flag is set, CANCELLED is sent instead of DOWNLOADED
		// even when a file came back.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}
		if (destinationFile != null) {
			broadcastDownloadCompleted(sourceUri, destinationFile.getAbsolutePath(), intent);
		}
	}
	
	/**
	 * Returns the target file, or the existing file untouched when overwrite is false, or null
	 * after an IOException; an IllegalArgumentException for a missing file name is not caught
	 * here.
	 */
	private File downloadFile(String sourceUri, String destinationPath, String mimeType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (sourceUri == null || destinationPath == null)
			return null;
		File toFile;
		String fileName;
		int timeout = 30000;
		int readTimeout = 60000;
		WifiManager.WifiLock wifiLock;
		toFile = new File(destinationPath);
		// A directory destination gets a name guessed from the URL, so /sdcard/Download plus a URL
		// ending in /files/report.pdf gives /sdcard/Download/report.pdf.
		if (toFile.isDirectory()) {
			fileName = URLUtil.guessFileName(sourceUri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, fileName);
		}
		// An existing file with overwrite off returns before any network access or DOWNLOADING
		// broadcast, and onHandleIntent then reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the one release in finally frees it; if acquire
				// throws, the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String localPath = toFile.getAbsolutePath();
			broadcastDownloading(sourceUri, localPath, originalIntent);
	
			// Each download gets a fresh reporter, published in listener so cancel requests can
			// reach it, holding a copy of the request intent.
			listener = new ProgressReporter(sourceUri, new Intent(originalIntent));
			ProgressReporter reporter = listener;
			HttpURLConnection connection = DownloadHelper.openConnection(sourceUri, mimeType, null, timeout, readTimeout);
			if (connection != null) {
				if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// A rejected content type is raised as an IOException, so it ends up in the
					// ERROR broadcast and a null result. The connection is released first.
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				DownloadHelper.saveToFile(connection, toFile, reporter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(sourceUri, e.getMessage(), originalIntent);
			toFile = null;
		} finally {
			if (wifiLock != null) {
				if(wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return toFile;
	}

	/**
	 * Each broadcast helper copies every extra of the request intent first, then puts FROM_URI and
	 * its own keys, which replace same-named request extras.
	 */
	private void broadcastDownloadCompleted(String sourceUri, String destinationPath, Intent originalIntent) {
		Intent msg = new Intent();
		msg.setAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.DOWNLOADED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null)
				msg.putExtras(extras);
		}
		msg.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", sourceUri);
		msg.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", destinationPath);
		broadcaster.sendBroadcast(msg);
	}

	private void broadcastDownloading(String sourceUri, String destinationPath, Intent originalIntent) {
		Intent msg = new Intent();
		msg.setAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.DOWNLOADING");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null)
				msg.putExtras(extras);
		}
		msg.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", sourceUri);
		msg.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", destinationPath);
		broadcaster.sendBroadcast(msg);
	}

	private void broadcastProgress(String sourceUri, long bytes, long totalBytes, Intent originalIntent) {
		Intent msg = new Intent();
		msg.setAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.PROGRESS");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null)
				msg.putExtras(extras);
		}
		msg.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", sourceUri);
		msg.putExtra("com.mivorio.dev137436.app234805.extra.PROGRESS_BYTES", bytes);
		msg.putExtra("com.mivorio.dev137436.app234805.extra.TOTAL_BYTES", totalBytes);
		broadcaster.sendBroadcast(msg);
	}

	private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {
		Intent msg = new Intent();
		msg.setAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null)
				msg.putExtras(extras);
		}
		msg.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", sourceUri);
		msg.putExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(msg);
	}

	private void broadcastCancelled(String sourceUri, Intent originalIntent) {
		Intent msg = new Intent();
		msg.setAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.CANCELLED");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null)
				msg.putExtras(extras);
		}
		msg.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", sourceUri);
		broadcaster.sendBroadcast(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev137436.app234805.FileDownloader.action.CANCEL")) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev137436.app234805.extra.TIMESTAMP", 0);
				// A cancel request older than the current download is ignored
				boolean cancel = true;
				// Both stamps must be non-zero: with a download stamped 2000, a cancel stamped
				// 1500 is ignored, one stamped 2000 or later applies.
				if (timestamp != 0 && this.timestamp != 0) {
					if (timestamp < this.timestamp)
						cancel = false;
				}
				// A cancel without FROM_URI stops whatever runs; otherwise the URI must be
				// non-empty, match the current one and pass the age check.
				if (sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(this.sourceUri) && cancel)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					// CANCELLED names the current download's URI but carries the cancel intent's
					// extras; stopSelf then asks the service to end.
					broadcastCancelled(this.sourceUri, intent);
					stopSelf();
				}
			}
		}
		
		// The cancel intent is still passed to super, which queues it like any other intent, so the
		// service stops once the queue is done; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}
}
