// Stand-in for org.jibble.simpleftp.SimpleFTP: a small FTP client (passive mode) handing on to
// Apache commons-net's FTPClient.
package org.jibble.simpleftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleFTP {

	private final FTPClient ftp = new FTPClient();

	/** Connects and logs in; throws IOException when the server refuses either. */
	public synchronized void connect(String host, int port, String user, String pass) throws IOException {
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			ftp.disconnect();
			throw new IOException("SimpleFTP received an unknown response when connecting to the FTP server: " + ftp.getReplyString());
		}
		if (!ftp.login(user, pass)) {
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException("SimpleFTP was unable to log in with the supplied password: " + reply);
		}
		ftp.enterLocalPassiveMode();
	}

	public synchronized void disconnect() throws IOException {
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	/** Binary transfer mode. */
	public synchronized boolean bin() throws IOException {
		return ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public synchronized boolean cwd(String dir) throws IOException {
		return ftp.changeWorkingDirectory(dir);
	}

	/** Uploads the file under its own name into the working directory. */
	public synchronized boolean stor(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return ftp.storeFile(file.getName(), in);
		} finally {
			in.close();
		}
	}
}
