package com.beltaria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.beltaria.services.BeltariaService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image file on an ImageView, first downloading it to that file when it is not there
 * yet. Work runs off the main thread; a result is dropped when its view was given another image
 * meanwhile (list rows are recycled).
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private ExecutorService executor;
	/**
	 * Holds the latest path asked for each view. Weak keys let views of closed screens be
	 * collected.
	 */
	private Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader() {
	}

	/**
	 * Shows localPath on view; when the file is missing, downloads remoteUrl (absolute, or
	 * relative to BeltariaService.BASE_URL) into localPath first.
	 */
	public void loadImage(final ImageView view, final String localPath, final String remoteUrl) {
		if (view == null || localPath == null) {
			return;
		}
		synchronized (targets) {
			// A later call for the same view replaces its path, so an older result still on its
			// way is dropped.
			targets.put(view, localPath);
		}
		if (executor == null) {
			// Created on demand so that clear() can shut it down and a later call starts a fresh
			// one. At most two loads run at once.
			executor = Executors.newFixedThreadPool(2);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(localPath);
				// A missing file with no URL is skipped, and the view keeps what it shows.
				if (!file.exists() && remoteUrl != null && remoteUrl.length() > 0) {
					download(remoteUrl, file);
				}
				if (!file.exists()) {
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(localPath);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (targets) {
							if (!localPath.equals(targets.get(view))) {
								return;
							}
							// The entry is removed once shown, so a repeat call for the same path
							// loads it again.
							targets.remove(view);
						}
						view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private void download(String remoteUrl, File file) {
		HttpURLConnection connection = null;
		// The download is written to a .tmp file and renamed at the end. That way an interrupted
		// download never leaves a partial file at localPath that the exists check would take as
		// complete.
		File tmpFile = new File(file.getAbsolutePath() + ".tmp");
		try {
			// A relative remoteUrl is resolved against BASE_URL, and an absolute one replaces it.
			URL url = new URL(new URL(BeltariaService.BASE_URL), remoteUrl);
			connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download " + url + ": " + connection.getResponseCode());
				return;
			}
			file.getParentFile().mkdirs();
			InputStream is = connection.getInputStream();
			FileOutputStream os = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			is.close();
			tmpFile.renameTo(file);
		} catch (Exception e) {
			Log.e(TAG, "download " + remoteUrl + ": " + e.toString());
			tmpFile.delete();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Stops pending work and forgets the views.
	 */
	public void clear() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		synchronized (targets) {
			targets.clear();
		}
	}
}
