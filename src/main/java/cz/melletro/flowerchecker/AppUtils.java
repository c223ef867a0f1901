/*
 * Static helpers that hold no state of their own: they decode, save and Base64-encode photos, read
 * the last known location and its address, build paths and URLs, log analytics events and post
 * notifications. Some helpers call each other. decodeSampledBitmap sizes its decode with
 * calculateInSampleSize, and createImageFile names a file inside getPicturesDir. getBaseUrl takes
 * its host from the preference that isDevServer reads, and showImagePreview normalizes its source
 * with toImageUrl. showRequestUpdatedNotification adds per-request notifications to the
 * "request_updated" group, and showGroupedNotification counts that group to build a summary, so it
 * should be called after them.
 */
package cz.melletro.flowerchecker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;

import cz.melletro.flowerchecker.storage.Request;

public class AppUtils {

	/**
	 * Picks the largest power of two that keeps both decoded sides at or above the request, using
	 * bounds already read into options. Example: a 4000x3000 image with a request of 800x600 has
	 * halves 2000x1500. Dividing by 1 passes (sample becomes 2), dividing by 2 passes (sample
	 * becomes 4), and dividing by 4 gives 375, which is below 600, so it returns 4 and the decode
	 * yields 1000x750. An image no larger than the request stays at 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns false without writing when the Uri has no authority or its content decodes to no
	 * image. The decoded bitmap is re-encoded as JPEG at quality 100, so metadata from the source
	 * file is not carried over.
	 */
	public static boolean saveBitmapFromUri(Context context, Uri selectedImage, File photo) throws IOException {
		Bitmap bitmap = null;
		if (selectedImage.getAuthority() != null) {
			InputStream imageStream = null;
			try {
				imageStream = context.getContentResolver().openInputStream(selectedImage);
				bitmap = BitmapFactory.decodeStream(imageStream);
				if (bitmap == null) {
					return false;
				}

				FileOutputStream fos = new FileOutputStream(photo);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				return true;
			} finally {
				if (imageStream != null) {
					imageStream.close();
				}
			}
		}
		return false;
	}

