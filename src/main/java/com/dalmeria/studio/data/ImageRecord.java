package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;
import com.ixralor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * Class representing URLs of the Images.
 * supported modes:
 *     ImageRecord.MODE_NONE
 *     ImageRecord.MODE_MATCH
 *     ImageRecord.MODE_WRAP
 *     ImageRecord.MODE_CLIP
 *
 */
//	-----------------------------------------------------------------------------------
public class ImageRecord extends LinkedHashMap<String, Object> {

	private static final boolean DEBUG = false;

	/**
	 * Listener that can be used to modify loaded or cached images.
	 *
	 */
	public interface Listener { public Drawable onImageLoad(ImageView imageView, Drawable image); }

	public static final String MODE_MATCH = "match";
	public static final String MODE_WRAP = "wrap";
	public static final String MODE_CLIP = "clip";
	public static final String MODE_NONE = null;

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances and keyed by URL; tasks are removed from it on completion or
	 * cancellation.
	 */
	private static final Record mTasks = new Record();
	/**
	 * One shared cache instance, so records with equal identifiers reuse one another's drawables.
	 */
	private final LRUCache mDrawableCache = LRUCache.getInstance();
	private final int MAX_TRIES = 3;

	private boolean useCache = true;
	private String mCacheName = null;
	private final String mUniqueId;
	private AsyncTask<Object, File, BitmapDrawable> mTask = null;
	private int mAnimationResource = android.R.anim.fade_in;
	private Animation.AnimationListener mAnimationListener;

	protected boolean mLocal;

	protected String mBackgoundColor = null;
	protected String mURL;
	protected Integer mQuality = null;
	private Bitmap.CompressFormat mFormat = null;

	public int mWidth;
	public int mHeight;
	protected final String mMode;
	protected final float mDensity;

	private Integer mPreloader;
	private Listener mListener;
	private TaskListener<Drawable> mOnLoadingCompleteListener;



	/**
	 * Set url for loading.
	 * @param URL Full URL of the requested image
	 */
	private void setURL(String URL) {
		if(URL != null) {
			// A leading '/' marks a local file path. Such paths skip Global.validURL, are decoded
			// locally and never go through Manicure.
			this.mLocal = URL.length() > 0 && URL.charAt(0) == '/';
			// The fragment is dropped, so "#" never occurs in mURL and cannot collide with the
			// "#ImageRecord" marker in toString.
			this.mURL = (this.mLocal ? URL : Global.validURL(URL)).replaceAll("#.*","");
		}
	}

	//	-----------------------------------------------------------------------------------------------------------
	public ImageRecord(String URL, Integer width, Integer height, Boolean useDensityPixels, String mode) {
		this.setURL(URL);
		this.mWidth = width != null ? width : 0;
		this.mHeight = height != null ? height : 0;
		this.mDensity = useDensityPixels ? Global.getDensity() : 1;
		// Either dimension being zero forces MODE_NONE, so no size is set on the view and no mode
		// goes into the Manicure URL. showImage compares modes by reference, so callers should
		// pass the MODE_ constants themselves rather than equal strings built at runtime.
		this.mMode = this.mWidth == 0 || this.mHeight == 0 ? MODE_NONE : mode;
		this.mUniqueId = this.toString();

	}
	public ImageRecord setPreloader(int resource) {
		this.mPreloader = resource;
		return this;
	}

	/**
	 * Request image (cached or downloaded via manicure server) of requested size. Caching folder and
	 * names are produced by manicure even if image is not downloaded via manicure server.
	 *
	 * @param ImageView instance where bitmap should be placed.
	 * @return true if valid URL exists. It does not mean that image is going to be applied if it does not exists, is broken or application lacks permission.
	 */
	public boolean showImage(ImageView imageView) {
		return this.showImage(imageView, 0);
	}

