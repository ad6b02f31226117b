package app.utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams a URL into a file and reports progress, errors and cancellation to a DownloadListener.
 * Everything runs synchronously on the calling thread.
 */
public class FileDownloader {
	private String url;
	private String filePath;
	private boolean appendExtension;
	private boolean cancelled = false;
	
	public FileDownloader(String url, String filePath, boolean appendExtension) {
		this.url = url;
		this.filePath = filePath;
		this.appendExtension = appendExtension;
	}
	
	/**
	 * Downloads the file, sending notifications via the callback
	 
	 * @param callback The callback object where method is called
	 */
	public void download(DownloadListener callback)
	{
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
			
		try	{
			// Setup the connection
			URL reqUrl = new URL(url);			
			conn = (HttpURLConnection)reqUrl.openConnection();
			conn.connect();
			
			// Determine the extension of the downloaded file
			if (appendExtension)
			{
				try	{
					// A missing content type, or one without a slash, throws here. The error is
					// reported and the download goes on with the path unchanged, so onError can
					// fire more than once. "image/png" appends ".png", and parameters such as
					// "; charset=..." are left out.
					String[] parts = conn.getContentType().split(";")[0].trim().split("/");
					if (parts[1].length() > 0)
					{
						filePath = filePath + "." + parts[1];
					}
				}
				catch (Exception e)	{
					// We don't want to fail here even if the file extension is not appended
					callback.onError(url, e);
				}

				AppUtils.logFormatted("filePathDest = %s", filePath);				
			}
			
			// Check if the server returns an OK code 
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// getContentLength is -1 when the size is unknown, and then no progress is
				// reported.
				int fileSize = conn.getContentLength();
				
				// Setup the streams for reading/writing
				in = conn.getInputStream();
				out = new FileOutputStream(filePath);			
				
				int totalCount = 0;
				int count;
				byte data[] = new byte[4096];
				while ((count = in.read(data)) != -1)
				{							
					// Cancellation is checked once per chunk of up to 4096 bytes.
					if (cancelled)
					{
						in.close();
						callback.onCancelled(url);
						return;
					}
					
					totalCount += count;
					
					if (fileSize > 0)
					{
						callback.onProgress(url, totalCount, fileSize);
					}
					
					out.write(data, 0, count);
				}
			}
			else
			{
				Exception e = new Exception("Server Error " + conn.getResponseCode() + " " + conn.getResponseMessage());
				callback.onError(url, e);
			}
		}
		catch (Exception e)
		{
			callback.onError(url, e);
		}
		finally
		{
			// Release the streams and the connection
			try	{
				if (out != null)	out.close();
				if (in != null) in.close();
			}
			catch (Exception e2) {
			}
			if (conn != null) conn.disconnect();
		}
	}
}