	/**
	 * The name has seconds resolution, so two calls within one second return the same path; the
	 * file itself is not created here.
	 */
	static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss"
				, context.getResources().getConfiguration().locale).format(new Date());
		String imageFileName = "flower_" + timeStamp;
		return new File(getPicturesDir(context), imageFileName + ".jpg");
	}

	/**
	 * Decodes twice: the first pass only fills outWidth and outHeight, and the second decodes
	 * pixels subsampled by that result, so a large photo is never loaded at full resolution.
	 */
	static Bitmap decodeSampledBitmap(String photoPath, int w, int h) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, w, h);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(photoPath, options);
	}

	public static int dpToPx(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at
		// density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Asks the media scanner to index the file so gallery apps can see it; a null file is ignored.
	 */
	static void scanMediaFile(Context context, File photoFile) {
		if (photoFile == null) {
			return;
		}
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(photoFile);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Returns null when the geocoder throws IOException or finds nothing for the point.
	 */
	public static String getAddressFromLocation(Context context, double latitude, double longitude) {
		String address = null;
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> addresses = geocoder
					.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() != 0) {
				// Only the first address line of the best match is used, with each ", " turned
				// into a line break: "A, B, C" becomes three lines.
				address = TextUtils.join("\n", addresses.get(0).getAddressLine(0).split(", "));
			}
		} catch (IOException ignored) {
		}
		return address;
	}

	public static String getAppVersion(Context context) {
		try {
			// isPro returns false, so the version name comes back without the "p" suffix; null
			// only when the package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
					+ (isPro() ? "p" : "");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isPro() {
		return false;
	}

	static boolean hasExtraFreeCredits() {
		return FirebaseRemoteConfig.getInstance().getBoolean("extra_free_credits");
	}

	/**
	 * Climbs through the parents, searching each one's subtree for main_coordinator_layout, and
	 * returns the first match, which may lie below the starting view itself.
	 */
	public static CoordinatorLayout findCoordinatorLayout(View view) {
		View coordinatorLayout = null;
		while (coordinatorLayout == null) {
			coordinatorLayout = view.findViewById(R.id.main_coordinator_layout);
			view = (View) view.getParent();
		}
		return (CoordinatorLayout) coordinatorLayout;
	}

	/**
	 * Returns latitude, longitude and accuracy in metres as strings. Returns null without coarse
	 * location permission, when no enabled provider meets the coarse, low-power criteria, or when
	 * that provider has no cached fix; no new fix is requested.
	 */
	public static String[] getLocationCoordinates(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		crit.setPowerRequirement(Criteria.POWER_LOW);
		if (locationManager.getBestProvider(crit, true) != null) {
			Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(crit, true));
			if (location != null) {
				return new String[]{String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
						String.valueOf(location.getAccuracy())};
			}
		}
		return null;
	}

	/**
	 * Reads the MediaStore DATA column of the first row; null when the query gives no cursor or no
	 * rows, with the cursor closed in both row outcomes.
	 */
	static String getRealPathFromUri(Context context, Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) {
			return null;
		}
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String res = cursor.getString(column_index);
			cursor.close();
			return res;
		}
		cursor.close();
		return null;
	}

	public static String toImageUrl(String url) {
		if (url == null) {
			return null;
		} else if (url.startsWith("http")) {
			return url;
		} else if (url.startsWith("file://")) {
			return url;
		}
		return "file://" + url;
	}

	public static String getLanguageCode(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		Locale locale = conf.locale;
		if (locale != null) {
			return locale.getLanguage();
		}
		return "xx";
	}

	// First 10 hex digits of the MD5 of the request and user ids
	public static String obscureId(String requestId, final int userId) {
		String obscuritySeed = requestId + "-" + userId + "-obscurity";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so for non-ASCII ids the digest depends
			// on it.
			byte[] messageDigest = digest.digest(obscuritySeed.getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte message : messageDigest) {
				// Adding 0x100 yields three hex digits and dropping the first keeps two per byte:
				// 0x0A becomes "10a" and then "0a", and -1 masks to 255, giving "1ff" and then
				// "ff".
				hexString.append(Integer.toString((message & 0xFF) + 0x100, 16).substring(1));
			}
			return hexString.toString().substring(0, 10);
		} catch (NoSuchAlgorithmException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return null;
	}

	public static String getBaseUrl(Context context) {
		// The host prefix is "dev" when the use_dev_server preference is set, otherwise "www".
		return String.format("https://%s.plantscan.example", isDevServer(context) ? "dev" : "www");
	}

	/**
	 * With external storage mounted, returns an app-named folder under the shared Pictures
	 * directory, creating it if needed. Otherwise it returns the app's own external Pictures
	 * directory, which can be null.
	 */
	static File getPicturesDir(Context context) {
		File pictureDirectory;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			pictureDirectory = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			File myDir = new File(pictureDirectory, context.getString(R.string.app_name));
			myDir.mkdirs();
			return myDir;
		} else {
			return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}
	}

	static File getImageCacheDir(Context context) {
		File cacheDir = context.getExternalCacheDir();
		// Null when no external cache exists; the images subdirectory is only named, not created.
		return cacheDir == null ? null : new File(cacheDir, "images");
	}

	// Re-encodes the bitmap as JPEG, copying over the EXIF data of the file at the given path
	public static String encodeJpegBase64(Bitmap bitmap, String uri) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] byteArray;
		org.apache.sanselan.formats.tiff.write.TiffOutputSet outputSet = null;
		try {
			// EXIF comes from the file at uri, not from the bitmap. A non-JPEG source fails this
			// cast and lands in the catch, which keeps the bytes without EXIF.
			org.apache.sanselan.formats.jpeg.JpegImageMetadata jpegMetadata = ((org.apache.sanselan.formats.jpeg.JpegImageMetadata) org.apache.sanselan.Sanselan.getMetadata(new File(uri)));
			if (jpegMetadata != null) {
				org.apache.sanselan.formats.tiff.TiffImageMetadata exif = jpegMetadata.getExif();
				if (exif != null) {
					outputSet = exif.getOutputSet();
				}
			}

			if (outputSet != null) {
				byteArrayOutputStream.flush();
				byteArrayOutputStream.close();

				ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
				// Inserts the source EXIF into the freshly compressed bytes without recompressing
				// the image data.
				new ExifRewriter().updateExifMetadataLossless(byteArrayOutputStream.toByteArray(), byteArrayOutputStream2,
						outputSet);
				byteArray = byteArrayOutputStream2.toByteArray();
			} else {
				byteArray = byteArrayOutputStream.toByteArray();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			byteArray = byteArrayOutputStream.toByteArray();
		}

		// Base64.DEFAULT wraps its output with line breaks.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	public static void logEvent(Context context, String category, String action) {
		// "user" events skip Analytics but still reach Crashlytics. The key is the bare category,
		// so each call overwrites the action stored for it.
		if (!category.equals("user")) {
			logFirebaseEvent(context, category, action, new Bundle());
		}
		FirebaseCrashlytics.getInstance().setCustomKey(category, action);
	}

	public static void logIntEvent(Context context, String category, String action, int value) {
		Bundle bundle = new Bundle();
		bundle.putInt("value", value);
		logFirebaseEvent(context, category, action, bundle);
		// Analytics gets the number under "value", and Crashlytics stores it under the combined
		// category_action key.
		FirebaseCrashlytics.getInstance().setCustomKey(String.format("%s_%s", category, action), value);
	}

	public static void logFirebaseEvent(Context context, String category, String action, Bundle bundle) {
		// ("click", "change_account") logs the event "click_change_account".
		FirebaseAnalytics.getInstance(context).logEvent(
				String.format("%s_%s", category, action), bundle);
	}

	public static void showRequestNotification(Context context, String title, String text,
											   PendingIntent contentIntent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "request_notifications");
		builder.setContentTitle(title);

		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.ic_local_florist_light);

		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);

		// The fixed id 0 makes each call replace the previous notification posted here.
		notificationManager.notify(0, builder.build());
	}

	public static void showRequestUpdatedNotification(Context context, Request request,
													  int titleId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("requestID", request.getId());

		// FLAG_IMMUTABLE exists from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
		int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_UPDATE_CURRENT;
		// The request id as request code gives each request its own PendingIntent, so their
		// requestID extras don't overwrite each other. FLAG_UPDATE_CURRENT refreshes the extras
		// when the same request is notified again.
		PendingIntent contentIntent = PendingIntent.getActivity(context, request.getId(), intent,
				pendingFlags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "request_notifications");
		builder.setContentTitle(context.getText(titleId));

		builder.setSmallIcon(R.drawable.ic_local_florist_light);

		builder.setContentIntent(contentIntent);
		builder.setGroup("request_updated");
		builder.setAutoCancel(true);

		Notification notification = builder.build();
		// The request id is the notification id, so a repeat update replaces that request's entry
		// while different requests stack in the group.
		notificationManager.notify(request.getId(), notification);
	}

	/**
	 * Posts a summary only when more than one active notification, the summary itself not
	 * counted, is in the "request_updated" group. Below API 23 it does nothing.
	 */
	public static void showGroupedNotification(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		ArrayList<StatusBarNotification> groupedNotifications = new ArrayList<>();
		for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
			// Skips summaries so an earlier summary doesn't inflate the count shown in the text.
			if (notification.getNotification().getGroup() != null
					&& notification.getNotification().getGroup().equals(
					"request_updated")
					&& (notification.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
				groupedNotifications.add(notification);
			}
		}
		if (groupedNotifications.size() <= 1) {
			return;
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("requestID", 0);

		int id = (int) System.currentTimeMillis() / 1000;

		CharSequence title = context.getText(R.string.notification_requests_updated);
		String textFormat = context.getText(R.string.notification_requests_updated_body).toString();
		String text = String.format(textFormat, groupedNotifications.size());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder
				.setSmallIcon(R.drawable.ic_local_florist)
				.setContentTitle(title)
				.setContentText(text)
				.setGroup("request_updated")
				.setGroupSummary(true)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(PendingIntent
						.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT));
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setSummaryText(text);
		inboxStyle.setBigContentTitle(title);
		builder.setStyle(inboxStyle);
		Notification notification = builder.build();
		notification.defaults = Notification.DEFAULT_ALL;
		// The tag keeps the summary apart from per-request notifications, which carry no tag, and
		// lets each new summary replace the last.
		notificationManager.notify("request_updated", 0, notification);
	}

	/**
	 * Finds imagePreview by climbing parents as findCoordinatorLayout does, shows it and loads
	 * preview, either a URL or a bare path, into its imagePreView child.
	 */
	static void showImagePreview(String preview, View view) {
		View imagePreview = null;
		while (imagePreview == null) {
			imagePreview = view.findViewById(R.id.imagePreview);
			view = (View) view.getParent();
		}
		final View imagePreviewFinal = imagePreview;
		imagePreviewFinal.setVisibility(View.VISIBLE);
		final ImageView imagePreView = imagePreviewFinal
				.findViewById(R.id.imagePreView);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(toImageUrl(preview), imagePreView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		// Closing clears the bitmap and hides the panel with INVISIBLE, which keeps its layout
		// space.
		imagePreviewFinal.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePreView.setImageBitmap(null);
				imagePreviewFinal.setVisibility(View.INVISIBLE);
			}
		});
	}

	public static boolean isDevServer(Context context) {
		// False when the preference was never set.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_dev_server", false);
	}
}
