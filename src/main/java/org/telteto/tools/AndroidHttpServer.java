/*
 * Serves firmware files from the app's "cleanmate" assets folder over HTTP so a module can
 * download them from the phone. HEAD answers with headers only, carrying the asset size, and GET
 * streams the asset itself, or answers Not Found when there is none. Any other method is handed to NanoHTTPD's default handling. Every
 * lookup goes through AssertUtil, which expects the file name to still carry one leading slash.
 */
package org.telteto.tools;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

import org.torvalio.telteto.BuildConfig;

/**
 * Android手机 http服务
 */
public class AndroidHttpServer extends NanoHTTPD {
    private final static String TAG = "AndroidHttpServer";
    private Context context = null;
    private String path = "";

    public AndroidHttpServer(Context context, String hostname, int port) {
        super(hostname, port);
        this.context = context;
        path = BuildConfig.Company;

        Log.d(TAG, hostname + " - " + port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();
        Log.d(TAG, "uri :" + uri);

        // A request for "/a.bin" becomes "//a.bin", so fileName below is "/a.bin" with its slash
        // kept, the form AssertUtil strips one character from before searching the assets.
        if (!uri.equals("/")) {
            uri = "/" + uri;
        }

        String fileName = uri.substring(1);
        if (Method.HEAD.equals(method)) {
            Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", "");
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);

            // 添加头 Content-Length
            String length = "0";
            // The size falls back to "0" when no asset name contains the requested name.
            if (AssertUtil.getInstance(context).getFileLengthFromAssets(path, fileName) > 0) {
                length = String.valueOf(AssertUtil.getInstance(context).getFileLengthFromAssets(path, fileName));
            }
            response.addHeader("Content-Length", length);

            return response;
        } else if (Method.GET.equals(method)) {
            long length = -1;
            InputStream inputStream = null;

            if (AssertUtil.getInstance(context).getFileLengthFromAssets(path, fileName) > 0){
                inputStream = AssertUtil.getInstance(context).getFileFromAssets(path, fileName);

                length = AssertUtil.getInstance(context).getFileLengthFromAssets(path, fileName);
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }

            // The body is this request's own stream of the asset.
            Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", inputStream, length);
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
            response.addHeader("Content-Length", String.valueOf(length));

            return response;
        } else {
            return super.serve(session);
        }
    }
}
