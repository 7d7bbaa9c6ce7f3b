/*
 * Uploads a catalog's spreadsheet file and zip file to an HTTPS endpoint, sending each one as its
 * own multipart POST. It then registers the catalog through a second server call that carries the
 * name, file names, icon, counts, user id, total size in kilobytes, a date and a generated
 * description. The constructor fixes every input, and doInBackground does all the work in
 * sequence. A file that does not exist is skipped. Any exception during an upload closes the
 * streams, disconnects and returns false before registration. Status and observer handling follow
 * the loader task: the status becomes FINISHED after post-execute or cancellation, and done is
 * reported only to an attached observer.
 */
package com.calmenia.mbc.task.catalogCloudUpload;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

class CatalogCloudUploadTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private CatalogCloudUpload.Observable observer;
    /**
     * The status is PENDING until doInBackground starts, RUNNING while it works, and FINISHED
     * after completion or cancellation.
     */
    private CatalogCloudUpload.TaskStatus status = CatalogCloudUpload.TaskStatus.PENDING;

    private final String sExcelFilename;
    private final String sZipFilename;
    private final String sCatalogName;
    private final String sCatalogNbObject;
    private final String sCatalogNbPicture;
    private final String sCatalogIcon;
    private final String sUrlUpload;

    CatalogCloudUploadTask(String urlUpload, String excelFilename, String zipFilename, String icon, String catalogName, String catalogNbObject, String catalogNbPicture) {
        sUrlUpload = urlUpload;
        sExcelFilename = excelFilename;
        sZipFilename = zipFilename;
        sCatalogIcon = icon;
        sCatalogName = catalogName;
        sCatalogNbObject = catalogNbObject;
        sCatalogNbPicture = catalogNbPicture;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = CatalogCloudUpload.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CatalogCloudUpload.TaskStatus.FINISHED;
        if (observer!=null && resultAsyncTask!=null)
            observer.onCatalogCloudUploadDone(resultAsyncTask);
    }

    CatalogCloudUpload.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CatalogCloudUpload.Observable observer) {
        this.observer = observer;
    }


    @Override
    protected Boolean doInBackground() {
        status = CatalogCloudUpload.TaskStatus.RUNNING;

        File fileToBeUploaded = new File(sExcelFilename);
        File fileToBeUploaded2 = new File(sZipFilename);

        File file, file2;
        FileInputStream fileInputStream = null;
        FileInputStream fileInputStream2 = null;

        HttpsURLConnection conn = null;
        DataOutputStream dos = null;

        // Each part opens with "--" plus the boundary plus CRLF. The body closes with "--", the
        // boundary, "--" and CRLF. The boundary must match the one declared in the Content-Type
        // header.
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        int bufferSize;
        byte[] buffer;
        // Chunks are capped at 1 MiB. For example, a 3,000,000-byte file is sent as 1,048,576,
        // then 1,048,576, then 902,848 bytes.
        int maxBufferSize = 1024 * 1024;

        // These values stay at their initial values for a file that was skipped. They are set only
        // after that file's upload completes.
        String excel_filename_without_path = "";
        String zip_filename_without_path = "";
        int total_file_size_in_bytes = 0;

        if(fileToBeUploaded.exists())
            try {
                file = new File(sExcelFilename);
                fileInputStream = new FileInputStream(file);
                URL url = new URL(sUrlUpload);
                // If the URL does not use https, this cast throws. The catch below turns that into
                // a false result.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                // The part's filename is the path exactly as passed in. The registration call
                // sends only the file's own name.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""+ sExcelFilename +"\"" + lineEnd);
                dos.writeBytes(lineEnd);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                // Each pass asks for the bytes still available, up to the cap. When none remain,
                // read is asked for zero bytes and returns 0, which ends the loop.
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                // Asking for the response code makes the connection finish sending the request and
                // wait for the server's reply.
                int serverResponseCode = conn.getResponseCode();
                String serverResponseMessage = conn.getResponseMessage();

                fileInputStream.close();
                dos.flush();
                dos.close();

                excel_filename_without_path = file.getName();
                total_file_size_in_bytes += file.length();
            } catch (Exception ignored ) {
                try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException e) { }
                try { if (dos != null) dos.close(); } catch (IOException e) { }
                if (conn != null) conn.disconnect();
                return false;
            }

        // The zip upload repeats the spreadsheet's steps on a fresh connection, reusing the conn
        // and dos variables. If the spreadsheet upload failed, this step is never reached.
        if(fileToBeUploaded2.exists())
            try {
                file2 = new File(sZipFilename);
                fileInputStream2 = new FileInputStream(file2);
                URL url2 = new URL(sUrlUpload);
                conn = (HttpsURLConnection) url2.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sZipFilename + "\"" + lineEnd);

                dos.writeBytes(lineEnd);
                bufferSize = Math.min(fileInputStream2.available(), maxBufferSize);
                buffer = new byte[bufferSize];
                int bytesRead = fileInputStream2.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fileInputStream2.available(), maxBufferSize);
                    bytesRead = fileInputStream2.read(buffer, 0, bufferSize);
                }
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                int serverResponseCode = conn.getResponseCode();
                String serverResponseMessage = conn.getResponseMessage();

                fileInputStream2.close();
                dos.flush();
                dos.close();

                zip_filename_without_path = file2.getName();
                total_file_size_in_bytes += file2.length();
            } catch (Exception ignored) {
                try { if (fileInputStream2 != null) fileInputStream2.close(); } catch (IOException e) { }
                try { if (dos != null) dos.close(); } catch (IOException e) { }
                if (conn != null) conn.disconnect();
                return false;
            }

        // Compute today time in local language
        Date today = new Date();
        // The description uses the weekday and month names in the device's default locale, plus
        // the hour without zero padding. The server's date parameter uses the fixed
        // day-month-year:hour:minute pattern.
        SimpleDateFormat formatTime = new SimpleDateFormat("EEEE d MMMM",Locale.getDefault());
        String dateTime = formatTime.format(today);
        SimpleDateFormat formatTimeHMS = new SimpleDateFormat("H:mm", Locale.getDefault());
        String sTimeToSaveRemote = formatTimeHMS.format(today);
        SimpleDateFormat formatTimeHMS2 = new SimpleDateFormat("dd-MM-yyyy:HH:mm",Locale.getDefault());
        String sDateToSaveRemote = formatTimeHMS2.format(today);

        // Generate an automatic description
        String description = Session.getAppContext().getString(R.string.description_mbcloud, sCatalogNbObject, sCatalogNbPicture, dateTime, sTimeToSaveRemote);

        try {
            // Every value is URL-encoded, so spaces, ampersands and non-ASCII letters cannot break
            // the query. The size is whole kilobytes by integer division, so 2,501,499 bytes gives
            // 2501.
            final String URL_PHP = Session.getAppContext().getString(R.string.url_add_catalog) + "?product="
                    + Session.getAppContext().getString(R.string.folder_catalog)
                    + "&name="
                    + URLEncoder.encode(sCatalogName, "UTF-8")
                    + "&excel_filename="
                    + URLEncoder.encode(excel_filename_without_path, "UTF-8")
                    + "&zip_filename="
                    + URLEncoder.encode(zip_filename_without_path, "UTF-8")
                    + "&icon="
                    + URLEncoder.encode(sCatalogIcon, "UTF-8")
                    + "&nb_object="
                    + URLEncoder.encode(sCatalogNbObject, "UTF-8")
                    + "&nb_picture="
                    + URLEncoder.encode(sCatalogNbPicture, "UTF-8")
                    + "&user_email="
                    + URLEncoder.encode(Session.getIdUser(), "UTF-8")
                    + "&package_file_size_kbytes="
                    + URLEncoder.encode(String.valueOf(total_file_size_in_bytes/1000), "UTF-8")
                    + "&date="
                    + URLEncoder.encode(sDateToSaveRemote, "UTF-8")
                    + "&description="
                    + URLEncoder.encode(description, "UTF-8")
                    ;
            // The task's result does not depend on this call's reply. Once both uploads have
            // passed, the task returns true.
            Utils.callPHP(URL_PHP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return true;
    }

}
