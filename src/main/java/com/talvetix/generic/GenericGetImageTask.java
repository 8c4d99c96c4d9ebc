/*
 * Downloads one image per item in the background, reading each item's address from the field named
 * by tagImage and storing the decoded drawable on the item. After each image is stored, it asks
 * the adapter, if one was given, to refresh on the UI thread, so rows show images as they arrive.
 * Each task registers itself with the Main activity when it is built and unregisters in
 * onPostExecute. Once cancelled, it stops before the next item.
 */
package com.talvetix.generic;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.talvetix.Air1.Main;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenericGetImageTask extends AsyncTask<ArrayList<GenericItem>,
        Void, Void> {

    String tagImage;
    WeakReference<Main> refMain;
    GenericAdapter adapter;
    static final String TAG = "GenericGetImageTask";

    public GenericGetImageTask(WeakReference<Main> refMain,
                               GenericAdapter adapter, String tagImage) {
        this.tagImage = tagImage;
        this.adapter = adapter;
        this.refMain = refMain;
        // The referenced activity must still exist here; a null from get() throws in the
        // constructor.
        refMain.get().addTask(this);
    }

    /**
     * Without an adapter, images are still stored on the items, but no refresh is requested.
     */
    public GenericGetImageTask(WeakReference<Main> refMain, String tagImage) {
        this.tagImage = tagImage;
        this.refMain = refMain;
        refMain.get().addTask(this);
    }

    @Override
    protected Void doInBackground(ArrayList<GenericItem>... itemList) {
        ArrayList<GenericItem> tempList = null;
        // Only the first list passed to execute is used.
        if (itemList != null && itemList[0] != null) {
            tempList = itemList[0];
        }
        if (tempList != null) {
            for (GenericItem item : tempList) {
                // Checked before each item, so cancellation takes effect between downloads, not
                // during one.
                if (isCancelled()) {
                    return null;
                }
                try {
                    HttpGet httpRequest = null;

                    try {
                        // A malformed or null address makes new URL throw MalformedURLException,
                        // an IOException, which the outer catch logs before moving on to the next
                        // item.
                        httpRequest = new HttpGet(new URL(item.get(tagImage))
                                .toURI());
                    } catch (URISyntaxException e) {
                        // An address that is no URI is passed over, and the item keeps its image.
                        e.printStackTrace();
                        continue;
                    }
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient
                            .execute(httpRequest);

                    HttpEntity entity = response.getEntity();
                    // The whole body is read into memory, so the connection can be shut down
                    // before the image is decoded.
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
                            entity);
                    httpclient.getConnectionManager().shutdown();

                    Drawable temp = Drawable.createFromStream(bufHttpEntity
                            .getContent(), "");

                    // A body that does not decode as an image leaves the item's previous image and
                    // triggers no refresh.
                    if (temp != null) {
                        item.image = temp;
                        publishProgress();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "E:"
                            + e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs on the UI thread once for each stored image.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask skips this method for a cancelled task.
        if (this.refMain != null)
            refMain.get().removeTask(this);
    }
}
