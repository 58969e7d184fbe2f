/*
 * Keeps pictures in two folders of the app's internal storage. setUserImage shows a stored picture
 * or starts DownloadUserImageTask, which stores the picture and then shows it. The document
 * helpers build or check paths in their own folder. The path helpers expect the name with a
 * leading slash and the extension, while the exists checks add both themselves.
 */
package in.normeto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stored pictures. Users' Facebook pictures are kept in the app's internal storage as
 * "<fbId>.jpg" once downloaded, and deleted on logout. Pictures of a user's documents (driving
 * licence, identity proof) are kept in the ".idImageUser" folder of the internal storage,
 * where the upload screen saves them.
 */
public class UserImageStorageUtil {

    private static final String USER_IMAGE_URL = "https://graph.facebook.com/%s/picture?type=large";
    private static final String USER_IMAGE_FOLDER = "userImages";
    private static final String ID_IMAGE_FOLDER = ".idImageUser";

    /**
     * Shows the user's picture: the stored copy if there is one, otherwise the downloaded picture,
     * which is then stored. If the download fails the view keeps what it shows.
     */
    public static void setUserImage(String fbId, ImageView imageView) {
        // A recycled row may ask for another user before the download ends
        imageView.setTag(fbId);
        // The stored file is decoded on the calling thread; only a missing file goes to the
        // network.
        if (checkifImageExists(fbId)) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(getImage("/" + fbId + ".jpg").getAbsolutePath()));
        } else {
            new DownloadUserImageTask(fbId, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(USER_IMAGE_URL, fbId));
        }
    }

    /**
     * imageName without the ".jpg" extension.
     */
    public static boolean checkifImageExists(String imageName) {
        return getImage("/" + imageName + ".jpg").exists();
    }

    /**
     * imageName as "/<name>.jpg".
     */
    public static File getImage(String imageName) {
        File folder = new File(MyApplicationUtil.getAppContext().getFilesDir(), USER_IMAGE_FOLDER);
        // Plain concatenation, so the name must start with "/": "/abc.jpg" gives
        // ".../userImages/abc.jpg", while "abc.jpg" would give ".../userImagesabc.jpg".
        return new File(folder.getAbsolutePath() + imageName);
    }

    /**
     * imageName without the ".jpg" extension.
     */
    public static boolean checkifIdImageExists(String imageName) {
        return getIdImage("/" + imageName + ".jpg").exists();
    }

    /**
     * imageName as "/<name>.jpg".
     */
    public static File getIdImage(String imageName) {
        File folder = new File(MyApplicationUtil.getAppContext().getFilesDir(), ID_IMAGE_FOLDER);
        return new File(folder.getAbsolutePath() + imageName);
    }

    /**
     * Saves a document picture in the document folder under fileName.
     */
    public static void saveToSdCard(Bitmap bitmap, String fileName) {
        File folder = new File(MyApplicationUtil.getAppContext().getFilesDir(), ID_IMAGE_FOLDER);
        // mkdir creates only the last folder, which is enough because getFilesDir already exists;
        // an existing folder is left as it is.
        folder.mkdir();
        // An existing file with that name is overwritten.
        saveImage(bitmap, new File(folder, fileName));
    }

    public static void deleteFbImagesOnLogout() {
        File[] files = new File(MyApplicationUtil.getAppContext().getFilesDir(), USER_IMAGE_FOLDER).listFiles();
        // listFiles returns null when the folder was never created, for example before any
        // download.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static void saveImage(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100, so any transparency in the bitmap is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
    }

    /**
     * Downloads and stores a user's picture, then shows it if the view still belongs to that
     * user. Runs on the thread pool so that slow pictures do not hold up the app's other tasks.
     */
    private static class DownloadUserImageTask extends AsyncTask<String, Void, Bitmap> {
        String fbId;
        ImageView imageView;

        public DownloadUserImageTask(String fbId, ImageView imageView) {
            this.fbId = fbId;
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                InputStream in = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
                // decodeStream gives null when the response is not a picture; then nothing is
                // stored and onPostExecute shows nothing.
                if (bitmap != null) {
                    File folder = new File(MyApplicationUtil.getAppContext().getFilesDir(), USER_IMAGE_FOLDER);
                    folder.mkdirs();
                    // The stored name is the one checkifImageExists(fbId) looks for, so the next
                    // call reads the file instead of downloading it.
                    saveImage(bitmap, new File(folder, fbId + ".jpg"));
                }
            } catch (Exception e) {
                if (MyApplicationUtil.isDebugMode())
                    e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // For example, a row set for user A starts a download, then is reused for user B and
            // re-tagged. When A's picture arrives the tags differ, so B's view is left alone,
            // though A's file is still stored.
            if (result != null && fbId.equals(imageView.getTag())) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
