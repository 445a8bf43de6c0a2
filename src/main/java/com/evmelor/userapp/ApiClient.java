/*
 * Sends requests to the app's backend and turns the replies into JSONObjects. json and multipart
 * each get a configured connection from open, write an optional JSON body or a multipart/form-data
 * body, and pass the connection to readResponse, which throws ApiException unless the status is
 * 2xx and the reply has ok set to true. part, parts and displayName build UploadPart entries from
 * content URIs, filling in a file name and MIME type when the content resolver gives none.
 */
package com.evmelor.userapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ApiClient {
    public static final String API_BASE = "https://www.backend.example/api/user_app/";
    private ApiClient() {}
    /**
     * statusCode carries the HTTP status, including when the body could not be parsed as JSON.
     */
    public static class ApiException extends Exception { public final int statusCode; public ApiException(String message,int code){super(message);statusCode=code;} }
    /**
     * A null body sends no output and no Content-Type, which is how the GET calls are made.
     */
    public static JSONObject json(Context context,String method,String path,JSONObject body) throws Exception {
        HttpURLConnection c=open(context,method,path);
        if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream os=c.getOutputStream()){os.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
        return readResponse(c);
    }
    public static class UploadPart { public final String fieldName; public final Uri uri; public final String fileName; public final String mimeType;
        public UploadPart(String fieldName,Uri uri,String fileName,String mimeType){this.fieldName=fieldName;this.uri=uri;this.fileName=fileName;this.mimeType=mimeType;}
    }
    public static JSONObject multipart(Context context,String path,Map<String,String> fields,List<UploadPart> parts) throws Exception {
        // The boundary is the fixed prefix plus the current time in milliseconds.
        String boundary="----CaliberUser"+System.currentTimeMillis();
        // Chunked streaming lets file contents be sent without HttpURLConnection buffering the
        // whole body to learn its length.
        HttpURLConnection c=open(context,"POST",path); c.setDoOutput(true); c.setChunkedStreamingMode(65536); c.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
        try(DataOutputStream out=new DataOutputStream(c.getOutputStream())){
            byte[] nl="\r\n".getBytes(StandardCharsets.UTF_8);
            // Field values and file names are written as UTF-8 bytes. The rest of the header text
            // is ASCII and goes through writeBytes, one byte per char.
            for(Map.Entry<String,String> f:fields.entrySet()){out.writeBytes("--"+boundary+"\r\n");out.writeBytes("Content-Disposition: form-data; name=\""+escape(f.getKey())+"\"\r\n\r\n");out.write(f.getValue().getBytes(StandardCharsets.UTF_8));out.write(nl);}
            byte[] buf=new byte[65536];
            // Each file part gets quoted, escaped name and filename values, and
            // application/octet-stream when its MIME type is null or empty.
            for(UploadPart p:parts){out.writeBytes("--"+boundary+"\r\n");out.write(("Content-Disposition: form-data; name=\""+escape(p.fieldName)+"\"; filename=\""+escape(p.fileName)+"\"\r\n").getBytes(StandardCharsets.UTF_8));out.writeBytes("Content-Type: "+(p.mimeType!=null&&!p.mimeType.isEmpty()?p.mimeType:"application/octet-stream")+"\r\n\r\n");
                // File bytes are copied through the shared 64 KiB buffer. A URI the resolver
                // cannot open throws, which aborts the whole upload; the trailing CRLF ends the
                // part before the next boundary.
                try(InputStream raw=context.getContentResolver().openInputStream(p.uri);InputStream in=raw==null?null:new BufferedInputStream(raw)){if(in==null)throw new IllegalStateException("Unable to read "+p.fileName);int r;while((r=in.read(buf))!=-1)out.write(buf,0,r);} out.write(nl); }
            // The closing boundary carries a trailing "--", marking the end of the multipart body.
            out.writeBytes("--"+boundary+"--\r\n"); out.flush();
        }
        return readResponse(c);
    }
    /**
     * Timeouts are 20 s to connect and 45 s to read. A non-empty session token is sent in both
     * auth headers. The path is appended unencoded to API_BASE, or to the userapp.api_base system
     * property where one is set (the backend's stand-in).
     */
    private static HttpURLConnection open(Context context,String method,String path) throws Exception { URL url=new URL(System.getProperty("userapp.api_base",API_BASE)+path); HttpURLConnection c=(HttpURLConnection)url.openConnection(); c.setConnectTimeout(20000); c.setReadTimeout(45000); c.setRequestMethod(method); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","CaliberUserApp/3.0.5"); String token=new SessionManager(context).token(); if(!token.isEmpty()){c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("X-CaliberAuth",token);} return c; }
    /**
     * Statuses 200–399 are read from the input stream and others from the error stream; lines are
     * joined without newlines. An empty body becomes an empty object, which then fails the ok
     * check. For example, 200 with {"ok":false,"message":"X"} throws "X" with code 200, and 500
     * with an empty body throws "Request failed." with code 500.
     */
    private static JSONObject readResponse(HttpURLConnection c) throws Exception { int code=c.getResponseCode(); InputStream stream=code>=200&&code<400?c.getInputStream():c.getErrorStream(); StringBuilder text=new StringBuilder(); if(stream!=null) try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,StandardCharsets.UTF_8))){String line;while((line=reader.readLine())!=null)text.append(line);} JSONObject json; try{json=text.length()==0?new JSONObject():new JSONObject(text.toString());}catch(Exception e){throw new ApiException("Server returned an invalid response.",code);} if(code<200||code>=300||!json.optBoolean("ok",false))throw new ApiException(json.optString("message","Request failed."),code); return json; }
    /**
     * Replaces backslash, double quote, CR and LF with underscores so a name cannot close the
     * quoted header value or start a new header line; a"b becomes a_b.
     */
    private static String escape(String v){return v.replace("\\","_").replace("\"","_").replace("\r","_").replace("\n","_");}
    /**
     * A blank or missing display name becomes "attachment_" plus the current milliseconds, and an
     * unknown type becomes application/octet-stream.
     */
    public static UploadPart part(Context context,String fieldName,Uri uri){String name=displayName(context,uri),mime=context.getContentResolver().getType(uri);if(name==null||name.trim().isEmpty())name="attachment_"+System.currentTimeMillis();if(mime==null)mime="application/octet-stream";return new UploadPart(fieldName,uri,name,mime);}
    /**
     * Query errors are swallowed; without a DISPLAY_NAME column the name falls back to the URI's
     * last path segment, then to "attachment". A null value stored in that column is returned as
     * null.
     */
    public static String displayName(Context context,Uri uri){Cursor cursor=null;try{cursor=context.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null);if(cursor!=null&&cursor.moveToFirst()){int i=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);if(i>=0)return cursor.getString(i);}}catch(Exception ignored){}finally{if(cursor!=null)cursor.close();}String p=uri.getLastPathSegment();return p==null?"attachment":p;}
    /**
     * Builds one part per URI in list order, all under the same field name.
     */
    public static List<UploadPart> parts(Context context,String fieldName,List<Uri> uris){List<UploadPart>out=new ArrayList<>();for(Uri uri:uris)out.add(part(context,fieldName,uri));return out;}
}
