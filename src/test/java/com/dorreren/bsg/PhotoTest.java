/*
 * Tests the photo flow. takePhoto with an upload URI and token must start a camera intent whose
 * output is a FileProvider content URI. When the camera result comes back, the app must answer
 * appTakePhoto with the picture scaled and Base64-encoded and POST the same text to the upload URI
 * with a bearer token. A local HttpServer captures the upload into a CompletableFuture, and the
 * test itself writes the file the camera would have filled.
 */
package com.dorreren.bsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    // FileProvider keeps the folders of its roots in a static map, and Robolectric gives each test new ones
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches the field by the name sCache; if FileProvider has no such field,
        // getDeclaredField throws and every test here fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void takePhotoReturnsAndUploadsTheScaledPicture() throws Exception {
        CompletableFuture<String[]> upload = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // Captures method, Authorization header and body for the checks after the answer.
            upload.complete(new String[] { exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) });
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Portal portal = Portal.loaded();
            // Registers a camera app so the capture intent resolves.
            portal.installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");

            String photoRequest = "{\"UploadUri\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/upload\",\"UploadToken\":\"token-1\"}";
            portal.t4().takePhoto(photoRequest);

            ShadowActivity.IntentForResult started = shadowOf(portal.activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", output.getScheme());
            assertEquals(portal.activity.getString(R.string.file_provider), output.getAuthority());

            // FileOutputStream needs the Intellitrailer folder to exist already, so this relies on
            // takePhoto having created it.
            File photo = new File(portal.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Intellitrailer/AppPhoto.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(portal.activity).receiveResult(started.intent, Activity.RESULT_OK, null);

            JSONObject answer = new JSONObject(portal.answer("appTakePhoto"));
            assertTrue(answer.getBoolean("Success"));
            byte[] jpeg = Base64.decode(answer.getString("Image"), Base64.DEFAULT);
            Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // A 4000 by 3000 picture scaled to width 2000 keeps its proportion: 3000 × 2000 / 4000
            // = 1500.
            assertEquals(2000, scaled.getWidth());
            assertEquals(1500, scaled.getHeight());

            String[] request = upload.get(5, TimeUnit.SECONDS);
            assertEquals("POST", request[0]);
            assertEquals("Bearer token-1", request[1]);
            // The body is the Base64 text as a JSON string literal; newlines are removed before
            // comparing, so line breaks in the posted text don't matter.
            assertEquals("\"" + answer.getString("Image") + "\"", request[2].replace("\n", ""));

            // the upload service can't be reached: the page learns that the photo did not go up
            server.stop(0);
            portal.t4().takePhoto(photoRequest);
            shadowOf(portal.activity).receiveResult(shadowOf(portal.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // Awaited because the failed upload is reported from another thread and handed back to
            // the looper.
            Portal.await(() -> "{ \"Success\": false }".equals(portal.answer("appTakePhoto")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void takePhotoWithoutUploadUriFails() throws Exception {
        Portal portal = Portal.loaded();
        // Without UploadUri the answer is Success false at once, with no camera result needed.
        portal.t4().takePhoto("{\"UploadToken\":\"token-1\"}");
        assertEquals("{ \"Success\": false }", portal.answer("appTakePhoto"));
    }
}
