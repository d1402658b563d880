package com.zextras.carbonio.files;

import com.google.gson.Gson;
import com.zextras.carbonio.files.entities.NodeId;

import io.vavr.control.Try;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the Carbonio Files client, which no registry here serves (not the real SDK): it sends
 * the file in a POST to <url>/upload, the token as the Cookie, the folder id and the URL-encoded
 * file name as headers, and answers the node id that the server gives, or a failure on an error
 * status. stubs/files_server.py stands in for the server.
 */
public class FilesClient {
	private final String url;

	private FilesClient(String url) {
		this.url = url;
	}

	public static FilesClient atURL(String url) {
		return new FilesClient(url);
	}

	public Try<NodeId> uploadFile(String token, String folderId, String fileName, String mimeType, InputStream content, long length) {
		return Try.of(() -> {
			HttpURLConnection connection = (HttpURLConnection) URI.create(url + "/upload").toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(length);
			connection.setRequestProperty("Cookie", token);
			connection.setRequestProperty("Folder-Id", folderId);
			connection.setRequestProperty("File-Name", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
			connection.setRequestProperty("Content-Type", mimeType);
			try (InputStream in = content; OutputStream out = connection.getOutputStream()) {
				in.transferTo(out);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Files answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				return new Gson().fromJson(reader, NodeId.class);
			}
		});
	}
}