	private boolean showImage(final ImageView imageView, int liter) {
		// The size is fixed on the view only in match or wrap mode with both sides set, scaled by
		// density. For example, 100 at density 1.5 gives 150 px.
		if(this.mMode != MODE_NONE && this.mMode != MODE_CLIP && this.mWidth != 0 && this.mHeight != 0) {
			imageView.getLayoutParams().width = (int) (this.mWidth * this.mDensity);
			imageView.getLayoutParams().height = (int) (this.mHeight * this.mDensity);
		}

		// The preloader, or an empty image, replaces whatever the view showed before, so a reused
		// view does not keep a stale picture while loading.
		if(mPreloader != null && mPreloader > 0) {
			imageView.setImageResource(mPreloader);
		} else {
			imageView.setImageDrawable(null);
		}

		// The content description set here is what applyImage later checks before replacing the
		// image.
		if(!this.isEmpty()) {
			imageView.setContentDescription(this.mURL);

			Drawable cached = this.tryCache();
			if(cached != null) {
				// A memory-cache hit is applied without animation.
				this.applyImage(imageView, cached, false);
			} else try {
				this.getDrawable(imageView.getContext(), new ImageDownloaderListener() {

					@Override
					public void onComplete(BitmapDrawable drawable, boolean hit) {
						applyImage(imageView, drawable, !hit);

						if (mOnLoadingCompleteListener != null) {
							mOnLoadingCompleteListener.onSuccess(drawable);
						}
					}

				}, 0);
			} catch (Exception e) {
				// The failure is only logged; true is still returned because the URL was valid.
				Global.debug("Image record could not apply the image", 3);
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Set new drawable to specified ImageView.
	 *
	 * @param imageView {@link android.widget.ImageView} that receives the drawable.
	 * @param newDrawable will be applied to imageView.
	 * @param animate whether the configured animation should be started on the imageView.
	 */
	//	--------------------------------------------------------------------------------------------------------
	public void applyImage(ImageView imageView, Drawable newDrawable, boolean animate) {

		if(newDrawable != null) {
			// Clearing the task means cancelLoading no longer reports a load that has already
			// produced an image.
			this.mTask = null;

			// let drawable be changed before cache
			if(this.mListener != null) {
				newDrawable = this.mListener.onImageLoad(imageView, newDrawable);
			}

			// Applies only while the view still belongs to this URL. showImage sets the content
			// description, so a recycled view that has since been given another URL keeps its
			// newer image when an older load finishes.
			if(imageView.getContentDescription() == null || imageView.getContentDescription().equals(this.mURL)) {

				// The stored drawable is the one returned by the listener, keyed by mUniqueId.
				imageView.setImageDrawable(this.putDrawable(newDrawable));

				// animate
				if(animate && this.mAnimationResource != 0) {
					Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), this.mAnimationResource);
					if(this.mAnimationListener != null) {
						anim.setAnimationListener(this.mAnimationListener);
					}
					anim.setFillAfter(true);
					imageView.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Put a clone of the source ImageRecord, pointing to the record's current value as URL, into the record.
	 * @param record
	 * @param field
	 * @param source
	 */
	public static void setImage(Record record, String field, ImageRecord source) {
		// The field's current value becomes the clone's URL; a null value keeps the source URL.
		record.put(field, source.clone(record.get(field)));
	}

	/**
	 * Put clones of the source ImageRecord into every record of the RecordSet.
	 * @param recordSet
	 * @param field
	 * @param source
	 */
	public static void setImage(RecordSet recordSet, String field, ImageRecord source) {
		for(Record record : recordSet) {
			setImage(record, field, source);
		}
	}

	/**
	 * Get cache file if caching is allowed and caching file name is found.
	 * When cache file name is too long then MD5 of the name is used as cache file name.
	 *
	 * @param context application context.
	 * @return File object that is reference to actual cache file. This file may not be already filled with data.
	 */
	//	--------------------------------------------------------------------------------------------------------
	private File getCacheStorage(Context context) {

		if(!this.useCache) return null;

		File destinationFile = null;
		String file = this.mCacheName;

		// in case we are not trying to set forced filename, prepare for manicure on the server
		if(file == null) {
			file = this.mURL.replaceAll("(.+://)?(.*)", "$2"); // get location without protocol
			String connector = this.getConnector(this.mMode);

			// do not forget to rename image
			String[] fileDir = file.split("/");
			String oldName = fileDir[fileDir.length - 1];
			// Width, connector and height prefix the file name. For example, 100, 50 in wrap mode
			// gives "100w50_a.jpg", so different sizes of one image get separate cache files.
			String newName = this.mWidth + connector + this.mHeight + '_' +  oldName;
			// The characters '|', '<' and '>' are not used in file names, so each is replaced with
			// '_'.
			file = file.replace(oldName, newName).replaceAll("[|<>]", "_");
		}

		// The external cache is used when it is mounted and available, otherwise the internal one;
		// both hold a ".thumbs" subfolder.
		String cacheDir = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (context.getExternalCacheDir() != null)
				? context.getExternalCacheDir().getPath()
				: context.getCacheDir().getPath()) + File.separator + ".thumbs" + File.separator;

		String destinationFileName = cacheDir + file;

		// MD5 the name if exceeds limits [file limit is 255 bytes, we keep 128 to be sure]
		if(destinationFileName.length() > 127) {
			// Only the file part is hashed, so the name stays inside cacheDir.
			destinationFileName = cacheDir + Global.md5(file);

			// The first match returned is appended so the hashed name still carries an image
			// extension for saveBitmap's format detection.
			ArrayList<String> match = Global.match("\\.(jpe?g|bmp|png|gif)\\b",file, Pattern.CASE_INSENSITIVE);
			if(match != null && match.size() > 0) {
				destinationFileName += match.get(0);
			}
		}
		try {
			// Decoding happens after the name is built, so sequences such as %2F become real path
			// characters; the containment check below runs on the decoded result.
			destinationFile = new File(URLDecoder.decode(destinationFileName, "UTF-8"));
		} catch (UnsupportedEncodingException e) {}

		// Rejects names that resolve outside the cache directory, such as ".." segments in the URL
		// or in a forced file name, or ones produced by decoding.
		if(destinationFile != null && !isInsideDirectory(destinationFile, cacheDir)) {
			return null;
		}

		return destinationFile;

	}



	/**
	 * Check whether the file resolves to a location within the given directory.
	 */
	private static boolean isInsideDirectory(File file, String directory) {
		try {
			// The separator is appended so a sibling such as ".thumbs2" does not pass the prefix
			// test. Any IOException counts as outside.
			String base = new File(directory).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Produce URL for Manicure.
	 *
	 * @return
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("unused")
	//	-----------------------------------------------------------------------------------------------------------
	protected String getManicureUrl(Context context) throws IllegalArgumentException {

		// Local images have no Manicure URL.
		if(this.mLocal) {
			return null;
		}
		// With no size requested, the original URL is fetched unchanged.
		if(this.mWidth == 0 && this.mHeight == 0) {
			return this.mURL;
		}

		int w = (int) (this.mWidth * this.mDensity);
		int h = (int) (this.mHeight * this.mDensity);
		// A zero side is left empty. For example, width 100, height 0 at density 2 gives
		// "?size=200x".
		String url = Config.getString(R.string._manicure_url, context) + "?size=" + (w != 0 ? w : "") + "x" + (h != 0 ? h : "");
		if(this.mMode != MODE_NONE) url += "&mode=" + this.mMode;
		if(this.mBackgoundColor != null) url += "&bg=" + this.mBackgoundColor;
		if(this.mQuality != null) url += "&q=" + this.mQuality;
		// The source comes last, and only '&' is escaped so it cannot split into extra query
		// parameters; other characters are sent as they are.
		url += "&src=" + this.mURL.replace("&", "%26");

		return url;
	}

	/**
	 * Read Bitmap from File.
	 *
	 * @return Bitmap
	 * @throws IOException
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public Bitmap readBitmapFromFile(File file) throws IOException {
		Bitmap bm = null;
		// A collection is requested before decoding to free memory for the new bitmap.
		System.gc();
		FileInputStream in = new FileInputStream(file);
		bm = BitmapFactory.decodeStream(new FlushedInputStream(in));
		if(in != null) {	in.close();	}
		return bm;
	}

	/**
	 * Save Bitmap to specified File. Errors are logged, not thrown.
	 */
	//	-----------------------------------------------------------------------------------------------------------
	private void saveBitmap(Bitmap bitmap, File file) {
		String fileString = file.getAbsolutePath();
		Bitmap.CompressFormat compressFormat = this.mFormat;
		try {
			file.getParentFile().mkdirs(); // Make sure directory exists

			// Try to detect image format from file name
			if (compressFormat == null) {
				// The extension is taken after the last dot. GIF and BMP names are re-encoded as
				// JPEG, since only JPEG and PNG are chosen here.
				String fileType = fileString.substring( fileString.lastIndexOf('.') + 1 );
				if(fileType.equals("jpg") || fileType.equals("jpeg") || fileType.equals("gif") || fileType.equals("bmp")) compressFormat = Bitmap.CompressFormat.JPEG;
				else if(fileType.equals("png")) compressFormat = Bitmap.CompressFormat.PNG;
				else if (Global.match("\\.jpe?g\\b", fileString, Pattern.CASE_INSENSITIVE) != null) compressFormat = Bitmap.CompressFormat.JPEG;
				else if (Global.match("\\.png\\b", fileString, Pattern.CASE_INSENSITIVE) != null) compressFormat = Bitmap.CompressFormat.PNG;
			}
			if (compressFormat == null) {
				// Thrown only to reach the catch below, where it is logged and nothing is saved.
				throw new IOException("Uknown filetype for file: " + fileString);
			}
			new File(fileString).getParentFile().mkdirs();
			// Written beside the cache file and then renamed, so that another load never reads a
			// half-written file.
			File part = new File(fileString + ".part" + Thread.currentThread().getId());
			FileOutputStream out = new FileOutputStream(part);
			// Quality 80 applies to JPEG; PNG ignores it. mQuality is not used here.
			bitmap.compress(compressFormat, 80, out);
			out.flush();
			out.close();
			part.renameTo(file);
		} catch (Exception e) {
			Global.debug("Error saving image to: " + fileString, 3);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the scaled bitmap.
	 *
	 * @param String pathName
	 * @param int reqWidth
	 * @param int reqHeight
	 * @return Bitmap image
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public static Bitmap decodeScaledFile(String pathName, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds and allocates no pixels; the second pass decodes
		// with the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		options.inSampleSize = ImageRecord.calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	/**
	 * Returns the original dimensions of the image.
	 *
	 * @param String pathName
	 * @return BitmapFactory.Options type options
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public static BitmapFactory.Options getImageOriginalDimension(String pathName) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1; // Do not scale, we want to get original image size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		return options;
	}
	/**
	 * Calculate inSampleSize for actual size of the image.
	 * @param BitmapFactory.Options options
	 * @param int reqWidth
	 * @param int reqHeight
	 * @return int inSampleSize
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: 4000x3000 requested at 1000x750 gives halves of 2000x1500. The loop doubles to
		// 2, then to 4, then stops because 500 < 1000, so the image decodes at 1000x750. The
		// result is always a power of two and 1 when the image already fits or no size is
		// requested (both sides 0).
		if((reqHeight > 0 || reqWidth > 0) && (height > reqHeight || width > reqWidth)) {

			// Calculate ratios of height and width to requested height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width. 
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns the screen width in any Android version
	 * @param context
	 * @return Device screen width
	 */
	//	-----------------------------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public static int getScreenWidth(Context context) {

		final Display dpy = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Display.getSize exists from API 13; older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			dpy.getSize(size);
			return size.x;
		}
		return dpy.getWidth();
	}

	/**
	 * Returns the real screen width in any Android version
	 * @param context
	 * @return Device screen width
	 */
	//  ----------------------------------------------------------------------------------------------------------
	public static int getScreenWidthPlayer(Context context) {

		DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getRealMetrics, available from API 17, includes the area taken by system bars; older
		// versions report the app area only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			windowmanager.getDefaultDisplay().getRealMetrics(metrics);
			return metrics.widthPixels;
		}
		windowmanager.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;

	}

	/**
	 * Returns the screen height in any Android version
	 * @param context
	 * @return Device screen height
	 */
	//	-----------------------------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public static int getScreenHeight(Context context) {

		final Display dpy = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			dpy.getSize(size);
			return size.y;
		}
		return dpy.getHeight();
	}

	/**
	 * Set the stable full screen layout flags
	 * @param Activity context the current activity
	 * @return void
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public void showNavigationBar(Activity context) {

		int visibility = 0;
		// These flags exist from API 16. Below that, visibility 0 clears any flags set before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		context.getWindow().getDecorView().setSystemUiVisibility(visibility);
	}

	/**
	 * Interrupt any running task previously initiated by this instance for getting 
	 * or caching the image.
	 * @return Whether a running task was found and cancelled.
	 */
	//	-----------------------------------------------------------------------------------------------------------	
	public boolean cancelLoading() {
		boolean cancelled;

		// cancel(true) may interrupt the worker thread. The field is cleared so a later call
		// reports false.
		if(this.mTask != null && !this.mTask.isCancelled()) {
			this.mTask.cancel(true);
			this.mTask = null;
			cancelled = true;
		} else {
			cancelled = false;
		}
		return cancelled;
	}

	/**
	 * By default this reports to mOnLoadingCompleteListener. The overrides in showImage and the
	 * public getDrawable replace that behaviour.
	 */
	private abstract class ImageDownloaderListener {

		public void onComplete(BitmapDrawable drawable, boolean hit) {
			if (mOnLoadingCompleteListener != null) {
				mOnLoadingCompleteListener.onSuccess(drawable);
			}
		}
	}

	/**
	 * Asynchronously get appropriate image
	 * @throws IOException
	 */
	//	-----------------------------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	private void getDrawable(final Context context, final ImageDownloaderListener imageDownloadListener, final int fails) throws IOException {

		final File cache = this.getCacheStorage(context);
		final String manicureURL = this.getManicureUrl(context);

		// A cached file is read synchronously on the calling thread and reported as a hit. The
		// animation resource is cleared for later applies.
		if(cache != null && cache.exists() && !cache.isDirectory()) {
			setAnimation(0);
			imageDownloadListener.onComplete(new BitmapDrawable(context.getResources(), this.readBitmapFromFile(cache)), true);
		} else {

			// Without a network connection this returns with no callback, even for local files.
			if(!Global.hasNetworkConnection(context)) return;

			this.mTask = new AsyncTask<Object, File, BitmapDrawable>() {

				//	-------------------------------------------------------------------------------------------------------------------
				@Override
				protected BitmapDrawable doInBackground(Object... args) {
					BitmapDrawable drawable = null;
					try {
						Bitmap bitmap;
						// Checked again here because another load may have written the file after
						// the check on the calling thread.
						if(cache != null && cache.exists() && !cache.isDirectory()) {
							bitmap= readBitmapFromFile(cache);
						} else {
							bitmap= mLocal ? decodeScaledFile(
								mURL,
								(int) (mWidth * mDensity),
								(int) (mHeight * mDensity)
							) : RemoteContent.readImage(manicureURL);
							// A cancelled task never writes the cache, so a partly handled image
							// is not stored.
							if (!this.isCancelled()) {
								if (cache != null && bitmap != null) saveBitmap(bitmap, cache);
								else Global.debug("Cache file could not be determined.", 6);
							}
						}

						System.gc();
						// No bitmap gives no drawable, so onPostExecute retries instead of applying
						// an empty image.
						if (bitmap != null) drawable = new BitmapDrawable(context.getResources(), bitmap);
					} catch (FileNotFoundException e) {
					} catch (Exception e) {
						e.printStackTrace();
					}
					return drawable;
				}

				//				-------------------------------------------------------------------------------------------------------------------
				@Override
				protected void onCancelled() {
					mTasks.remove(mURL);
				}

				//				-------------------------------------------------------------------------------------------------------------------				
				@Override
				protected void onPostExecute(BitmapDrawable drawable) {
					mTasks.remove(mURL);
					if(drawable != null) imageDownloadListener.onComplete(drawable, false); 
					// retry to load bitmap with fresh Manicure image
					else if(fails + 1 < MAX_TRIES) {
						try {
							getDrawable(context, imageDownloadListener, fails + 1);
						} catch (IOException e) {
							e.printStackTrace();
							logError();
						}
					} else {
						Global.debug("Image record could not apply bitmap after "  + (fails + 1) + " tries: " +  mURL, 3);
						logError();
					}
				}
			};

			mTasks.put(mURL, mTask);

			// From Honeycomb on, execute() runs tasks one after another; the thread pool lets
			// several images load in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTask.execute();
			}
		}
	}


	/**
	 * Get short mode constant.
	 * @param mode
	 * @return
	 */
	//	-----------------------------------------------------------------------------------------------------------
	private String getConnector(String mode) {
		// Match and none both map to "x"; wrap and clip get their own letters in cache names and
		// toString.
		if(mode != null) {
			if (mode.equals(MODE_WRAP)) {
				return "w";
			} else if (mode.equals(MODE_CLIP)) {
				return "c";
			}
		}
		return "x";
	}

	/**
	 * Log error if OnCompleteListener is present.
	 */
	//	-----------------------------------------------------------------------------------------------------------
	private void logError() {
		if(this.mOnLoadingCompleteListener != null) {
			this.mOnLoadingCompleteListener.onError(-1);
		}
	}

	/**
	 * Clone ImageRecord object to support multiple usage of ImageRecord for
	 * the same View.
	 *
	 * @return ImageRecord
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public ImageRecord clone(String url) {
		// Only URL, size, density choice and mode carry over. Preloader, listeners, animation,
		// colour, quality, format and cache settings start at their defaults.
		return new ImageRecord(url != null ? url : this.mURL, this.mWidth, this.mHeight, this.mDensity != 1, this.mMode);
	}

	//	-----------------------------------------------------------------------------------------------------------

	/**
	 * Get required background color in Manicure modes "wrap" or "clip". This filed is ignored in "match" mode.
	 * @return String
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public String getBackgoundColor() {
		return this.mBackgoundColor;
	}

	/**
	 * Set required background color in Manicure modes "wrap" or "clip". This filed is ignored in "match" mode.
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public void setBackgoundColor(String color) {
		this.mBackgoundColor = color;
	}


	//	-----------------------------------------------------------------------------------------------------------

	/**
	 * Set quality.
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public void setQuality(Integer quality) {
		this.mQuality = quality;
	}


	//	-----------------------------------------------------------------------------------------------------------

	/**
	 * Get quality.
	 * @return Integer
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public Integer getQuality() {
		return this.mQuality;
	}


	//	-----------------------------------------------------------------------------------------------------------

	/**
	 * Set required format.
	 *
	 * @param Bitmap.CompressFormat format
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public void setFormat(Bitmap.CompressFormat format) {
		this.mFormat = format;
	}


	//	-----------------------------------------------------------------------------------------------------------

	/**
	 * Get required format.
	 * @return Integer
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public Integer getFormat() {
		return this.mQuality;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public void setAnimation(Animation animation) {
		if(animation == null) this.setAnimation(0);
	}

	//    -----------------------------------------------------------------------------------------------------------
	public void setAnimation(int resourceId) {
		this.mAnimationResource = resourceId;
	}

	//    -----------------------------------------------------------------------------------------------------------
	public void setAnimationListener(Animation.AnimationListener listener) {
		this.mAnimationListener = listener;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public ImageRecord setListener(Listener listener) {
		this.mListener = listener;
		return this;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public void setWidth(int width) {
		this.mWidth = width;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public void setHeight(int height) {
		this.mHeight = height;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public void disableCache() {
		this.useCache = false;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public void setForcedCacheFilename(String filename) {
		this.mCacheName = filename;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public void setForcedExtension(Bitmap.CompressFormat format) {
		this.mFormat = format;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public String getURL() {
		return this.mURL;
	}

	//	-----------------------------------------------------------------------------------------------------------
	public String getUniqueIdentifier() {
		return this.mUniqueId;
	}

	@Override
	//	-----------------------------------------------------------------------------------------------------------
	public String toString() {
		// This string doubles as the memory-cache key through mUniqueId.
		return this.mURL != null && !this.mURL.equals("")
				? this.mURL + "#ImageRecord " + this.mWidth + this.getConnector(this.mMode) + this.mHeight
						: "";
	}

	@Override
	//	-----------------------------------------------------------------------------------------------------------
	public boolean isEmpty() {
		return this.mURL == null || this.mURL.equals("");		
	}

	/**
	 * Cancel downloading task fro supplied URL. This is more generic than cancelLoading().
	 * @param  URL Usually created with getManicureUrl(), but if manicure url not needed getURL() can be used.
	 * @return Whether task was interrupted.
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public static boolean cancelLoading(String url) {
		boolean cancelled = false;

		try {
			// The lookup is by the exact string given, with no conversion between the Manicure URL
			// and the plain URL.
			AsyncTask<Object, File, Drawable> task = (AsyncTask<Object, File, Drawable>)mTasks.getObject(url);
			if (task != null) {
				mTasks.remove(url);
				cancelled = task.cancel(false);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return cancelled;
	}

	/**
	 * Success goes only to taskListener, not to mOnLoadingCompleteListener, and no image is
	 * applied to any view.
	 */
	public void getDrawable(final Context context, final TaskListener<BitmapDrawable> taskListener) {
		try { 
			getDrawable(context, new ImageDownloaderListener() {

				@Override
				public void onComplete(BitmapDrawable drawable, boolean hit) {
					if (taskListener != null) {
						taskListener.onSuccess(drawable);
					}

				}
			}, 0);
		} catch (IOException e) { e.printStackTrace(); taskListener.onError(-1); }

	}

	/**
	 * Set listener that is notified when image is loaded (or cached) and
	 * eventually post process drawable object.
	 */
	//	-----------------------------------------------------------------------------------------------------------
	public void setOnLoadingCompleteListener(TaskListener<Drawable> listener) {
		this.mOnLoadingCompleteListener = listener;
	}

	/**
	 * Put drawable in LRUCache
	 *
	 * @param drawable
	 * @return
	 */
	//	-----------------------------------------------------------------------------------------------------------
	private Drawable putDrawable(Drawable drawable) {
		this.mDrawableCache.addDrawable(this.mUniqueId, drawable);

		return drawable;
	}

	/**
	 * Get drawables from LRUCache
	 *
	 * @return Drawable object
	 */
	//	-----------------------------------------------------------------------------------------------------------
	private Drawable tryCache() {
		return this.mDrawableCache.get(this.mUniqueId);
	}
}
