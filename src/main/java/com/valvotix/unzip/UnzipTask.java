/*
 * Extracts the entries of a ZIP file into a destination folder on a background thread, notifying
 * an UnzipListener before and after. The constructor creates destDir up front; doInBackground
 * walks the entries, making folders for directory entries and streaming file entries through a
 * large buffer into new files. After the loop, the name of the last entry is checked for "index".
 * An IOException stops extraction and is printed, yet onPostExecute still calls onUnzipFinished.
 */
package com.valvotix.unzip;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask extends AsyncTask<Void, Integer, Integer> {

	private String zipPath;
	private String destDir;
	private Integer result;
	private UnzipListener listener;

	public static void reportStatus(String errorMessage)
	{
		return;
	}
	
	public UnzipTask(String zipPath, String destDir, Context context,
			UnzipListener listener) {
		this.zipPath = zipPath;
		this.listener = listener;
		this.destDir = destDir;
		// createDirectory("") makes destDir itself before the task runs.
		createDirectory("");
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			File file = new File(zipPath);
			ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ);
			ZipEntry zipEntry = null;

			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries
					.hasMoreElements();) {

				zipEntry = entries.nextElement();

				if (zipEntry.isDirectory()) {
					createDirectory(zipEntry.getName());
				} else {
					BufferedInputStream bufferedInputStream = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));

					
					// 1024 * 10240 is 10,485,760 bytes, allocated anew for each file entry; its
					// length also sizes the output stream's buffer.
					byte[] buffer = new byte[1024 * 10240];
					String fileName = zipEntry.getName();

					File newFile = new File(destDir + File.separator + fileName);
					// skip entries that would be written outside the destination folder
					if (!newFile.getCanonicalPath().startsWith(
							new File(destDir).getCanonicalPath() + File.separator)) {
						bufferedInputStream.close();
						continue;
					}
					// Parent folders are made here too, since a file entry can come before its
					// directory entry or have none.
					File parentFile = new File(newFile.getParent());
					parentFile.mkdirs();

					FileOutputStream fileOutputStream = new FileOutputStream(
							newFile);

					BufferedOutputStream bufferOutStream = new BufferedOutputStream(
							fileOutputStream, buffer.length);
					int len;
					// read returns -1 at the end of this entry, ending the copy.
					while ((len = bufferedInputStream.read(buffer, 0,
							buffer.length)) != -1) {
						bufferOutStream.write(buffer, 0, len);
					}
					bufferOutStream.flush();

					bufferOutStream.close();
					bufferedInputStream.close();
				}
			}
			
			// zipEntry is the last entry enumerated; an empty archive leaves it null.
			String zipName = zipEntry != null ? zipEntry.getName() : "";
			// Only the last enumerated entry is checked; for example, an archive ending with
			// "site/index.html" takes the first branch.
			if(zipName.contains("index"))
			{
				reportStatus(zipEntry.getName());
			}else {
				reportStatus("html file does not exists");
			}
			 
			
			zipFile.close();

		} catch (IOException e) {
			// Failures are only printed; onPostExecute still runs and calls onUnzipFinished.
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void onPreExecute() {
		listener.onUnzipStarted();
	}

	@Override
	protected void onPostExecute(Integer result) {

		listener.onUnzipFinished();

	}

	private void createDirectory(String path) {
		File fileTemp = new File(destDir + path);
		if (!fileTemp.isDirectory()) {
			fileTemp.mkdirs();
		}
	}
}
