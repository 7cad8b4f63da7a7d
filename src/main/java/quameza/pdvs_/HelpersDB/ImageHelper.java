/*
 * Downloads product images one at a time and saves each as a private app file, and reads saved
 * files back as bitmaps. execute builds the address for the first product in the list and starts a
 * DownloadImage task. When that task finishes, it saves the bitmap under the product's image name,
 * removes that product from the list and starts the next download, until the list is empty. The
 * url, imageName, lista and mProgressDialog fields are shared by the outer class and every task,
 * so one instance should run only one download chain at a time.
 */
package quameza.pdvs_.HelpersDB;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import quameza.pdvs_.Models.Product;
import quameza.pdvs_.util.BaseUrl;

public class ImageHelper {
	
	BaseUrl BU;
	String BASE_URL,url,imageName;
	private int LISTSIZE;
	ProgressDialog mProgressDialog;
	Context context;
	private List<Product> lista;
	
	public ImageHelper(Context ctx){
		context = ctx;
		BU = new BaseUrl(ctx);
		BASE_URL = BU.URL;
	}
	
	/**
	 * The list must not be empty, because list.get(0) throws on an empty list. The caller's list
	 * is emptied as the chain runs, and a non-cancelable dialog stays up while each image
	 * downloads.
	 */
	public void  execute(List<Product> list){
		lista = list;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("Baixando " + list.size() + " imagens");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The address is the base URL from BaseUrl, then "images/products/", then the product's
		// image name, and that image name is also the name of the saved file.
		url = (BASE_URL + "images/products/" + list.get(0).image);
		imageName = list.get(0).image;
		new DownloadImage().execute(url);
	}
	
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		private String TAG = "DownloadImage";
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadImageBitmap(params[0]);
		}
		
		/**
		 * Runs on the UI thread once the download ends. It saves first, then dismisses the dialog,
		 * then moves on. If the download failed and result is null, saveImage catches and logs the
		 * error and the chain still continues.
		 */
		protected void onPostExecute(Bitmap result) {
			saveImage(context, result, imageName);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				}
			
			// Removing the head of the list is what moves the chain forward, so the next dialog
			// counts only the images still left.
			lista.remove(0);
			
			if (lista.size() > 0){
				downloadNextProductImage(lista);
				Log.e("tamanho", String.valueOf(lista.size()));
			}
		}

		/**
		 * Returns null when opening or decoding fails, and the exception is logged but not
		 * rethrown.
		 */
		private Bitmap downloadImageBitmap(String sUrl) {
			Bitmap bitmap = null;
			try {
				InputStream inputStream = new URL(sUrl).openStream(); // Download Image from URL
				bitmap = BitmapFactory.decodeStream(inputStream); // Decode Bitmap
				inputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "Exception 1, Something went wrong!" + e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Repeats execute's steps for the new head of the list, using a fresh dialog because the
		 * previous one was dismissed.
		 */
		private void downloadNextProductImage(List<Product> list){
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("Baixando " + list.size() + " imagens");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			url = (BASE_URL + "images/products/" + list.get(0).image);
			imageName = list.get(0).image;
			new DownloadImage().execute(url);
		}
		
	}

	/**
	 * Writes to a file named imageName in the app's private storage, replacing any earlier
	 * content, as a JPEG at quality 30. Any failure, including a null bitmap, is logged and not
	 * rethrown.
	 */
	public void saveImage(Context context, Bitmap b, String imageName) {
		FileOutputStream foStream;
		try {
			foStream = context.openFileOutput(imageName, Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.JPEG, 30, foStream);
			foStream.close();
			Log.e("image", "salvou");
		} catch (Exception e) {
			Log.d("saveImage", "Exception 2, Something went wrong!");
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the whole image because inJustDecodeBounds is false. Returns null when the file is
	 * missing or cannot be decoded.
	 */
	public Bitmap loadImageBitmap(Context context, String imageName) {
		Bitmap bitmap = null;
		FileInputStream fiStream;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			fiStream = context.openFileInput(imageName);
			bitmap = BitmapFactory.decodeStream(fiStream, null, options);
			fiStream.close();
		} catch (Exception e) {
			Log.d("saveImage", "Exception 3, Something went wrong!");
			e.printStackTrace();
		}
		return bitmap;
	}
	
}
